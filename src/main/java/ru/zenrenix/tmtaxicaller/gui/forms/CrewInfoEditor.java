// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;

import ru.zenrenix.tmtaxicaller.domain.Order;

public class CrewInfoEditor extends DialogFragment {
    public CrewInfoEditor(Order order) {
    }
}
