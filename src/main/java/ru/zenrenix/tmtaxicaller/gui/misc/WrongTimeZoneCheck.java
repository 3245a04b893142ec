package ru.zenrenix.tmtaxicaller.gui.misc;

import java.util.Date;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;

/**
 * Asks before a preliminary order is sent from a phone whose clock is set to another time zone than
 * the service's: the chosen time is read by the service in its own zone. The service's clock is
 * learnt when the time is chosen; until then the check is inactive.
 */
public class WrongTimeZoneCheck extends NonStrictOrderCheck {
    /**
     * 30 * 60 * 1000 = 1,800,000 ms. Any shift under half an hour counts as the same zone, so a
     * clock a few minutes off does not raise the question.
     */
    private static final long HALF_AN_HOUR = 30 * 60 * 1000;

    private static Long mServerTimeShift = null;

    public WrongTimeZoneCheck(NewOrderInfoActivity activity) {
        super(activity);
    }

    /**
     * Remembers how far the service's clock is from the phone's.
     */
    public static void setServerTime(Date serverTime) {
        // Positive when the service's clock is ahead. For example, service at 12:00 and phone at
        // 11:00 gives +3,600,000 ms.
        mServerTimeShift = serverTime.getTime() - new Date().getTime();
    }

    @Override
    public boolean isActive() {
        // The null test also keeps check() from unboxing a null shift. Orders for now never ask.
        return mServerTimeShift != null && !mActivity.getOrderFragment().getOrder().getTime().isNow();
    }

    @Override
    public boolean check() {
        // Only meaningful after isActive() returned true, because a null shift throws here.
        return Math.abs(mServerTimeShift) < HALF_AN_HOUR;
    }

    @Override
    protected String getDialogMessage() {
        return mActivity.getString(R.string.wrongTimeZoneMessage);
    }
}
