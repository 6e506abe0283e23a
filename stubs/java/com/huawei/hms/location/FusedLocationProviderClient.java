// Stand-in for Huawei's location service, which is not served here. On this machine HMS is absent
// (AppUtils.isHmsAvailable returns false), so this client reports no location.
package com.huawei.hms.location;

import android.location.Location;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;

/**
 * Without the service there is no fix and nothing to register: every call gives a failed task.
 */
public class FusedLocationProviderClient {

    public Task<Location> getLastLocation() {
        return unavailable();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        return unavailable();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        return unavailable();
    }

    private static <T> Task<T> unavailable() {
        return new Task<T>(null, new IllegalStateException("Huawei location service is not available"));
    }
}
