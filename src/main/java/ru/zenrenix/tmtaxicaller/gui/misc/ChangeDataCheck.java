/*
 * Asks the user to confirm discarding an edited order. The check is active only when the order was
 * changed. It never passes, so whenever it is active the discard question is asked.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;

/**
 * Asks before the new-order screen is left with changes that would be lost.
 */
public class ChangeDataCheck extends NonStrictOrderCheck {
    /**
     * Fixed at construction and not re-read from the order.
     */
    private final boolean mIsOrderChanged;

    public ChangeDataCheck(NewOrderInfoActivity activity, boolean isOrderChanged) {
        super(activity);
        mIsOrderChanged = isOrderChanged;
    }

    @Override
    public boolean isActive() {
        return mIsOrderChanged;
    }

    @Override
    public boolean check() {
        // Always false, so an active check always fails and leads to the confirmation.
        return false;
    }

    @Override
    protected String getDialogMessage() {
        return mActivity.getString(R.string.confirmDiscardOrderChanges);
    }
}
