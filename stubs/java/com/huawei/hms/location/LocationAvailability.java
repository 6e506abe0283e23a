// Stand-in for Huawei's location service, which is not served here. On this machine HMS is absent
// (AppUtils.isHmsAvailable returns false), so this client reports no location.
package com.huawei.hms.location;

public class LocationAvailability {
    private final boolean locationAvailable;

    public LocationAvailability(boolean locationAvailable) {
        this.locationAvailable = locationAvailable;
    }

    public boolean isLocationAvailable() {
        return locationAvailable;
    }
}
