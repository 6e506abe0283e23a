// Stand-in for Huawei's location service, which is not served here. On this machine HMS is absent
// (AppUtils.isHmsAvailable returns false), so this client reports no location.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
