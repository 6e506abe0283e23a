/*
 * Starting this short-lived service asks MyIndigoService to run its heartBeat task, through
 * heartBeatTask run inline by onStart, and then the service stops itself at once; any failure to
 * start the target is ignored.
 */
package tools.taxi.indigo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class IndigoHeartBeat extends Service {

    final String serviceName = this.getClass().getName();
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Runnable heartBeatTask = new Runnable() {
        public void run() {
            try {
                startService(new Intent(getApplicationContext(), MyIndigoService.class).putExtra("task", "heartBeat"));
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void onStart(Intent intent, int startId) {
        heartBeatTask.run();
        stopSelf();
    }
}
