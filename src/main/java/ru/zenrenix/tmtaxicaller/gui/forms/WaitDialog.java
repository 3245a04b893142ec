package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.zenrenix.tmtaxicaller.R;

/**
 * The spinner of the start screen while the service, its settings and the orders load.
 */
public class WaitDialog extends DialogFragment {
    /**
     * WaitForOrdersDialog overrides this for its own text. It is read each time the dialog is
     * built.
     */
    protected int getMessageResource() {
        return R.string.waitLoading;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // progress(true, 0) gives an indeterminate spinner, so there is no maximum.
        return new MaterialDialog.Builder(getActivity())
                .content(getMessageResource())
                .progress(true, 0)
                .build();
    }
}
