// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

public abstract class ConfirmationDialog extends DialogFragment {
    protected int getTitleMessageResource() {
        return 0;
    }

    protected int getMessageResource() {
        return 0;
    }

    protected String getMessage() {
        return null;
    }

    protected int getPositiveButtonResource() {
        return 0;
    }

    protected int getNegativeButtonResource() {
        return 0;
    }

    protected abstract void onContinue();

    protected abstract void onCancel();

    protected MaterialDialog.Builder additionalSetup(MaterialDialog.Builder builder) {
        return null;
    }

    protected MaterialDialog.ButtonCallback getCallback() {
        return null;
    }
}
