package tools.taxi.indigo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    private static CallStateListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager TelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // One CallStateListener per process hears call-state changes; listening again with the
        // same listener does not add another.
        if (listener == null) listener = new CallStateListener(context.getApplicationContext());
        TelephonyMgr.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

}
