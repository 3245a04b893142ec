// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Context;

public class ErrorActivity extends TaxiCallerActivity {
    public static void ShowError(Context context, String message) {
    }
}
