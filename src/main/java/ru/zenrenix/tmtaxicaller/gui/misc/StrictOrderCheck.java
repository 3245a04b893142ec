package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.WarningDialog;

/**
 * A check whose failure blocks the order: the message is shown and the order is not sent.
 */
public abstract class StrictOrderCheck extends OrderCheckWithDialog {
    public StrictOrderCheck(NewOrderInfoActivity activity) {
        super(activity);
    }

    public void showDialog() {
        // showAlertDialog posts to the main thread, so this may be called from any thread.
        WarningDialog.showAlertDialog(mActivity, getDialogMessage());
    }

    @Override
    public boolean isStrict() {
        return true;
    }
}
