/*
 * Keeps a process-wide flag saying whether the phone is ringing or off hook. Telephony call-state
 * callbacks update it, and callers read it statically through isInCall without needing the
 * listener instance.
 */
package tools.taxi.indigo;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallStateListener extends PhoneStateListener {

    Context context;

    /**
     * Shared by all instances; it is false until a callback reports ringing or off hook.
     */
    private static boolean inCall = false;

    public CallStateListener(Context c){
        context = c;
    }

    public static boolean isInCall(){
        return inCall;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        super.onCallStateChanged(state, incomingNumber);

        switch (state) {

            case TelephonyManager.CALL_STATE_IDLE:
                inCall = false;
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                inCall = true;
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                inCall = true;
                break;
        }

    }
}
