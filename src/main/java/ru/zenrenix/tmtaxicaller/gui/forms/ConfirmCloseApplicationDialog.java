/*
 * Confirms closing the application with a MaterialDialog whose buttons call back into the
 * TaxiCallerActivity handed to the constructor. Back and outside taps cannot close it, and the
 * buttons do not close it on their own, so every exit goes through the activity's dismissDialog.
 * Yes then ends all screens through finishAllActivities.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.zenrenix.tmtaxicaller.R;

/**
 * Asks before closing the application from the side menu; yes ends every screen and the process.
 */
public class ConfirmCloseApplicationDialog extends DialogFragment {
    /**
     * Kept from the constructor and used by both button callbacks instead of getActivity().
     */
    private TaxiCallerActivity mActivity;
    private int mMessageResource;

    public ConfirmCloseApplicationDialog(TaxiCallerActivity activity, int messageResource) {
        mActivity = activity;
        mMessageResource = messageResource;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without this, back would close the dialog without either callback running.
        setCancelable(false);

        return new MaterialDialog.Builder(getActivity())
                .title(R.string.confirmationTitle)
                .content(mMessageResource)
                .accentColorRes(R.color.accent)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The dialog is taken down through the activity before the screens are
                        // finished.
                        mActivity.dismissDialog();
                        mActivity.finishAllActivities();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        mActivity.dismissDialog();
                    }
                })
                .build();
    }
}
