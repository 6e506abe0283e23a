package tools.taxi.indigo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager TelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Every broadcast received registers one more CallStateListener, which then hears
        // call-state changes.
        TelephonyMgr.listen(new CallStateListener(context), PhoneStateListener.LISTEN_CALL_STATE);
    }

}
