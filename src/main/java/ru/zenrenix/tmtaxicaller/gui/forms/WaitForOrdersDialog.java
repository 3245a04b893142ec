// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;

public class WaitForOrdersDialog extends DialogFragment {

    public interface DismissListener {
        void onDismiss();
    }

    public void setDismissListener(DismissListener listener) {
    }
}
