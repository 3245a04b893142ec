// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;

public class ConfirmOrderRejectDialog extends DialogFragment {
}
