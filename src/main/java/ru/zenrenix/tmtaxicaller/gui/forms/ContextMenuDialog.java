// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;

public class ContextMenuDialog extends DialogFragment {

    public interface SelectItemListnener {
        void onSelectItem(int position);
    }

    public ContextMenuDialog(String title, String[] items, SelectItemListnener listener) {
    }
}
