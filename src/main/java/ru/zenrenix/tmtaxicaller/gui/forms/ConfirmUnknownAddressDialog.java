/*
 * Asks a yes/no question about an address, built with MaterialDialog from a message given as text
 * or as a resource id. Unlike the other confirmations here it is left cancelable and its buttons
 * close it as usual. Yes casts the host to ConfirmUnknownAddressListener, so the showing screen
 * must be a TaxiCallerActivity that also implements that interface.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.zenrenix.tmtaxicaller.R;

/**
 * Asks whether to go on with an empty or unrecognized address; Yes hands over to the screen's
 * ConfirmUnknownAddressListener.
 */
public class ConfirmUnknownAddressDialog extends DialogFragment {
    private final String mMessage;

    public ConfirmUnknownAddressDialog(String message) {
        mMessage = message;
    }

    public ConfirmUnknownAddressDialog(TaxiCallerActivity activity, int messageResource) {
        // The resource is turned into text at once, so only the string is kept and the activity is
        // not stored.
        this(activity.getString(messageResource));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.confirmationTitle)
                .content(mMessage)
                .accentColorRes(R.color.accent)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Both casts happen at tap time; a host missing either type fails here
                        // with a ClassCastException.
                        final TaxiCallerActivity activity = (TaxiCallerActivity) getActivity();
                        activity.dismissDialog();
                        ((ConfirmUnknownAddressListener) activity).confirmUnknownAddress();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        ((TaxiCallerActivity) getActivity()).dismissDialog();
                    }
                })
                .build();
    }
}
