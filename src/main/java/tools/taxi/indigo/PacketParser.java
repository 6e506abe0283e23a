/*
 * Takes each text frame that TcpConnection hands to this listener, parses it into a Packet, and
 * drops the queued outgoing command whose marker the frame carries. A reply with a logined field
 * only sets logging and the link's timers, and marks the link ready when that field is "1". Every
 * other frame goes to handleCommand. It dispatches on the command name to notifications,
 * activities, the telemetry sender, the tariff store, the menu or the order lists, and answers
 * most commands with the matching Packet factory. The order lists in orders are shared with
 * MainActivity's adapters, so they change on the main thread while the connection thread waits for
 * the result. Until attach is called, send drops every command.
 */
package tools.taxi.indigo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Parses the server's frames: acknowledgements, the reply to R_HALLO and the server's commands, which
 * are handed to their parts of the app and answered with Packet's factories.
 */
public class PacketParser implements TcpConnection.ConnectionListener {
    static final String MESSAGE_CHANNEL = "indigo_messages";
    final String logTag = getClass().getName();
    final Context context;
    TcpConnection connection;
    /**
     * Holds the primary list that YOUR_ORDERS fills and the secondary list that REFRESH_FP fills;
     * syncOrders changes both, always on the main thread.
     */
    final IdListQueue orders = new IdListQueue();
    /**
     * telematSender, locationTracker and settings may be null; each use checks first, and a null
     * settings gives battery 0 in sendTelematics.
     */
    TelematSender telematSender;
    LocationTracker locationTracker;
    AppSettings settings;
    /** The open main screen, whose order lists follow YOUR_ORDERS and REFRESH_FP. */
    MainActivity screen;
    /** The server menu (MENU lines) that MainActivity's menu button shows. */
    ArrayList<MenuItem> menuItems = new ArrayList<>();
    /**
     * Static and pre-incremented, so the first alert gets id 101 and every later alert in the
     * process gets a new one; the id also serves as the PendingIntent request code, so each
     * notification keeps its own extras.
     */
    private static int notificationCounter = 100;

    public PacketParser(Context context) {
        // The application context lets the parser outlive any activity, which is why every
        // startActivity here adds FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
    }

    void attach(TcpConnection tcpConnection) {
        connection = tcpConnection;
    }

    /** Queues a command for sending; without a link the command is lost. */
    public void send(PendingCommand command) {
        // The field is read once, so the null check and the enqueue always use the same link.
        TcpConnection current = connection;
        if (current != null) current.enqueuePacket(command);
    }

    /** A terminal command: resent every 3.5 s until the server acknowledges its #marker. */
    public void sendCommand(String command, String param, String values) {
        // The device id fills the source field, giving a frame "command|deviceId|param|#id"
        // followed by the values line, as PendingCommand.toString builds it.
        send(new PendingCommand(command, AppUtils.getDeviceId(), param, values, 1, 1));
    }

    /** Waits up to the link's ping timeout for the login reply, whose markReady sets connected. */
    @Override
    public boolean onReadyForCommunicate() {
        // Polls every 50 ms. For example, timeoutMs 3000 allows about 60 checks before giving up.
        long deadline = System.currentTimeMillis() + connection.timeoutMs;
        while (!connection.connected && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports no login, so the caller can stop.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return connection.connected;
    }

    @Override
    public void onStatus(String status, int trafficColorCode) {
    }

    @Override
    public void onMessage(String message) {
        Packet packet = new Packet();
        if (!packet.parse(message)) return;
        try {
            String marker = "";
            try {
                marker = packet.getMarker();
            } catch (Exception noMarker) {
                // a header with fewer than three fields carries no marker
            }
            // The queued command is removed before any handling, so a login reply or an unknown
            // command still stops the 3.5 s resend of the command it acknowledges.
            if (!"".equals(marker) && connection != null) connection.removeQueuedPacket(marker);
            // A login reply with logined other than "1" returns without markReady, so the link
            // stays not connected and onReadyForCommunicate times out.
            if (packet.getLineCount() > 0 && !"".equals(packet.getLogined())) {
                if ("1".equals(packet.getLogined())) onLogin(packet);
                return;
            }
            handleCommand(packet, message, marker);
        } catch (Exception e) {
            // Failures are only logged, so one bad frame never ends the reader that calls
            // onMessage.
            AppLogger.logException(logTag, "onMessage " + e);
        }
    }

    private void onLogin(Packet packet) {
        AppLogger.setEnabled(packet.isLogEnabled());
        AppLogger.setTag(AppUtils.getDeviceId());
        if (connection == null) return;
        // keepalive becomes the reconnect delay and keepalivefs the ping timeout, both already in
        // milliseconds; for example, keepalive:5 gives 5000 ms.
        connection.setReconnectDelayMs(packet.getKeepAlive());
        connection.setTimeoutMs(packet.getKeepAliveFs());
        // Called last, so a waiting onReadyForCommunicate sees connected only after the timers
        // match the server's values.
        connection.markReady();
    }

    private void handleCommand(Packet packet, String message, String marker) throws Exception {
        String command = packet.getCommand();
        String deviceId = AppUtils.getDeviceId();
        int sequence = (int) packet.getSequence();
        // The first body line, or "" for a frame without a body; SIMPLE_MSG reads its title from
        // it and ORDER its whole offer.
        String line = packet.getLineCount() > 0 ? packet.getLine(1) : "";
        if ("SIMPLE_MSG".equals(command)) {
            if (packet.isRequest() == 1) showPhoneEntry(packet);
            else showAlert(packet.getInfo(), AppUtils.getParam(line, "title"));
            // Acknowledged whether the message asked for a phone number or only showed an alert.
            send(Packet.createSimpleMessage(deviceId, marker, sequence));
        } else if ("SIMPLE_HTML".equals(command)) {
            // SINGLE_TOP makes an open MainActivity receive the HTML through onNewIntent instead
            // of starting a second copy.
            context.startActivity(new Intent(context, MainActivity.class).putExtra("SimpleHtml", packet.getInfo())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            send(Packet.createSimpleHtmlMessage(deviceId, marker, sequence));
        } else if ("SETTELEMAT".equals(command)) {
            if (telematSender != null) {
                telematSender.initialize(message.trim());
                telematSender.startTimer(telematSender.computeDeltaTime());
            }
            send(Packet.createSetTelematicMessage(deviceId, marker, sequence));
        } else if ("YOUR_ORDERS".equals(command)) {
            // The reply carries the missing-id request or "OK", plus the CRC of the body. For
            // example, a body with id:7 and idlist:7-c7;8-c8 returns "idlist:8;".
            String request = onMainThread(packet, orders.primaryItems, true);
            send(Packet.createYourOrdersMessage(deviceId, "".equals(request) ? "OK" : request, marker,
                    String.valueOf(packet.getCrc()), sequence));
        } else if ("REFRESH_FP".equals(command)) {
            String request = onMainThread(packet, orders.secondaryItems, false);
            // The acknowledgement goes first; any missing ids follow as a separate terminal
            // command with param "free".
            send(Packet.createRefreshFpMessage(deviceId, marker, sequence));
            if (!"".equals(request)) sendCommand("R_REFRESH_FP", "free", request.trim());
        } else if ("CALLLOG".equals(command)) {
            send(Packet.createCallLogMessage(deviceId, marker, String.valueOf(packet.getCrc()), sequence));
        } else if ("SMS_SEND".equals(command)) {
            send(Packet.createSmsSendMessage(deviceId, marker, sequence));
        } else if ("TARIFFS".equals(command)) {
            // TARIFFS, ORDER and MENU send no reply frame; their queued command was already
            // removed by marker in onMessage.
            new OrdersRepository(AppUtils.database.handle()).saveTariffs(message, packet.getParam());
            AppUtils.tariffs.setTariffsPacket(AppUtils.database.read());
        } else if ("ORDER".equals(command)) {
            showOrder(line);
        } else if ("MENU".equals(command)) {
            // A new list replaces the field, so code still iterating the previous list never sees
            // it change.
            ArrayList<MenuItem> items = new ArrayList<>();
            for (int n = 1; n <= packet.getLineCount(); n++) items.add(new MenuItem(packet.getLine(n)));
            menuItems = items;
        }
    }

    /** The order lists change on the main thread, which then tells the open screen's adapters. */
    private String onMainThread(final Packet packet, final ArrayList<Tariff> group, final boolean primary) throws Exception {
        // FutureTask carries the request string, or any exception from syncOrders, back to the
        // connection thread.
        FutureTask<String> change = new FutureTask<>(new Callable<String>() {
            public String call() {
                String request = syncOrders(packet, group, primary);
                MainActivity open = screen;
                if (open != null) {
                    // Both adapters are notified whichever list changed.
                    open.myOrdersAdapter.notifyDataSetChanged();
                    open.freeOrdersAdapter.notifyDataSetChanged();
                }
                return request;
            }
        });
        // On the main thread the task runs inline, because posting it and then blocking in get
        // would wait on a task queued behind itself.
        if (Looper.myLooper() == Looper.getMainLooper()) change.run();
        else new Handler(Looper.getMainLooper()).post(change);
        // Blocks until the main thread has run the change. A failure surfaces as an
        // ExecutionException, which onMessage logs.
        return change.get();
    }

    /**
     * Lines with an order id replace the order with that id, the idlist: line is checked against the
     * group; returns the request for the missing ids ("idlist:a1;...") or "".
     */
    private String syncOrders(Packet packet, ArrayList<Tariff> group, boolean primary) {
        // null separates a frame with no idlist line, which returns "" without syncing, from one
        // that has such a line. When several idlist lines appear, the last one wins.
        String idList = null;
        for (int n = 1; n <= packet.getLineCount(); n++) {
            String line = packet.getLine(n);
            if (line.startsWith("idlist:")) {
                idList = AppUtils.getParam(line, "idlist");
            } else if (!"".equals(AppUtils.getParam(line, "id"))) {
                Tariff order = new Tariff(line);
                // Removing by id first makes a resent order replace its old entry instead of
                // adding a duplicate.
                if (primary) orders.removePrimaryItem(order.getId());
                else orders.removeSecondaryItem(order.getId());
                // Locks the list object itself, so code locking the same list sees the add as one
                // step.
                synchronized (group) {
                    group.add(order);
                }
            }
        }
        if (idList == null) return "";
        return primary ? orders.syncPrimaryItems(idList) : orders.syncSecondaryItems(idList);
    }

    /** An order offer: OrderDialogService's card over other apps; the decision goes out as an R_ORDER_* command. */
    private void showOrder(String line) {
        // buttonmode is read as a double and truncated, and FontSize is 16 scaled pixels, so a
        // scaledDensity of 2.0 gives 32.
        Intent intent = new Intent(context, OrderDialogService.class).putExtra("message", line)
                .putExtra("buttonmode", (int) AppUtils.toDouble(AppUtils.getParam(line, "buttonmode")))
                .putExtra("FontSize", context.getResources().getDisplayMetrics().scaledDensity * 16);
        // The cab position extras are added only when the tracker has a location.
        Location location = locationTracker != null ? locationTracker.getBestLocation() : null;
        if (location != null) intent.putExtra("CabLatitude", location.getLatitude())
                .putExtra("CabLongitude", location.getLongitude()).putExtra("CabBearing", location.getBearing());
        context.startService(intent);
    }

    /** A message whose lines carry isREQUEST:<id> asks for the driver's phone number on the main screen. */
    private void showPhoneEntry(Packet packet) {
        String request = "";
        for (int n = 1; "".equals(request); n++) request = AppUtils.getParam(packet.getLine(n), "isREQUEST");
        context.startActivity(new Intent(context, MainActivity.class).putExtra("PhoneRequest", request)
                .putExtra("PhoneMessage", packet.getInfo()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private void showAlert(String text, String title) {
        int id = ++notificationCounter;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later a notification needs a channel; re-creating the channel with the
        // same values does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(MESSAGE_CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new NotificationCompat.Builder(context, MESSAGE_CHANNEL)
                .setSmallIcon(R.drawable.ico_five_gray).setContentTitle(title).setContentText(text)
                .setContentIntent(AppUtils.createPendingIntent(context, id, new Intent(context, MessageViewActivity.class)
                        .putExtra("Message", text).putExtra("Title", title), PendingIntent.FLAG_UPDATE_CURRENT)).build();
        manager.notify(id, notification);
        // ID_notification is the same extra that MyIndigoService's MessageShowNoteClear task reads
        // to cancel a notification.
        context.startActivity(new Intent(context, MessageViewAlertActivity.class).putExtra("Message", text)
                .putExtra("Title", title).putExtra("ID_notification", id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** A telemetry frame with the current position, speed, course and battery level. */
    public void sendTelematics(String reason) {
        Location location = locationTracker != null ? locationTracker.getBestLocation() : null;
        // Without a location nothing is sent.
        if (location == null) return;
        // The reason goes out as the param, and the values line is lat, lon, speed, course and
        // battery joined by "|".
        sendCommand("R_TELEMAT", reason, "lat:" + LocationTracker.formatLatitude(location)
                + "|lon:" + LocationTracker.formatLongitude(location)
                + "|speed:" + LocationTracker.formatSpeed(location)
                + "|course:" + LocationTracker.formatBearing(location)
                + "|battery:" + (settings != null ? settings.batteryLevel : 0));
    }
}
