/*
 * Shows a one-button message dialog that cannot be cancelled. Each constructor turns its resource,
 * or its format and argument, into the final text at once. The button label and callback come from
 * two overridable hooks. Because autoDismiss is off, the dialog stays open until the callback
 * closes it.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.zenrenix.tmtaxicaller.R;

/**
 * A message with one button. It is shown through TaxiCallerActivity.showDialog, so the button
 * closes it through the activity's dismissDialog unless a subclass gives its own callback.
 */
public class WarningDialog extends DialogFragment {
    /**
     * Kept so that the default button callback can call dismissDialog on the activity that showed
     * this dialog.
     */
    private TaxiCallerActivity mActivity;
    private String mMessage;

    public WarningDialog(int messageResource, TaxiCallerActivity activity) {
        this(activity, activity.getString(messageResource));
    }

    /**
     * Fills a format resource with one argument through getString(int, Object...) before storing
     * the text.
     */
    public WarningDialog(TaxiCallerActivity activity, int formatResource, String argument) {
        this(activity, activity.getString(formatResource, argument));
    }

    public WarningDialog(TaxiCallerActivity activity, String message) {
        mActivity = activity;
        mMessage = message;
    }

    /**
     * Subclasses override this to change the button label.
     */
    protected int getButtonResource() {
        return R.string.buttonOK;
    }

    /**
     * Subclasses override this. A replacement must close the dialog itself, because the builder
     * below turns autoDismiss off.
     */
    protected MaterialDialog.ButtonCallback getButtonCallback() {
        return new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                mActivity.dismissDialog();
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);

        // With autoDismiss(false), pressing the button does nothing but run the callback.
        return new MaterialDialog.Builder(getActivity())
                .content(mMessage)
                .accentColorRes(R.color.accent)
                .positiveText(getButtonResource())
                .autoDismiss(false)
                .callback(getButtonCallback())
                .build();
    }

    /**
     * Resolves the resource first, then uses the String overload, which posts to the UI thread.
     */
    public static void showAlertDialog(TaxiCallerActivity activity, int messageResource) {
        showAlertDialog(activity, activity.getString(messageResource));
    }

    /**
     * May be called from a server answer on a worker thread.
     */
    public static void showAlertDialog(final TaxiCallerActivity activity, final String message) {
        // Posted to the main thread, because Android requires dialog fragments and views to be
        // handled there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showDialog(new WarningDialog(activity, message));
            }
        });
    }
}
