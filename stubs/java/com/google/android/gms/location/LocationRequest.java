// Stand-in for Google Play services location (com.google.android.gms.location): how often
// location updates are wanted.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long mInterval = 3600000;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    /** Updates come as often as the platform providers send them, so this bound is not needed. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /** Every enabled platform provider is asked, whatever the priority. */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
