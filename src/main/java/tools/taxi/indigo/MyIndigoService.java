package tools.taxi.indigo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The background service: keeps the link to the dispatch server (TcpConnection + PacketParser), runs
 * the tasks of the extra "task" and takes the driver's order decisions from OrderDialogService.
 */
public class MyIndigoService extends Service {
    static final String SETTINGS = "settings";
    static final int NOTIFICATION_ID = 55100;
    static final int JOB_ID = 5858;
    private static PacketParser parser;
    static TcpConnection connection;
    static CarListDialog ptt;
    private TextToSpeech speech;

    /** One parser for the app: the service, the main screen and TelematSender share it. */
    static synchronized PacketParser parser(Context context) {
        if (parser == null || parser.context != context.getApplicationContext()) parser = new PacketParser(context);
        return parser;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final BroadcastReceiver orderDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onOrderDialog(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.globals.set(getApplicationContext());
        AppUtils.database.attach(getApplicationContext());
        registerReceiver(orderDialogReceiver, new IntentFilter("taxi.tools.broadcastserviseOrderDialog"));
        registerReceiver(pttReceiver, new IntentFilter("taxi.tools.broadcastservisePTTButton"));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(orderDialogReceiver);
        unregisterReceiver(pttReceiver);
        if (ptt != null) ptt.stop();
        ptt = null;
        if (speech != null) speech.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String task = intent != null && intent.hasExtra("task") ? intent.getStringExtra("task") : "start";
        if ("start".equals(task) || "restart".equals(task)) {
            goForeground();
            startLink("restart".equals(task));
            startPtt();
            scheduleJob();
        } else if ("heartBeat".equals(task)) {
            if (connection == null || !connection.running) startLink(false);
            else inBackground(new Runnable() {
                public void run() {
                    connection.sendPing();
                }
            });
        } else if ("ConnectionFuse".equals(task)) {
            if (connection == null) startLink(false);
            else connection.resetConnection();
        } else if ("IndigoProtocol".equals(task)) {
            final String message = intent.getStringExtra("message");
            if (message != null) inBackground(new Runnable() {
                public void run() {
                    parser(MyIndigoService.this).onMessage(message);
                }
            });
        } else if ("MessageShowNoteClear".equals(task)) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(intent.getIntExtra("ID_notification", -1));
        }
        return START_STICKY;
    }

    private final BroadcastReceiver pttReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPttButton(intent.getIntExtra("action_ptt_button", 0));
        }
    };

    /** Push-to-talk: CarListDialog over NetworkConnection to the relay of the pttHost and pttPort settings. */
    private synchronized void startPtt() {
        if (ptt != null) return;
        SharedPreferences settings = getSharedPreferences(SETTINGS, 0);
        ptt = new CarListDialog();
        ptt.attach(new CarListDialog.ActionListener() {
            public void onStart() {}
            public void onIdle() {}
            public void onMessage(String msg) {}
            public void onRecordingEnded() {
                startService(new Intent(MyIndigoService.this, OverlayPttButtonService.class).putExtra("mode", 22));
            }
        }, (AudioManager) getSystemService(AUDIO_SERVICE), AudioManager.STREAM_MUSIC);
        ptt.start(settings.getString("pttHost", "localhost"), settings.getInt("pttPort", 5860));
    }

    /** OverlayPttButtonService's button: 100 pressed, 10 released, 200 short tap (replay). */
    void onPttButton(int action) {
        if (ptt == null) return;
        if (action == 100) ptt.startRecording();
        else if (action == 10) ptt.stopRecording();
        else if (action == 200) ptt.replayPending();
    }

    private void inBackground(Runnable work) {
        new Thread(work).start();
    }

    private void goForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("55100", "Online Work Notification", NotificationManager.IMPORTANCE_MIN));
        }
        PendingIntent open = AppUtils.createPendingIntent(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, "55100")
                .setSmallIcon(R.drawable.ico_five_gray).setContentTitle("Таксометр InDiGo")
                .setContentIntent(open).setOngoing(true).build();
        startForeground(NOTIFICATION_ID, notification);
        startService(new Intent(this, HideNotificationService.class));
    }

    /** The server's hosts and port come from the settings; the default is this machine. */
    static ArrayList<String> hosts(Context context) {
        String value = context.getSharedPreferences(SETTINGS, 0).getString("hosts", "localhost");
        return new ArrayList<>(Arrays.asList(value.split(",")));
    }

    private synchronized void startLink(boolean restart) {
        final TcpConnection old = connection;
        if (old != null && old.running && !restart) return;
        if (old != null) inBackground(new Runnable() {
            public void run() {
                old.stop();
            }
        });
        SharedPreferences settings = getSharedPreferences(SETTINGS, 0);
        PacketParser packetParser = parser(this);
        connection = new TcpConnection(hosts(this), settings.getInt("port", 5858), AppUtils.getDeviceId());
        packetParser.attach(connection);
        connection.start(packetParser);
    }

    /** JobSchedulerService restarts the service; an alarm sends heartBeat through OnBoardReciever every minute. */
    private void scheduleJob() {
        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(this, JobSchedulerService.class))
                .setPeriodic(15 * 60 * 1000L).setPersisted(false).build());
        PendingIntent heartBeat = PendingIntent.getBroadcast(this, 0, new Intent(this, OnBoardReciever.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 60000, 60000, heartBeat);
    }

    /** The driver's order decisions go to the server, the text to speak to TextToSpeech. */
    void onOrderDialog(Intent intent) {
        int task = intent.getIntExtra("task_orderdialog", 0);
        String orderId = String.valueOf(intent.getStringExtra("orderID"));
        String values = "time:" + intent.getLongExtra("AccertTime", 0) + "|distance:" + intent.getLongExtra("DistanceToOrder", 0);
        switch (task) {
            case 100: parser(this).sendCommand("R_ORDER_DECLINE", orderId, ""); break;
            case 200: parser(this).sendCommand("R_ORDER_CLOSE", orderId, ""); break;
            case 300: parser(this).sendCommand("R_ORDER_SHOWTIME", orderId, ""); break;
            case 400: parser(this).sendCommand("R_ORDER_TIMEOUT", orderId, ""); break;
            case 500: parser(this).sendCommand("R_ORDER_ACCEPT", orderId, values);
                startMeter(intent.getStringExtra("OrderDescriptionString"), intent.getLongExtra("AccertTime", 0)); break;
            case 800: parser(this).sendCommand("R_ORDER_ROUTE", orderId, values); break;
            case 600:
            case 700: speak(intent.getStringExtra(OrderDialogService.SPEECH_TEXT)); break;
            default: break;
        }
    }

    /** An accepted order: the meter takes the order, the tariff of its group and pickup district, and starts counting. */
    private void startMeter(String order, long feedSeconds) {
        String locate = AppUtils.getParam(order, "firstlocationpayid");
        if ("".equals(locate)) locate = "null";
        AppUtils.tariffs.resetAll();
        AppUtils.tariffs.applyOrderInfo(order, false, feedSeconds);
        AppUtils.tariffs.applyTariffGroup(false, locate);
        AppUtils.tariffs.startOdometer(locate);
    }

    private void speak(final String text) {
        if (text == null) return;
        if (speech == null) {
            speech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) speech.speak(text, TextToSpeech.QUEUE_ADD, null, "indigo");
                }
            });
        } else {
            speech.speak(text, TextToSpeech.QUEUE_ADD, null, "indigo");
        }
    }
}
