package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * A titled list of actions. A tap closes the dialog, takes it off the activity's dialog stack and
 * tells the listener the item's position; back closes it without an action.
 */
public class ContextMenuDialog extends DialogFragment {

    public interface SelectItemListnener {
        void onSelectItem(int position);
    }

    private String mTitle;
    private String[] mItems;
    private SelectItemListnener mListener;

    public ContextMenuDialog(String title, String[] items, SelectItemListnener listener) {
        mTitle = title;
        mItems = items;
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // autoDismiss is left on, so a tap closes the list itself. processDismissDialog only takes
        // the dialog off the activity's stack.
        return new MaterialDialog.Builder(getActivity())
                .title(mTitle)
                .items(mItems)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        ((TaxiCallerActivity) getActivity()).processDismissDialog();
                        // The listener runs after the dialog is off the stack, so it may open
                        // another dialog.
                        mListener.onSelectItem(which);
                    }
                })
                .build();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // This covers back and outside taps, which select nothing.
        super.onCancel(dialog);

        ((TaxiCallerActivity) getActivity()).processDismissDialog();
    }
}
