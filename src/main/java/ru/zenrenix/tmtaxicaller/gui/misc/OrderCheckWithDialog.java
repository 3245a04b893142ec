// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;

public abstract class OrderCheckWithDialog extends OrderCheck {
    protected NewOrderInfoActivity mActivity;

    public OrderCheckWithDialog(NewOrderInfoActivity activity) {
    }

    protected abstract String getDialogMessage();
}
