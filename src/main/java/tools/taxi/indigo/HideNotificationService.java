/*
 * Puts the service into the foreground with a minimum-importance notification on channel "55100",
 * then a background thread waits three seconds and takes the notification away again. The
 * notification uses MyIndigoService.NOTIFICATION_ID, so the final cancel clears whatever
 * notification holds that ID.
 */
package tools.taxi.indigo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class HideNotificationService extends Service {
    Context context;

    public HideNotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        context = getApplicationContext();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel is created before startForeground because from Android 8.0 a notification
        // needs an existing channel, and its ID must match the one used in buildNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("55100", "Online Work Notification", NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setDescription("Channel description");
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = buildNotification("Таксометр InDiGo", "");
        startForeground(MyIndigoService.NOTIFICATION_ID, notification);

        // Remove the foreground notification again after a short delay
        Thread thread = new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                try {
                    try {
                            Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Still runs after an interrupted sleep; passing true removes the
                    // notification, and the cancel below also clears that ID from the manager.
                    stopForeground(true);
                    NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mgr.cancel(MyIndigoService.NOTIFICATION_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Tapping opens MainActivity through a pending intent built with FLAG_CANCEL_CURRENT, which
     * replaces any earlier one; the notification is ongoing and not auto-cancelled, so the user
     * cannot swipe it away.
     */
    private Notification buildNotification(String title, String text) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = AppUtils.createPendingIntent(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Resources res = this.getResources();
        return new NotificationCompat.Builder(HideNotificationService.this, "55100")
                .setSmallIcon(R.drawable.ico_five_gray)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ico_car_indigo))
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setWhen(System.currentTimeMillis())
                .setTicker(title + "\n" + text)
                .setAutoCancel(false)
                .setOngoing(true)
                .build();
    }
}
