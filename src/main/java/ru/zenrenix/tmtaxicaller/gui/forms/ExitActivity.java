// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;

public class ExitActivity extends TaxiCallerActivity {
    public static void exitApplication(Activity activity) {
    }
}
