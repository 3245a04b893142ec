/*
 * Shows a message passed in an intent extra in a WarningDialog over an otherwise empty screen, and
 * closes the whole screen when OK is pressed. ShowError starts it in a new task, so any Context,
 * not only an activity, can call it.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Shows a server error met outside any screen (the order watching service); OK closes it.
 */
public class ErrorActivity extends TaxiCallerActivity {
    private static final String MESSAGE_EXTRA = "message";

    public static void ShowError(Context context, String message) {
        Intent intent = new Intent(context, ErrorActivity.class);
        // Starting an activity from a context that is not an activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(MESSAGE_EXTRA, message);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog's callback is replaced so that OK closes the dialog and then finishes this
        // activity.
        showDialog(new WarningDialog(this, getIntent().getStringExtra(MESSAGE_EXTRA)) {
            @Override
            protected MaterialDialog.ButtonCallback getButtonCallback() {
                return new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dismissDialog();
                        finish();
                    }
                };
            }
        });
    }

    @Override
    protected boolean needCustomizationForStart() {
        return false;
    }
}
