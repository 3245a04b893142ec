/*
 * Builds a two-button confirmation dialog that cannot be cancelled. The static show methods set
 * the message and listener on a new instance and hand it to the activity. Each button first has
 * the activity process the dismissal, then reports the answer to the listener.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.zenrenix.tmtaxicaller.R;

/**
 * A yes/no question that closes itself after an answer and takes its entry off the activity's
 * dialog stack; a listener may still dismiss it again.
 */
public class SimpleConfirmationDialog extends DialogFragment {

    /**
     * Gets the fragment itself, so the receiver can tell which dialog answered or close it.
     */
    public interface OnConfirmDialogWithCancel {
        void onConfirm(DialogFragment dialog);

        void onCancel(DialogFragment dialog);
    }

    private String mMessage;
    private OnConfirmDialogWithCancel mListener;

    /**
     * Resolves the resource through the activity's getString and passes the text on to the String
     * overload.
     */
    public static void show(TaxiCallerActivity activity, OnConfirmDialogWithCancel listener, int messageResource) {
        show(activity, listener, activity.getString(messageResource));
    }

    /**
     * Both fields must be set before showDialog, because onCreateDialog later reads them to build
     * the content and the callbacks.
     */
    public static void show(TaxiCallerActivity activity, OnConfirmDialogWithCancel listener, String message) {
        SimpleConfirmationDialog dialog = new SimpleConfirmationDialog();
        dialog.mMessage = message;
        dialog.mListener = listener;

        activity.showDialog(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and taps outside do not close it, so the answer comes through one of the
        // two buttons.
        setCancelable(false);

        return new MaterialDialog.Builder(getActivity())
                .title(R.string.confirmationTitle)
                .content(mMessage)
                .accentColorRes(R.color.accent)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        ((TaxiCallerActivity) getActivity()).processDismissDialog();
                        // Runs after processDismissDialog, so the activity's dialog stack has
                        // already dropped this entry when the listener acts.
                        mListener.onConfirm(SimpleConfirmationDialog.this);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        ((TaxiCallerActivity) getActivity()).processDismissDialog();
                        mListener.onCancel(SimpleConfirmationDialog.this);
                    }
                })
                .build();
    }
}
