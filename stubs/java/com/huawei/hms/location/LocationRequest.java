// Stand-in for Huawei's location service, which is not served here. On this machine HMS is absent
// (AppUtils.isHmsAvailable returns false), so this client reports no location.
package com.huawei.hms.location;

/** The request's settings: with no service to take them, the stand-in client keeps none. */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long interval) {
        return this;
    }

    public LocationRequest setFastestInterval(long fastestInterval) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float smallestDisplacement) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
