package ru.zenrenix.tmtaxicaller.domain;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;

/**
 * Row counting the time the crew has been waiting at the pickup, from when this screen saw it
 * arrive; it refreshes itself every second while its row is on the screen.
 */
public class TickingTimer extends OrderPart {
    /**
     * Milliseconds between refreshes.
     */
    private static final long TICK = 1000;

    private long mStart;

    public TickingTimer(Context context, Order order) {
        super(context, order);
    }

    /**
     * Starts counting when the row is shown. The ticks stop once the row has left the screen or
     * the screen closes.
     */
    public void startTicks() {
        if (!isVisible()) {
            return;
        }
        // elapsedRealtime keeps counting through sleep and ignores changes of the wall clock.
        mStart = SystemClock.elapsedRealtime();
        // Bound to the looper of the calling thread, so startTicks has to be called on the UI
        // thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // mContext must be an Activity here. A part with no row built keeps ticking until
                // the screen finishes.
                if ((mGroupView == null || mGroupView.isAttachedToWindow()) && !((Activity) mContext).isFinishing()) {
                    updateView();
                    handler.postDelayed(this, TICK);
                }
            }
        }, TICK);
    }

    @Override
    public boolean isVisible() {
        return mOrder.getState().getCode().equals(ApiConst.CREW_AT_PLACE_ORDER_STATE);
    }

    @Override
    protected String getTitle() {
        return mContext.getString(R.string.crewWaitingTimer,
                DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - mStart) / 1000));
    }

    @Override
    protected int getImageResource() {
        return R.drawable.ic_clock;
    }
}
