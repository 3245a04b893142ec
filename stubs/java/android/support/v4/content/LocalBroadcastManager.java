// Stand-in for the Android support-v4 library: LocalBroadcastManager delivers broadcasts inside
// the process only, to the receivers whose filters match, on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocalBroadcastManager {

    private static LocalBroadcastManager mInstance;

    private final Context mAppContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Registration> mRegistrations = new ArrayList<Registration>();

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new LocalBroadcastManager(context.getApplicationContext());
        return mInstance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mRegistrations.add(new Registration(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = mRegistrations.size() - 1; i >= 0; i--)
            if (mRegistrations.get(i).receiver == receiver)
                mRegistrations.remove(i);
    }

    /** Returns whether any receiver matched; each one gets the intent in a later main-loop pass. */
    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        for (final Registration registration : mRegistrations) {
            if (registration.filter.match(mAppContext.getContentResolver(), intent, false, "LocalBroadcastManager") < 0)
                continue;
            matched = true;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A receiver unregistered in the meantime no longer gets it.
                    synchronized (LocalBroadcastManager.this) {
                        if (!mRegistrations.contains(registration))
                            return;
                    }
                    registration.receiver.onReceive(mAppContext, intent);
                }
            });
        }
        return matched;
    }

    private static class Registration {

        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
