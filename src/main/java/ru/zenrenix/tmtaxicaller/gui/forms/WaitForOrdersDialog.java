package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.DialogInterface;

import ru.zenrenix.tmtaxicaller.R;

/**
 * The spinner of every screen but the start screen while a server request runs; tells its
 * listener when it goes away.
 */
public class WaitForOrdersDialog extends WaitDialog {

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Optional. While it is null, a dismissal tells no one.
     */
    private DismissListener mDismissListener;

    public void setDismissListener(DismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    protected int getMessageResource() {
        return R.string.waitServer;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs on every dismissal, whether from code or from the user.
        if (mDismissListener != null)
            mDismissListener.onDismiss();
    }
}
