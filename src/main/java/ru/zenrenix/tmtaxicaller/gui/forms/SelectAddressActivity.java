// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.widget.BaseAdapter;

import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;

public class SelectAddressActivity extends TaxiCallerActivity {
    public BaseAdapter getStandardAdapter(List<SuggestItem> items) {
        return null;
    }
}
