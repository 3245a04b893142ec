/*
 * Shown when the start check fails, and built so that only its two buttons can close it: it is not
 * cancelable, and autoDismiss is off, so each button dismisses it through the activity. Retry
 * restarts the check on the same activity; exit ends the application.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

/**
 * Start-up failed: retry runs the whole start check again, exit closes the application.
 */
public class NetworkErrorDialog extends DialogFragment {
    /**
     * The activity that owns the start check; both buttons act on it.
     */
    private ExistingOrdersActivity mActivity;

    public NetworkErrorDialog(ExistingOrdersActivity activity, ServiceListProvider.ErrorType errorType) {
        mActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and taps outside do nothing, so the user has to retry or exit.
        setCancelable(false);

        return new MaterialDialog.Builder(getActivity())
                .title(android.R.string.dialog_alert_title)
                .content(R.string.errorNetwork)
                .accentColorRes(R.color.accent)
                .positiveText(R.string.retryButton)
                .negativeText(R.string.exitButton)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        mActivity.dismissDialog();
                        // The failed check left its in-progress flag set, which would make the
                        // new check return at once.
                        mActivity.clearNetworkErrorCheckInProgressFlag();
                        mActivity.initNetworkErrorCheck(true);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // The dialog is dismissed before the application finishes.
                        mActivity.dismissDialog();
                        mActivity.finishApp();
                    }
                })
                .build();
    }
}
