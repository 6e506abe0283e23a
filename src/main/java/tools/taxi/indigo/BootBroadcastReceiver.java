/*
 * Starts MyIndigoService with task "start" when a broadcast arrives, unless a service of that
 * class is already listed as running. Any exception is logged through AppLogger instead of leaving
 * the receiver.
 */
package tools.taxi.indigo;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootBroadcastReceiver extends BroadcastReceiver {

    /**
     * Compares each running service's class name with the given class and returns true on the
     * first match.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            if (!isServiceRunning(MyIndigoService.class, context)) {
                System.out.println("Alarm... services starting...");
                Intent serviceIntent = new Intent(context, MyIndigoService.class);

                // From Android 8.0 a service started from the background must be started as a
                // foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent.putExtra("task","start"));
                } else {
                    context.startService(serviceIntent.putExtra("task","start"));
                }
            } else {
                System.out.println("Alarm... services already running...");
            }
        } catch (Exception e) {
            // Logged rather than rethrown so a failure cannot crash the receiver.
            StringBuilder builder = new StringBuilder();
            builder.append("Exception:").append(e);
            AppLogger.logException("BootBroadcastReceiver", builder.toString());
        }
    }

}
