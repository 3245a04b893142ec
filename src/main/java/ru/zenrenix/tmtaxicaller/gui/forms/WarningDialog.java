// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

public class WarningDialog extends DialogFragment {
    public WarningDialog(int messageResource, TaxiCallerActivity activity) {
    }

    public WarningDialog(TaxiCallerActivity activity, int formatResource, String argument) {
    }

    public WarningDialog(TaxiCallerActivity activity, String message) {
    }

    protected int getButtonResource() {
        return 0;
    }

    protected MaterialDialog.ButtonCallback getButtonCallback() {
        return null;
    }

    public static void showAlertDialog(TaxiCallerActivity activity, int messageResource) {
    }

    public static void showAlertDialog(TaxiCallerActivity activity, String message) {
    }
}
