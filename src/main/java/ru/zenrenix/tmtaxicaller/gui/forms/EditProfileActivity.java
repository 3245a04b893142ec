// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

public class EditProfileActivity extends TaxiCallerActivity {
    public static void show(TaxiCallerActivity activity) {
    }
}
