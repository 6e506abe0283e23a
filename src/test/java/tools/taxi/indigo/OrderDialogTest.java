/*
 * Drives the order-offer popup end to end. A stub dispatch server sends ORDER packets to the
 * running MyIndigoService, and the test catches the OrderDialogService start that results. It then
 * runs that service under Robolectric and checks the card it adds to the window manager. Swipes on
 * the accept button act as driver decisions, and each decision is checked by waiting for the
 * matching R_ORDER_ frame at the dispatch server. A stub routing server, and in one case an HTTP
 * server that answers 503, feeds the distance and pickup-time estimate, and setUp must have seen
 * R_HALLO before any offer is sent.
 */
package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubs.DispatchServer;
import stubs.RoutingServer;

@RunWith(RobolectricTestRunner.class)
public class OrderDialogTest {
    /**
     * Offer used by most tests: payGroup 3 matches the Econom tariff saved in setUp, preCalc 25000
     * is shown as "не менее 250р.", hSec 30 is the countdown and the coordinates are the pickup
     * point the route tests measure to.
     */
    static final String ORDER = "id:77|buttonmode:1|hSec:30|adrFrom:Lenina 1|city:Kazan|payGroup:3|preCalc:25000|latitude:55.79|longitude:49.12";
    private DispatchServer server;
    private RoutingServer routing;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppUtils.globals.set(app);
        server = TestSupport.startDispatchServer(app);
        // Port 0 lets the stub take a free port, which route then writes into the settings.
        routing = new RoutingServer(0);
        routing.start();
        route("http://localhost:" + routing.port());
        // Saves the tariff list so that payGroup:3 in an offer resolves to the name Econom shown
        // on the card.
        new OrdersRepository(AppUtils.database.handle()).saveTariffs("Minimals\nid:1|group:3|name:Econom|LocatePay:null", "Minimals");
        // Starting MyIndigoService with task start connects it to the dispatch server; waiting for
        // R_HALLO makes sure that link is up before a test sends packets.
        Robolectric.buildService(MyIndigoService.class, new Intent(app, MyIndigoService.class).putExtra("task", "start")).create().startCommand(0, 1);
        assertNotNull(server.await("R_HALLO", 10000));
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServiceParts();
        server.stop();
        routing.stop();
    }

    private void route(String servers) {
        // commit writes synchronously, so the new server list is stored before
        // OsrmRouter.initServers runs.
        app.getSharedPreferences("settings", 0).edit().putString("routeServers", servers).commit();
        OsrmRouter.initServers();
    }


    /** The server offers the order; returns the start of OrderDialogService that PacketParser asked for. */
    private Intent offer(String line) throws Exception {
        // The ORDER header ending in OK is followed on the next line by the order fields.
        server.send("ORDER|1|#5|OK\n" + line);
        final Intent[] found = new Intent[1];
        TestSupport.await(() -> {
            // Drains every started service and keeps the last one aimed at OrderDialogService;
            // starts of other services are skipped.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                if (i.getComponent().getClassName().equals(OrderDialogService.class.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private OrderDialogService show(Intent intent) {
        // Goes through create and startCommand as Android would, then idles the main looper so
        // that work posted during the start has run before the test inspects the card.
        OrderDialogService service = Robolectric.buildService(OrderDialogService.class, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static List<View> windows(OrderDialogService service) {
        // Lists the views the service added through its own windowManager, which is how the tests
        // see whether the card is on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static void swipe(View button, boolean toLeft) {
        // Touch positions for the swipe: for a 100 px wide button far is 92, so a left swipe goes
        // from 92 to 0 and a right swipe from 0 to 92.
        float far = button.getWidth() * 0.9f + 2, from = toLeft ? far : 0, to = toLeft ? 0 : far;
        long t = SystemClock.uptimeMillis();
        // A down and a first move at the start point, then a move and an up at the end point; each
        // row holds the action and the x position, while y stays at 5.
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, from},
                {MotionEvent.ACTION_MOVE, to}, {MotionEvent.ACTION_UP, to}})
            button.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], e[1], 5, 0));
        // Idling lets the decision triggered by the swipe run before the caller waits for the
        // server frame.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (the decision broadcasts) until the server got a frame starting with the prefix. */
    private String sent(String prefix) throws Exception {
        // A zero wait only checks frames already received, so TestSupport.await repeats it; the
        // second call then returns the matched frame.
        TestSupport.await(() -> server.await(prefix, 0) != null);
        return server.await(prefix, 0);
    }

    @Test
    public void offerShowsCardOverAppsAndSwipeAcceptReachesServer() throws Exception {
        Intent intent = offer(ORDER);
        // The raw order line and its buttonmode are passed on to the dialog service unchanged.
        assertEquals(ORDER, intent.getStringExtra("message"));
        assertEquals(1, intent.getIntExtra("buttonmode", 0));
        OrderDialogService service = show(intent);
        View card = service.currentDialog.dialogView;
        assertTrue(windows(service).contains(card));
        assertTrue(text(card, R.id.txt_card_order_from).contains("Kazan Lenina 1"));
        // preCalc 25000 appears as 250 roubles.
        assertEquals("не менее 250р.", text(card, R.id.txt_costAboutDescript));
        assertTrue(text(card, R.id.txt_card_order_about).contains("Тариф: Econom"));
        // Three seconds of simulated time tick the countdown below the 30 from hSec.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(service.currentDialog.timeoutSeconds < 30);
        // The accept button shows one less than timeoutSeconds between line breaks; for example,
        // "\n26\n" when timeoutSeconds is 27.
        assertTrue(text(card, R.id.pb_accept).contains("\n" + (service.currentDialog.timeoutSeconds - 1) + "\n"));
        // A left swipe accepts order 77; the frame carries the device id, and afterwards the card
        // window is gone and currentDialog is cleared.
        swipe(card.findViewById(R.id.pb_accept), true);
        sent("R_ORDER_ACCEPT|" + AppUtils.getDeviceId() + "|77|");
        assertTrue(windows(service).isEmpty());
        assertNull(service.currentDialog);
    }

    @Test
    public void acceptWithTimePanelSendsChosenPickupTime() throws Exception {
        // With a timePanel, the accept swipe first sends R_ORDER_SHOWTIME and opens the list of
        // pickup times; the accept frame follows only after a time is chosen.
        OrderDialogService service = show(offer(ORDER + "|timePanel:5-10-15"));
        swipe(service.currentDialog.dialogView.findViewById(R.id.pb_accept), true);
        sent("R_ORDER_SHOWTIME|" + AppUtils.getDeviceId() + "|77|");
        ListView times = service.currentDialog.dialogView.findViewById(R.id.list_times);
        // The three timePanel values yield two rows in the time list; row 1 is labelled 15
        // minutes.
        assertEquals(2, times.getAdapter().getCount());
        View slot = times.getAdapter().getView(1, null, times);
        assertEquals("15\n мин ", text(slot, R.id.but_left_item));
        // The right button of that row accepts, and the accept frame carries time:960.
        slot.findViewById(R.id.but_right_item).performClick();
        assertTrue(sent("R_ORDER_ACCEPT").contains("time:960|"));
        assertTrue(windows(service).isEmpty());
    }

    @Test
    public void preferredTimeBecomesTheOnlySlotInMinutes() throws Exception {
        // A preferred time 40 minutes ahead, written without seconds in the dd.MM.yyyy HH:mm form.
        String at = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(System.currentTimeMillis() + 40 * 60000));
        // Built directly, without the dispatch server, so the decision is read from the broadcast
        // rather than from a frame.
        OrderDialogService service = show(new Intent().putExtra("message", "id:8|timePanel:5|timeL:" + at).putExtra("buttonmode", 1));
        swipe(service.currentDialog.dialogView.findViewById(R.id.pb_accept), true);
        ListView times = service.currentDialog.dialogView.findViewById(R.id.list_times);
        // timeL replaces the timePanel values, leaving one slot.
        assertEquals(1, times.getAdapter().getCount());
        times.getAdapter().getView(0, null, times).findViewById(R.id.but_left_item).performClick();
        // The last broadcast is the decision: task_orderdialog 500 with AccertTime in seconds. The
        // 38 to 40 minute window covers the seconds lost by the format and the time the test
        // takes.
        Intent accept = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(500, accept.getIntExtra("task_orderdialog", 0));
        long seconds = accept.getLongExtra("AccertTime", 0);
        assertTrue(String.valueOf(seconds), seconds >= 38 * 60 && seconds <= 40 * 60);
    }

    @Test
    public void declineCloseAndCountdownEndReachServerAndNextOfferWaits() throws Exception {
        OrderDialogService service = show(offer(ORDER));
        // A second offer, 78 with a three-second countdown, arrives while 77 is shown; it waits
        // and adds no window.
        service.onStartCommand(offer(ORDER.replace("id:77", "id:78").replace("hSec:30", "hSec:3")), 0, 2);
        assertEquals("77", service.currentDialog.orderId);
        assertEquals(1, windows(service).size());
        // A right swipe declines 77, and the queued 78 then takes over the same single window.
        swipe(service.currentDialog.dialogView.findViewById(R.id.pb_accept), false);
        sent("R_ORDER_DECLINE|" + AppUtils.getDeviceId() + "|77|");
        assertEquals("78", service.currentDialog.orderId);
        assertEquals(1, windows(service).size());
        // Four seconds use up 78's three-second countdown, which sends R_ORDER_TIMEOUT and removes
        // the card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        sent("R_ORDER_TIMEOUT|" + AppUtils.getDeviceId() + "|78|");
        assertTrue(windows(service).isEmpty());
        // In buttonmode 2 the same right swipe sends R_ORDER_CLOSE instead of a decline.
        service = show(offer("id:79|buttonmode:2|adrFrom:Lenina 2"));
        swipe(service.currentDialog.dialogView.findViewById(R.id.pb_accept), false);
        sent("R_ORDER_CLOSE|" + AppUtils.getDeviceId() + "|79|");
    }

    @Test
    public void routeFromRoutingServerFillsDistanceAndTime() throws Exception {
        // The cab position comes in the intent, so the dialog asks the routing server for the way
        // to the pickup at 55.79, 49.12.
        OrderDialogService service = show(new Intent().putExtra("message", ORDER).putExtra("buttonmode", 1)
                .putExtra("CabLatitude", 55.78).putExtra("CabLongitude", 49.10));
        TestSupport.await(() -> service.currentDialog.distanceToOrder > 0);
        // The stub's route is two legs: east along latitude 55.78 to longitude 49.12, then north
        // to 55.79.
        double metres = RoutingServer.distance(55.78, 49.10, 55.78, 49.12) + RoutingServer.distance(55.78, 49.12, 55.79, 49.12);
        assertEquals(metres, service.currentDialog.distanceToOrder, 5);
        // The pickup estimate is the travel time at RoutingServer.SPEED plus 40, within 2.
        assertEquals(Math.round(metres / RoutingServer.SPEED) + 40, service.currentDialog.accertTime, 2);
        // One offer makes exactly one routing request.
        assertEquals(1, routing.requests.get());
        // The measured distance is also reported to the server in an R_ORDER_ROUTE frame.
        String info = sent("R_ORDER_ROUTE|" + AppUtils.getDeviceId() + "|77|");
        assertTrue(info, info.contains("distance:" + service.currentDialog.distanceToOrder));
    }

    @Test
    public void routeWithoutServerIsStraightLineEstimate() throws Exception {
        // A server that answers every request with 503 and no body, so routing fails and the
        // dialog has to fall back.
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        down.createContext("/", exchange -> { exchange.sendResponseHeaders(503, -1); exchange.close(); });
        down.start();
        try {
            route("http://localhost:" + down.getAddress().getPort());
            OrderDialogService service = show(new Intent().putExtra("message", ORDER).putExtra("buttonmode", 1)
                    .putExtra("CabLatitude", 55.78).putExtra("CabLongitude", 49.10));
            TestSupport.await(() -> service.currentDialog.distanceToOrder > 0);
            // The fallback distance is the haversine straight line from cab to pickup, and the
            // estimate is that distance divided by 11 plus 50, each checked within 2.
            double line = OsrmRouter.haversineDistance(55.78f, 49.10f, 55.79f, 49.12f);
            assertEquals(Math.round(line), service.currentDialog.distanceToOrder, 2);
            assertEquals(Math.round(line / 11 + 50), service.currentDialog.accertTime, 2);
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            down.stop(0);
        }
    }

    @Test
    public void offerTextIsSpoken() throws Exception {
        show(offer(ORDER));
        // The dialog must have created a TextToSpeech; calling its init listener with SUCCESS lets
        // it speak, and the spoken text must include the pickup address.
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(speech);
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(speech).getLastSpokenText().contains("Kazan Lenina 1"));
    }

    @Test
    public void decisionInTheLastSecondOrModeFourTimeoutLeavesTheNextOrderOnScreen() throws Exception {
        // Order 81 has a one-second countdown and is shown; 82, in buttonmode 4 with three
        // seconds, waits behind it.
        OrderDialogService service = show(new Intent().putExtra("message", "id:81|hSec:1").putExtra("buttonmode", 1));
        service.onStartCommand(new Intent().putExtra("message", "id:82|hSec:3").putExtra("buttonmode", 4), 0, 2);
        // Accepting in 81's last second must not let its expiring countdown also close 82, which
        // is on screen 1.5 seconds later.
        swipe(service.currentDialog.dialogView.findViewById(R.id.pb_accept), true);
        sent("R_ORDER_ACCEPT|" + AppUtils.getDeviceId() + "|81|");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("82", service.currentDialog.orderId);
        // Order 83 queues behind 82.
        service.onStartCommand(new Intent().putExtra("message", "id:83").putExtra("buttonmode", 1), 0, 3);
        // When 82's countdown ends in buttonmode 4, an accept for 82 is sent rather than a
        // timeout, and 83 moves up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        sent("R_ORDER_ACCEPT|" + AppUtils.getDeviceId() + "|82|");
        assertEquals("83", service.currentDialog.orderId);
        assertEquals(1, windows(service).size());
        // After the dialogs have changed, exactly one sensor listener is registered.
        assertEquals(1, shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().size());
        // A restart with a null intent leaves the current order in place.
        service.onStartCommand(null, 0, 4);
        assertEquals("83", service.currentDialog.orderId);
    }
}
