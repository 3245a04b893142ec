// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Fragment;

import ru.zenrenix.tmtaxicaller.domain.Order;

public class NewOrderFragment extends Fragment {
    public Order getOrder() {
        return null;
    }

    public void setupView() {
    }

    public void refreshView() {
    }
}
