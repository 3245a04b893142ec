// Stand-in for the Android support-v4 library: LocalBroadcastManager keeps the receivers registered
// for broadcasts inside the process.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;

public class LocalBroadcastManager {

    private static LocalBroadcastManager mInstance;

    private final ArrayList<BroadcastReceiver> mReceivers = new ArrayList<BroadcastReceiver>();

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new LocalBroadcastManager();
        return mInstance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The filter is ignored, and nothing delivers broadcasts to the kept receivers, unlike the
        // library.
        mReceivers.add(receiver);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        mReceivers.remove(receiver);
    }
}
