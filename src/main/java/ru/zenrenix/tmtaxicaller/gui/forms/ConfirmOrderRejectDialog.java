/*
 * Fills in ConfirmationDialog's title, message and yes/no labels for cancelling an order and
 * routes both answers to the hosting TaxiCallerActivity.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import ru.zenrenix.tmtaxicaller.R;

/**
 * Asks whether to cancel the order; on yes the activity that showed it cancels the order.
 */
public class ConfirmOrderRejectDialog extends ConfirmationDialog {

    @Override
    protected int getTitleMessageResource() {
        return R.string.confirmOrderRejectTitle;
    }

    @Override
    protected int getMessageResource() {
        return R.string.confirmOrderRejectMessage;
    }

    @Override
    protected int getPositiveButtonResource() {
        return R.string.yes;
    }

    @Override
    protected int getNegativeButtonResource() {
        return R.string.no;
    }

    @Override
    protected void onContinue() {
        // The host must be a TaxiCallerActivity; the dialog is closed first, then rejectOrder
        // runs.
        TaxiCallerActivity activity = (TaxiCallerActivity) getActivity();
        activity.dismissDialog();
        activity.rejectOrder();
    }

    @Override
    protected void onCancel() {
        ((TaxiCallerActivity) getActivity()).dismissDialog();
    }
}
