package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;

/**
 * A check that tells the user about its failure in a dialog shown over the new-order screen.
 */
public abstract class OrderCheckWithDialog extends OrderCheck {
    protected NewOrderInfoActivity mActivity;

    public OrderCheckWithDialog(NewOrderInfoActivity activity) {
        mActivity = activity;
    }

    /**
     * Text of the failure dialog. It is only asked for after check() has failed.
     */
    protected abstract String getDialogMessage();
}
