// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;

import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

public class NetworkErrorDialog extends DialogFragment {
    public NetworkErrorDialog(ExistingOrdersActivity activity, ServiceListProvider.ErrorType errorType) {
    }
}
