package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;
import android.os.SystemClock;

import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;

/**
 * Tracks the age of the loaded configuration: after REFRESH_PERIOD it is reloaded.
 */
public class TimeUtils {

    private static final long REFRESH_PERIOD = 60 * 60 * 1000;

    private static long mLoadTime;

    /**
     * Starts the clock on the first load of the process.
     */
    public static void init(Context context) {
        if (mLoadTime == 0) mLoadTime = SystemClock.elapsedRealtime();
    }

    private static boolean isStale() {
        return mLoadTime != 0 && SystemClock.elapsedRealtime() - mLoadTime > REFRESH_PERIOD;
    }

    /**
     * True once per period: the caller reloads, and the clock restarts.
     */
    public static synchronized boolean needRefresh() {
        if (!isStale()) return false;
        mLoadTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Reloads the configuration and caches in the background when they are stale.
     */
    public static void checkCacheRefreshByTime(TaxiCallerActivity activity) {
        if (isStale()) ToolsLoader.loadCurrentSystem(activity, null);
    }
}
