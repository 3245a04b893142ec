// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;

public abstract class StrictOrderCheck extends OrderCheckWithDialog {
    public StrictOrderCheck(NewOrderInfoActivity activity) {
        super(activity);
    }

    public void showDialog() {
    }

    @Override
    public boolean isStrict() {
        return false;
    }
}
