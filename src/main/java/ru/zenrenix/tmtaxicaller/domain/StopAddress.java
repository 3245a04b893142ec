package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

/**
 * An intermediate stop of the order, one of its StopOver's list.
 */
public class StopAddress extends Address {
    private final StopOver mStopOver;

    public StopAddress(Context context, String source, StopOver stopOver, Order order) {
        super(context, order);
        setSource(source);
        mStopOver = stopOver;
    }

    /**
     * "Stop N", N counted from 1 in the stop list.
     */
    @Override
    public String getCaption() {
        // indexOf matches by equals in the stop list. The first stop gives "Stop 1"; a stop not in
        // the list gives -1, which reads as "Stop 0".
        return mContext.getString(R.string.stopTitle, mStopOver.getStops().indexOf(this) + 1);
    }

    @Override
    public String getTitle() {
        // Without a value, the stop's caption serves as its title.
        return hasValue() ? StringUtils.stripOfCity(getSource()) : getCaption();
    }

    @Override
    public boolean isVisible() {
        // A stop is shown in both modes whatever the order state.
        return true;
    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_stops;
    }
}
