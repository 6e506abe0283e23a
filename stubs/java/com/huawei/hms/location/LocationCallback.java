// Stand-in for Huawei's location service, which is not served here. On this machine HMS is absent
// (AppUtils.isHmsAvailable returns false), so this client reports no location.
package com.huawei.hms.location;

/**
 * Receives fixes and availability changes; a subclass overrides what it listens for.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }

    public void onLocationAvailability(LocationAvailability locationAvailability) {
    }
}
