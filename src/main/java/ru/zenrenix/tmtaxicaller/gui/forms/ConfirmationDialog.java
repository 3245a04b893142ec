package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.zenrenix.tmtaxicaller.R;

/**
 * A question with a positive and a negative answer. The buttons do not close the dialog: each
 * subclass dismisses it in onContinue / onCancel when it is done, so an answer such as "call" can
 * leave it on screen.
 */
public abstract class ConfirmationDialog extends DialogFragment {
    protected int getTitleMessageResource() {
        return R.string.confirmationTitle;
    }

    /**
     * 0 is no resource, and getString(0) throws. Subclasses override this, or getMessage for text
     * built at runtime.
     */
    protected int getMessageResource() {
        return 0;
    }

    protected String getMessage() {
        return getString(getMessageResource());
    }

    protected abstract int getPositiveButtonResource();

    protected abstract int getNegativeButtonResource();

    protected abstract void onContinue();

    protected abstract void onCancel();

    /**
     * This hook runs last on the builder, so it can change anything set before it. Overrides that
     * want the accent color call super.
     */
    protected MaterialDialog.Builder additionalSetup(MaterialDialog.Builder builder) {
        return builder.accentColorRes(R.color.accent);
    }

    /**
     * Overriding this replaces the routing to onContinue and onCancel.
     */
    protected MaterialDialog.ButtonCallback getCallback() {
        return new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                onContinue();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                onCancel();
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the buttons answer the question.
        setCancelable(false);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(getTitleMessageResource())
                .content(getMessage())
                .positiveText(getPositiveButtonResource())
                .negativeText(getNegativeButtonResource())
                .autoDismiss(false)
                .callback(getCallback());

        // additionalSetup sees the complete builder, so subclasses can add buttons or views.
        return additionalSetup(builder).build();
    }
}
