// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;

public class SimpleConfirmationDialog extends DialogFragment {

    public interface OnConfirmDialogWithCancel {
        void onConfirm(DialogFragment dialog);

        void onCancel(DialogFragment dialog);
    }

    public static void show(TaxiCallerActivity activity, OnConfirmDialogWithCancel listener, int messageResource) {
    }

    public static void show(TaxiCallerActivity activity, OnConfirmDialogWithCancel listener, String message) {
    }
}
