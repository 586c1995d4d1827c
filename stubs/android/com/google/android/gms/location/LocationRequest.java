// Stand-in for Google Play services location: keeps the request settings that the app sets.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = 102;
    long interval = 3600000L;
    private long fastestInterval = 600000L;
    private long maxWaitTime = 0L;

    public LocationRequest() {
    }

    /**
     * Unlike the library, no IllegalArgumentException for an unknown priority or a negative
     * interval.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        this.maxWaitTime = millis;
        return this;
    }
}
