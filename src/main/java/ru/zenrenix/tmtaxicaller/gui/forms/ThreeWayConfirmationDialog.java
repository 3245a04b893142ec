/*
 * Extends the two-button confirmation dialog with a third, neutral button whose label and action
 * subclasses supply.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

public abstract class ThreeWayConfirmationDialog extends ConfirmationDialog {

    @Override
    protected MaterialDialog.Builder additionalSetup(MaterialDialog.Builder builder) {
        // The neutral label is added first, then the parent's setup runs on the same builder.
        builder.neutralText(getNeutralButtonResource());

        return super.additionalSetup(builder);
    }

    @Override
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

            @Override
            public void onNeutral(MaterialDialog dialog) {
                // Qualified with the outer this because an unqualified onNeutral() would resolve
                // to the callback's own onNeutral(MaterialDialog) and not compile.
                ThreeWayConfirmationDialog.this.onNeutral();
            }
        };
    }

    protected abstract void onNeutral();

    protected abstract int getNeutralButtonResource();

    /**
     * Declares one callback per button outcome, each given the dialog that produced it.
     */
    public interface ThreeWayConfirmationDialogListener {
        void onCancel(DialogFragment dialog);

        void onConfirm(DialogFragment dialog);

        void onNeutral(DialogFragment dialog);
    }
}
