/*
 * Fails when the activity reports that the order's time is before now.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;

/**
 * Refuses an order whose chosen time has already passed.
 */
public class TimeBeforeNowCheck extends StrictOrderCheck {
    public TimeBeforeNowCheck(NewOrderInfoActivity activity) {
        super(activity);
    }

    @Override
    public boolean isActive() {
        // Always active, so every order is checked against the current time.
        return true;
    }

    @Override
    public boolean check() {
        // The comparison is left to the activity's isOrderTimeBeforeNow.
        return !mActivity.isOrderTimeBeforeNow(mActivity.getOrderFragment().getOrder());
    }

    @Override
    protected String getDialogMessage() {
        return mActivity.getString(R.string.errorInvalidDate);
    }
}
