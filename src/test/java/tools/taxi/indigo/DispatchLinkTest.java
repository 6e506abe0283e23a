/*
 * Robolectric tests that run MyIndigoService, PacketParser, TcpConnection and the app's entry
 * points against a local DispatchServer stub. The stub records every frame the app sends and
 * counts them by command. Tests can use it to push frames, change the login reply, stop
 * acknowledging markers or go silent. setUp starts a fresh stub for each test, and tearDown stops
 * the service parts before the stub. Most tests bring the link up with startLink, then check the
 * frames the server got and the activities, services, notifications and jobs the app started. They
 * poll with TestSupport.await, because the link works on its own threads.
 */
package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.List;
import java.util.zip.CRC32;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class DispatchLinkTest {
    private DispatchServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startDispatchServer(app);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServiceParts();
        server.stop();
    }

    /**
     * create then startCommand runs the service's onStartCommand with the given task extra and
     * startId 1.
     */
    private ServiceController<MyIndigoService> service(String task) {
        return Robolectric.buildService(MyIndigoService.class,
                new Intent(app, MyIndigoService.class).putExtra("task", task)).create().startCommand(0, 1);
    }


    private MyIndigoService startLink() throws Exception {
        // Waits up to 10 s for the login frame, then for the parser's login handling to mark the
        // link connected.
        MyIndigoService service = service("start").get();
        assertNotNull(server.await("R_HALLO|" + AppUtils.getDeviceId() + "|OK", 10000));
        TestSupport.await(() -> MyIndigoService.connection.connected);
        return service;
    }

    private Intent awaitStarted(Class<?> activity) throws Exception {
        final Intent[] found = new Intent[1];
        TestSupport.await(() -> {
            // Drains every started activity and keeps the last match; non-matching ones are
            // consumed, so a later call cannot find them.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (i.getComponent().getClassName().equals(activity.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void startGoesForegroundConnectsAndSchedulesTheJob() throws Exception {
        MyIndigoService service = startLink();
        // 55100 is the foreground notification id the start task uses.
        assertEquals(55100, shadowOf(service).getLastForegroundNotificationId());
        // get(0) assumes the start task left exactly the restart job pending.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(JobSchedulerService.class.getName(), job.getService().getClassName());
        assertEquals(HideNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceTasksPingReconnectTakePushFramesAndClearNotes() throws Exception {
        startLink();
        // The ping count is taken first, so only a ping caused by the heartBeat task passes the
        // wait.
        int pings = server.count("R_PING");
        service("heartBeat");
        TestSupport.await(() -> server.count("R_PING") > pings);

        // ConnectionFuse forces a reconnect, which shows up as a second login frame.
        service("ConnectionFuse");
        TestSupport.await(() -> server.count("R_HALLO") == 2);

        // The IndigoProtocol task hands the push frame in "message" to the parser, so a SIMPLE_MSG
        // brings up the alert screen without the socket.
        service("IndigoProtocol").get().onStartCommand(new Intent().putExtra("task", "IndigoProtocol")
                .putExtra("message", "SIMPLE_MSG|srv|#S7|OK\ntitle:Диспетчер\ninfo:Пришло по push\n\n"), 0, 2);
        assertEquals("Пришло по push", awaitStarted(MessageViewAlertActivity.class).getStringExtra("Message"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(7, new Notification());
        // MessageShowNoteClear cancels the notification whose id it gets in ID_notification.
        service("MessageShowNoteClear").get().onStartCommand(new Intent().putExtra("task", "MessageShowNoteClear").putExtra("ID_notification", 7), 0, 3);
        assertNull(shadowOf(manager).getNotification(7));
    }

    @Test
    public void entryPointsStartTheServiceWithTheirTasks() {
        // Each entry point starts MyIndigoService with its own task: boot gives start, the
        // receiver and IndigoHeartBeat give heartBeat, and the job gives restart.
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("start", shadowOf(app).getNextStartedService().getStringExtra("task"));
        new OnBoardReciever().onReceive(app, new Intent());
        assertEquals("heartBeat", shadowOf(app).getNextStartedService().getStringExtra("task"));
        Robolectric.buildService(IndigoHeartBeat.class).create().startCommand(0, 1);
        assertEquals("heartBeat", shadowOf(app).getNextStartedService().getStringExtra("task"));
        Robolectric.buildService(JobSchedulerService.class).create().get().onStartJob(null);
        assertEquals("restart", shadowOf(app).getNextStartedService().getStringExtra("task"));
    }

    @Test
    public void pushMessagesAndNewTokensReachTheService() {
        IndigoFirebaseMessagingService messaging = Robolectric.buildService(IndigoFirebaseMessagingService.class).create().get();
        android.os.Bundle data = new android.os.Bundle();
        data.putString("data_body", "SIMPLE_MSG|srv|#S1|OK\ninfo:x");
        // The push body in data_body is forwarded unchanged as an IndigoProtocol task.
        messaging.onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals("IndigoProtocol", forwarded.getStringExtra("task"));
        assertEquals("SIMPLE_MSG|srv|#S1|OK\ninfo:x", forwarded.getStringExtra("message"));
        // A new token is stored and triggers a ConnectionFuse reconnect.
        messaging.onNewToken("token-2");
        assertEquals("token-2", AppUtils.fcmToken);
        assertEquals("ConnectionFuse", shadowOf(app).getNextStartedService().getStringExtra("task"));
    }

    @Test
    public void callStateIsKeptFromThePhoneStateBroadcast() {
        new PhoneStateBroadcastReceiver().onReceive(app, new Intent("android.intent.action.PHONE_STATE"));
        android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // After the receiver has run, call state changes from the telephony shadow reach
        // CallStateListener.
        shadowOf(telephony).setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
        assertTrue(CallStateListener.isInCall());
        shadowOf(telephony).setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
        assertFalse(CallStateListener.isInCall());
    }

    @Test
    public void failsOverToTheNextHostAndReconnectsWhenTheServerFallsSilent() throws Exception {
        // The link is expected to end up on the second host of the list.
        app.getSharedPreferences("settings", 0).edit().putString("hosts", "127.0.0.2,localhost").commit();
        // keepalive:1 and keepalivefs:1 give 1000 ms for both the reconnect delay and the ping
        // timeout, so a silent server soon causes a new login.
        server.loginReply = "logined:1|keepalive:1|keepalivefs:1|log:0";
        startLink();
        assertEquals(1000, MyIndigoService.connection.getReconnectDelayMs());
        assertEquals("localhost", TcpConnection.getCurrentHost());
        server.silent = true;
        TestSupport.await(() -> server.count("R_HALLO") >= 2);
    }

    @Test
    public void refusedLoginKeepsTheLinkNotReadyUntilTheServerLogsItIn() throws Exception {
        // logined:0 keeps the link not ready, and it keeps logging in again.
        server.loginReply = "logined:0|keepalive:10|keepalivefs:3|log:0|version:1";
        service("start");
        TestSupport.await(() -> server.count("R_HALLO") == 2);
        assertFalse(MyIndigoService.connection.connected);
        // A command queued while the link is not ready must reach the server exactly once after
        // the login succeeds.
        MyIndigoService.parser(app).sendCommand("R_PHONE", "1", "phone:79001234567");
        server.loginReply = "logined:1|keepalive:10|keepalivefs:3|log:0|version:1";
        TestSupport.await(() -> MyIndigoService.connection.connected && server.count("R_PHONE") == 1);
    }

    @Test
    public void queuedCommandsAreResentUntilAcknowledgedRepliesGoOnce() throws Exception {
        startLink();
        // Without acknowledgement the stub echoes no marker, so R_PHONE stays queued for resend.
        server.acknowledge = false;
        PacketParser parser = MyIndigoService.parser(app);
        parser.sendCommand("R_PHONE", "1", "phone:79001234567");
        server.send("SMS_SEND|srv|#S2|OK");
        TestSupport.await(() -> server.count("R_PHONE") == 1 && server.count("A_SMS_SEND") == 1);
        // Four seconds on the main looper's clock pass the 3.5 s postpone of PendingCommand, which
        // triggers one resend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TestSupport.await(() -> server.count("R_PHONE") == 2);
        server.acknowledge = true;
        // With acknowledgement back on, the third send is acknowledged and leaves the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TestSupport.await(() -> server.count("R_PHONE") == 3);
        Thread.sleep(500);
        // A further 4 s must bring no fourth R_PHONE, and the A_SMS_SEND reply is never resent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(1000);
        assertEquals(3, server.count("R_PHONE"));
        assertEquals(1, server.count("A_SMS_SEND"));
    }

    @Test
    public void packetParsesHeaderBodyAndCrc() throws Exception {
        Packet packet = new Packet();
        assertFalse(packet.parse(""));
        // Header fields give command, param, marker "15" after the "#", and sequence 42. The two
        // info lines are joined into "Привет, мир".
        assertTrue(packet.parse("YOUR_ORDERS|abc|#15|42\nid:7|chks:c7\ninfo:Привет, \ninfo:мир\n\n"));
        assertEquals("YOUR_ORDERS", packet.getCommand());
        assertEquals("abc", packet.getParam());
        assertEquals("15", packet.getMarker());
        assertEquals(42, packet.getSequence());
        assertTrue(packet.isNumeric());
        assertEquals(2, packet.getStatus());
        assertEquals(3, packet.getLineCount());
        assertEquals("Привет, мир", packet.getInfo());
        CRC32 crc = new CRC32();
        // The CRC covers the body in Cp1251, including its trailing blank line.
        crc.update("id:7|chks:c7\ninfo:Привет, \ninfo:мир\n\n".getBytes(Charset.forName("Cp1251")));
        assertEquals(crc.getValue(), packet.getCrc());
        // A header without a #marker gives marker "" and sequence 0; keepalive:5 and keepalivefs:2
        // become 5000 and 2000 ms.
        assertTrue(packet.parse("A|B|OK\nlogined:1|keepalive:5|keepalivefs:2|log:1|version:3"));
        assertEquals(0, packet.getSequence());
        assertEquals(1, packet.getStatus());
        assertEquals("", packet.getMarker());
        assertEquals(5000, packet.getKeepAlive());
        assertEquals(2000, packet.getKeepAliveFs());
        assertTrue(packet.isLogEnabled());
        assertEquals(3, packet.getVersion());
        // ERR gives status 0, and with no body the timers fall back to 10000 and 3000 ms.
        assertTrue(packet.parse("A|B|ERR"));
        assertEquals(0, packet.getStatus());
        assertEquals(10000, packet.getKeepAlive());
        assertEquals(3000, packet.getKeepAliveFs());
    }

    @Test
    public void serverCommandsReachTheirPartsAndAreAnswered() throws Exception {
        // Sets up a MainActivity first, as the order and HTML handlers expect an open screen.
        Robolectric.buildActivity(MainActivity.class).setup();
        startLink();
        server.send("SIMPLE_MSG|srv|#S1|OK\ntitle:Диспетчер\ninfo:Едем");
        // The reply repeats the frame's marker S1 and OK.
        assertTrue(server.await("A_SIMPLE_MSG|", 5000).contains("|#S1|OK"));
        Intent alert = awaitStarted(MessageViewAlertActivity.class);
        assertEquals("Диспетчер", alert.getStringExtra("Title"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(alert.getIntExtra("ID_notification", -1)));

        server.send("SIMPLE_HTML|srv|#S2|OK\ninfo:<b>Внимание</b>");
        assertNotNull(server.await("A_SIMPLE_HTML|", 5000));
        assertEquals("<b>Внимание</b>", awaitStarted(MainActivity.class).getStringExtra("SimpleHtml"));

        server.send("SETTELEMAT|srv|#S3|OK\ndeltatime:30|pcheck:1");
        assertNotNull(server.await("A_SETTELEMAT|", 5000));
        // The SETTELEMAT frame is stored in the settings with its newline written as the two
        // characters "\n".
        assertEquals("SETTELEMAT|srv|#S3|OK\\ndeltatime:30|pcheck:1", AppSettings.getSetting("settings", "telemat"));

        // Order 7 arrives in full and idlist names 7 and 8, so the reply asks only for 8 and
        // carries the CRC of the body plus "\n\n".
        String orders = "id:7|chks:c7|cost:15000\nidlist:7-c7;8-c8";
        server.send("YOUR_ORDERS|srv|#S4|OK\n" + orders);
        CRC32 crc = new CRC32();
        crc.update((orders + "\n\n").getBytes(Charset.forName("Cp1251")));
        TestSupport.await(() -> server.count("A_YOUR_ORDERS") == 1);
        String reply = server.await("A_YOUR_ORDERS|", 0);
        assertTrue(reply, reply.endsWith("|#S4|idlist:8;\nhashOfMyOrders:" + crc.getValue()));
        assertEquals("7", MyIndigoService.parser(app).orders.primaryItems.get(0).getId());

        // Order 9 is unknown, so REFRESH_FP is acknowledged and then asks for it with R_REFRESH_FP
        // ending "idlist:9;".
        server.send("REFRESH_FP|srv|#S5|OK\nidlist:9-c9");
        TestSupport.await(() -> server.count("A_REFRESH_FP") == 1);
        assertTrue(server.await("R_REFRESH_FP|", 5000).endsWith("idlist:9;"));
        server.send("CALLLOG|srv|#S6|OK");
        assertTrue(server.await("A_CALLLOG|", 5000).contains("\ncalllog:"));
    }

    @Test
    public void telemetryGoesOutWhenTheBatteryChangesAfterSetTelemat() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        startLink();
        server.send("SETTELEMAT|srv|#S1|OK\ndeltatime:600|pcheck:1");
        assertNotNull(server.await("A_SETTELEMAT|", 5000));
        // A battery level of 37 out of 100 must appear as battery:37 in the next telemetry frame.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.await("R_TELEMAT|", 8000).contains("battery:37"));
    }

    @Test
    public void phoneRequestBringsUpThePhoneEntryWhoseElevenDigitsGoToTheServer() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        startLink();
        server.send("SIMPLE_MSG|srv|#P1|OK\ntitle:Телефон\ninfo:Введите ваш номер|isREQUEST:req7");
        TestSupport.await(() -> server.count("A_SIMPLE_MSG") == 1);
        main.newIntent(awaitStarted(MainActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        PhoneEntryDialog dialog = (PhoneEntryDialog) main.get().getSupportFragmentManager().findFragmentByTag("PhoneRequest");
        assertEquals("Введите ваш номер", ((TextView) dialog.getDialog().findViewById(R.id.id_ePhoneMSG)).getText().toString());
        EditText phone = dialog.getDialog().findViewById(R.id.ePhoneNumber);
        // Nine digits keep the dialog open, and adding "67" makes eleven. The frame then carries
        // the request id req7 as param and the number as +7.900.123-4567, sent once.
        phone.setText("790012345");
        dialog.getDialog().findViewById(R.id.but_enterphone).performClick();
        assertTrue(dialog.getDialog().isShowing());
        phone.append("67");
        dialog.getDialog().findViewById(R.id.but_enterphone).performClick();
        String frame = server.await("R_PHONE|", 5000);
        assertTrue(frame, frame.startsWith("R_PHONE|" + AppUtils.getDeviceId() + "|req7|#") && frame.endsWith("\nphone:+7.900.123-4567"));
        assertEquals(1, server.count("R_PHONE"));
    }

    @Test
    public void theRestartJobEndsOnceItHasStartedTheService() {
        // onStartJob returns false, so the job counts as finished once it has started the service.
        assertFalse(Robolectric.buildService(JobSchedulerService.class).create().get().onStartJob(null));
    }

    @Test
    public void repeatedPhoneStateBroadcastsKeepOneListener() {
        android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        new PhoneStateBroadcastReceiver().onReceive(app, new Intent("android.intent.action.PHONE_STATE"));
        // A second broadcast must leave the first registered listener in place rather than adding
        // another.
        Object first = shadowOf(telephony).getListener();
        new PhoneStateBroadcastReceiver().onReceive(app, new Intent("android.intent.action.PHONE_STATE"));
        assertSame(first, shadowOf(telephony).getListener());
    }

    /**
     * Reads a private field by reflection to reach the link's threads.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void stopEndsTheSenderOfALinkNotReadyAndEveryHostsWorker() throws Exception {
        app.getSharedPreferences("settings", 0).edit().putString("hosts", "127.0.0.1,localhost").commit();
        // Refused logins keep the link not ready while each host has a worker and R_PHONE waits in
        // the queue.
        server.loginReply = "logined:0|keepalive:10|keepalivefs:3|log:0|version:1";
        service("start");
        TestSupport.await(() -> server.count("R_HALLO") >= 2);
        MyIndigoService.parser(app).sendCommand("R_PHONE", "1", "phone:79001234567");
        TcpConnection link = MyIndigoService.connection;
        List<?> hosts = (List<?>) field(link, "links");
        Thread[] threads = {(Thread) field(link, "sendThread"), (Thread) field(hosts.get(0), "workerThread"), (Thread) field(hosts.get(1), "workerThread")};
        // stop must end the send thread and both host workers; each gets 5 s to finish.
        link.stop();
        for (Thread thread : threads) {
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void fixesStillSendAfterASetTelematWithoutSpeedRowsFollowsOneWithThem() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        startLink();
        LocationTracker.hasFix = true;
        // each fix is less accurate than the last sent one, so it goes out at once
        float[] accuracy = {100};
        // row 2 without a speedlevel, then a row 1 with neither a deltatime nor a speedlevel
        String[] shorter = {"deltatime:600\ndeltacourse:30", "pcheck:1"};
        for (int n = 1; n <= shorter.length; n++) {
            // Each round sends two SETTELEMAT frames, so n rounds expect 2n acknowledgements.
            final int replies = 2 * n;
            server.send("SETTELEMAT|srv|#A" + n + "|OK\nspeedlevel:0|deltatime:600\nspeedlevel:60|deltatime:600");
            server.send("SETTELEMAT|srv|#B" + n + "|OK\n" + shorter[n - 1]);
            TestSupport.await(() -> server.count("A_SETTELEMAT") == replies);
            final int sent = server.count("R_TELEMAT");
            TestSupport.await(() -> {
                // Each call adds 100 to the accuracy before building the fix.
                activity.telematSender.onLocationNotified(LocationTrackerTest.fix("gps", 55.75, 37.60, accuracy[0] += 100, 0));
                return server.count("R_TELEMAT") > sent;
            });
        }
        // a restart reads the last of them from the settings
        TelematSender restarted = new TelematSender(activity.settings, activity.packetParser);
        restarted.startTimer(600000);
        final int sent = server.count("R_TELEMAT");
        TestSupport.await(() -> {
            restarted.onLocationNotified(LocationTrackerTest.fix("gps", 55.75, 37.60, accuracy[0] += 100, 0));
            return server.count("R_TELEMAT") > sent;
        });
        restarted.stopTimer();
    }
}
