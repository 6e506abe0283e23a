package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class MeterTest {
    /**
     * Shared start and from dates for rows whose dates do not matter to the tests.
     */
    private static final String T = "|startDate:2024-01-01 00:00:00|timeFrom:2024-01-01 00:00:00";
    /**
     * One frame for each table: Minimals, Run, Wait, FirstWait, Locate, Rounds and Add. Minimum
     * row 2 is dated earliest and is tied to location 7.
     */
    private static final String[] FRAMES = {
            "TARIFFS|Minimals|#T1|1\nid:1" + T + "|name:Город|group:1|distance:2|price:10000|LocatePay:null"
                    + "\nid:2|startDate:2023-06-01 00:00:00|timeFrom:2024-01-01 00:00:00|name:Аэропорт|group:1|distance:0|price:50000|LocatePay:7"
                    + "\nid:3" + T + "|name:Комфорт|group:2|distance:2|price:20000|LocatePay:null",
            "TARIFFS|Run|#T2|2\nid:11" + T + "|name:Город|group:1|distance:0|LocatePay:null|price:2000|priceMotion:0",
            "TARIFFS|Wait|#T3|3\nid:21" + T + "|name:Простой|group:1|distance:0|LocatePay:null|protectSec:120"
                    + "|SpeedOn:5|SpeedOff:10|CountRun:1|calcSec:60|acum:0|price:600",
            "TARIFFS|FirstWait|#T4|4\nid:31" + T + "|name:Подача|group:1|protectSec:300|price:500",
            "TARIFFS|Locate|#T5|5\nid:41" + T + "|name:Аэропорт|group:1|LocatePay:7|LocatePay2:null|typeCalc:1|price:30000"
                    + "\nid:42" + T + "|name:Порт|group:1|LocatePay:8|LocatePay2:null|typeCalc:12|price:20000",
            "TARIFFS|Rounds|#T6|6\nid:51" + T + "|name:До 10|group:1|LocatePay:null|metod:>|value:1000|final:0",
            "TARIFFS|Add|#T7|7\nid:61" + T + "|name:Багаж|group:1|metod:%|LocatePay:null|value:10"
                    + "\nid:62" + T + "|name:Животные|group:1|metod:%|LocatePay:null|value:50"};
    /**
     * The arc of one 0.005-degree latitude step at this radius is about 556.1. Positions stepped
     * by 0.005 degrees along one meridian each cover one SEGMENT.
     */
    private static final double SEGMENT = 6.372797560856E06 * Math.toRadians(0.005);
    private Application app;
    /**
     * This is the same static instance the app uses, so state carries over between tests unless
     * tearDown resets it.
     */
    private final Odometer meter = AppUtils.tariffs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppUtils.globals.set(app);
        AppUtils.database.attach(app);
    }

    @After
    public void tearDown() {
        meter.resetAll();
        TestSupport.stopServiceParts();
    }


    private static long rows(String table) {
        return DatabaseUtils.queryNumEntries(AppUtils.database.handle(), table);
    }

    private static String stored(String column, String orderId) {
        // Reads one column of the orders row with the given Info_id, or returns null when no such
        // row exists.
        try (Cursor c = AppUtils.database.handle().query("orders", new String[]{column}, "Info_id = ?", new String[]{orderId}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void storeTariffs() {
        for (String frame : FRAMES) MyIndigoService.parser(app).onMessage(frame + "\n\n");
    }

    /** Принятие заказа так, как его шлёт OrderDialogService, в службу, которая слушает это решение. */
    private void accept(String orderLine) {
        // Creating the service sets up its listener; the broadcast is delivered when the main
        // looper idles below.
        Robolectric.buildService(MyIndigoService.class).create();
        app.sendBroadcast(new Intent("taxi.tools.broadcastserviseOrderDialog").putExtra("task_orderdialog", 500)
                .putExtra("orderID", AppUtils.getParam(orderLine, "id")).putExtra("AccertTime", 300L)
                .putExtra("DistanceToOrder", 900L).putExtra("OrderDescriptionString", orderLine));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix as LocationTracker hands it on: extras signalQuality, HDOP, PDOP and satellite counts. */
    private static Location fix(double latitude, float speed) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(37.6);
        location.setSpeed(speed);
        location.setBearing(0);
        location.setAccuracy(9.6f);
        location.setTime(System.currentTimeMillis());
        Bundle extras = new Bundle();
        extras.putInt("signalQuality", 1);
        extras.putFloat("HDOP", 1f);
        extras.putFloat("PDOP", 9.6f);
        extras.putInt("satellitesCount", 8);
        extras.putInt("SatAllCount", 12);
        location.setExtras(extras);
        return location;
    }

    @Test
    public void tariffFramesFromTheServerLandInTheSevenTables() throws Exception {
        DispatchServer server = TestSupport.startDispatchServer(app);
        ServiceController<MyIndigoService> service = null;
        try {
            service = Robolectric.buildService(MyIndigoService.class, new Intent(app, MyIndigoService.class).putExtra("task", "start"))
                    .create().startCommand(0, 1);
            TestSupport.await(() -> MyIndigoService.connection != null && MyIndigoService.connection.connected);
            // The value read before any tariff arrives, kept to show that stored tariffs change
            // the hash.
            String empty = AppUtils.database.read();
            for (String frame : FRAMES) server.send(frame);
            // The last frame fills tarifs_add, so two rows there signal that the other frames have
            // landed.
            TestSupport.await(() -> rows("tarifs_add") == 2);
            String[] tables = {"tarifs_min", "tarifs_runs", "tarifs_wait", "tarifs_freewait", "tarifs_locate", "tarifs_rounds", "tarifs_add"};
            // Row counts follow the frames: three minimums, two locations, two add-ons, and one
            // row in each other table.
            long[] counts = {3, 1, 1, 1, 2, 1, 2};
            for (int i = 0; i < tables.length; i++) assertEquals(tables[i], counts[i], rows(tables[i]));
            OrdersRepository repository = new OrdersRepository(AppUtils.database.handle());
            // The earliest start date comes from minimum row 2, the only row dated 2023.
            assertEquals("2023-06-01 00:00:00", repository.getFirstStartDate());
            TestSupport.await(() -> repository.getTariffHash().equals(meter.Life.session));
            String full = repository.getTariffHash();
            assertNotEquals(empty, full);

            // A later Minimals frame replaces that table: one row remains, its date becomes the
            // earliest, and the hash changes.
            server.send("TARIFFS|Minimals|#T8|8\nid:9|startDate:2025-03-01 00:00:00|name:Новый|group:1|price:9000|LocatePay:null");
            TestSupport.await(() -> "2025-03-01 00:00:00".equals(repository.getFirstStartDate()));
            assertEquals(1, rows("tarifs_min"));
            assertNotEquals(full, repository.getTariffHash());
        } finally {
            if (service != null) service.destroy();
            server.stop();
        }
    }

    @Test
    public void acceptedOrderIsPricedFromTrackerFixesAndPauseStopsIt() throws Exception {
        storeTariffs();
        LocationTracker tracker = Robolectric.buildActivity(MainActivity.class).setup().get().locationTracker;
        accept("id:901|payGroup:1|adrFrom:Ленина 1|chks:1");
        assertEquals(OrderState.INRUN, meter.getState());
        assertEquals("INRUN", stored("OrderLife_state", "901"));
        // The group 1 minimum of 10000 shows as 100.0.
        assertEquals(100.0, meter.computePrice(true), 0);

        // Eleven positions 0.005 degrees apart give ten segments, about 5561.3.
        for (int i = 0; i <= 10; i++) tracker.notifyObservers(fix(55.75 + 0.005 * i, 10));
        double distance = 10 * SEGMENT;
        assertEquals(distance, meter.getDistance(), 0.01);
        // The first 2000 of distance are covered by the minimum, and the rest costs 2 per unit.
        // For example, (5561.3 - 2000) * 2 ≈ 7122.6, so the sum is ≈ 17122.6, which is expected to
        // show as 180.0.
        assertEquals((distance - 2000) * 2, meter.anyCost.runCost, 0.01);
        assertEquals(10000 + (distance - 2000) * 2, meter.Life.getSumm(), 0.01);
        assertEquals(180.0, meter.computePrice(true), 0);

        // While paused, the state is stored as PAUSED and even distant positions add nothing.
        meter.pauseTrip();
        assertEquals("PAUSED", stored("OrderLife_state", "901"));
        for (int i = 1; i <= 3; i++) tracker.notifyObservers(fix(55.9 + 0.005 * i, 10));
        assertEquals(distance, meter.getDistance(), 0.01);

        // The restart reuses the order's location id. The jump to 56.0 is not counted, so the two
        // positions add one SEGMENT.
        meter.startOdometer(meter.Life.locateId);
        tracker.notifyObservers(fix(56.0, 10));
        tracker.notifyObservers(fix(56.005, 10));
        assertEquals(distance + SEGMENT, meter.getDistance(), 0.01);
        assertEquals(10000 + (distance + SEGMENT - 2000) * 2, meter.Life.getSumm(), 0.01);
    }

    @Test
    public void waitingIsChargedWhileStandingAfterProtectionAndNotWhilePaused() throws Exception {
        storeTariffs();
        accept("id:902|payGroup:1");
        // One standing position (speed 0) starts wait timing, and the test polls until the Wait
        // tariff reports remaining seconds.
        meter.onLocation(fix(55.75, 0));
        TestSupport.await(() -> meter.Wait.getRemainingSec() > 0);
        // After 179.5 seconds of clock, the test expects exactly one Wait charge of 600, giving a
        // sum of 10000 + 600.
        ShadowSystemClock.advanceBy(Duration.ofMillis(179500));
        TestSupport.await(() -> meter.anyCost.waitCost >= 600);
        assertEquals(600, meter.anyCost.waitCost, 1e-9);
        assertEquals(10600, meter.Life.getSumm(), 1e-9);

        meter.pauseTrip();
        ShadowSystemClock.advanceBy(Duration.ofMillis(60000));
        // The real sleep gives timers a chance to run. The paused meter must add nothing, and
        // 10600 shows as 110.0.
        Thread.sleep(700);
        assertEquals(10600, meter.Life.getSumm(), 1e-9);
        assertEquals(110.0, meter.computePrice(true), 0);
    }

    @Test
    public void fareTakesTariffPowerMarkupsSwitchedOnByIdRoundingAndZoneSurcharges() {
        storeTariffs();
        // tariffPower scales the minimum: 10000 * 1.5 = 15000.
        accept("id:903|payGroup:1|tariffPower:1.5");
        assertEquals(15000, meter.Life.getSumm(), 0);
        // Add row 61 is switched on by id, which adds its 10 percent markup.
        meter.loadTariffs("61");
        assertEquals("61", meter.buildIdList());
        meter.changeLocate("8", true);
        // Three positions 0.02 degrees apart cover 8 SEGMENTs. Beyond 2000 the rate is 3 per unit
        // (2 * 1.5), then multiplied by 1.1 for the markup.
        meter.onLocation(fix(55.75, 10));
        meter.onLocation(fix(55.77, 10));
        meter.onLocation(fix(55.79, 10));
        double summ = 15000 + (8 * SEGMENT - 2000) / 1000 * 3000 * 1.1;
        assertEquals(summ, meter.Life.getSumm(), 0.01);
        // exCostLocate is the gap between the powered price of location 8's row 42 (20000 * 1.5 =
        // 30000) and the sum.
        assertEquals(30000 - summ, meter.anyCost.exCostLocate, 0.01);
        assertEquals(300.0, meter.computePrice(true), 0);

        meter.changeLocate("7", false);
        // Location 7 picks row 41: 30000 * 1.5 = 45000 as a final surcharge, which adds 450 to the
        // 300 shown. Location 5 has no row, so the surcharge drops back to 0.
        assertEquals(45000, meter.anyCost.finalLocate, 0);
        assertEquals(750.0, meter.computePrice(true), 0);
        meter.changeLocate("5", false);
        assertEquals(0, meter.anyCost.finalLocate, 0);
        assertEquals(300.0, meter.computePrice(true), 0);
    }

    @Test
    public void tariffNameComesFromThePayGroupAndLocation() {
        storeTariffs();
        // The group 1 order starting in location 7 takes its title from minimum row 2.
        MyIndigoService.parser(app).onMessage("YOUR_ORDERS|srv|#Y1|9\nid:77|chks:1|payGroup:1|firstlocationpayid:7\n\n");
        assertEquals("Аэропорт", MyIndigoService.parser(app).orders.primaryItems.get(0).getPayGroupTitle());
        // Group 2 with no location takes its name from row 3.
        assertEquals("Комфорт", meter.getTariffName("2", "null"));
    }

    @Test
    public void waitRequestedByASlowFixBeforeARestartIsStillCharged() throws Exception {
        storeTariffs();
        accept("id:904|payGroup:1");
        // The standing position arrives while the meter is paused, then the meter restarts; that
        // wait must still be charged.
        meter.pauseTrip();
        meter.onLocation(fix(55.75, 0));
        meter.startOdometer(meter.Life.locateId);
        TestSupport.await(() -> meter.Wait.getRemainingSec() > 0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(179500));
        TestSupport.await(() -> meter.anyCost.waitCost >= 600);
        assertEquals(10600, meter.Life.getSumm(), 1e-9);
    }

    @Test
    public void orderWithUnreadableTimeNoFreeWaitOrNoMinimumIsStillPriced() {
        storeTariffs();
        MyIndigoService.parser(app).onMessage("TARIFFS|FirstWait|#T9|9\nid:32" + T + "|name:Подача|group:2|protectSec:300|price:500\n\n");
        // timeL holds text that is not a time, yet acceptance still reaches INRUN with 300 feed
        // seconds.
        accept("id:905|payGroup:1|timeL:завтра утром");
        assertEquals(OrderState.INRUN, meter.getState());
        assertEquals(300, meter.Info.feedSeconds);
        meter.changeLocate("7", false);
        // Without tariffPower, location 7 gives row 41's plain 30000.
        assertEquals(30000, meter.anyCost.finalLocate, 0);
        // Pay group 5 has no tariff rows, so preCalc 25000 gives a price of 250.0.
        accept("id:906|payGroup:5|preCalc:25000");
        assertEquals(250.0, meter.computePrice(true), 0);
    }

    @Test
    public void fixedPayHoldsSummAtItsPoweredValueThenTheFareIsAddedOnce() {
        storeTariffs();
        // payFiding 12000 powered by 1.5 holds the sum at 18000.
        accept("id:907|payGroup:1|tariffPower:1.5|payFiding:12000|prePay:1000");
        meter.onLocation(fix(55.75, 10));
        meter.onLocation(fix(55.77, 10));
        // The first 4 SEGMENTs stay inside the held sum.
        assertEquals(18000, meter.Life.getSumm(), 0.01);
        meter.onLocation(fix(55.79, 10));
        // The next 4 SEGMENTs are added at 3 per unit (2 * 1.5), with no markup.
        assertEquals(18000 + 4 * SEGMENT * 3, meter.Life.getSumm(), 0.01);
    }
}
