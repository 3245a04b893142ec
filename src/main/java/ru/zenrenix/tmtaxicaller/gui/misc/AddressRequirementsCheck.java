// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;

public class AddressRequirementsCheck extends StrictOrderCheck {
    public AddressRequirementsCheck(NewOrderInfoActivity activity) {
        super(activity);
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean check() {
        return false;
    }

    @Override
    protected String getDialogMessage() {
        return null;
    }
}
