/*
 * On any broadcast it receives, starts MyIndigoService with the task heartBeat, ignoring any
 * exception from the start.
 */
package tools.taxi.indigo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBoardReciever extends BroadcastReceiver {
    final String className = this.getClass().getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            context.startService(new Intent(context.getApplicationContext(), MyIndigoService.class).putExtra("task", "heartBeat"));
        } catch (Exception e) {
        }
    }
}
