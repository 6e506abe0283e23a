/*
 * Checks how order lists reach the screen and how routes are opened. The first test runs
 * MainActivity with a live MyIndigoService against the stub dispatch server. Id lists with
 * checksums go out, the service answers with the ids it lacks, and full orders then fill the own
 * and free order lists. The other tests call IdListQueue, Tariff and MapNavigator directly, with
 * here as the cab position.
 */
package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class OrderListTest {
    private DispatchServer server;
    private Application app;
    /**
     * Cab position for the route tests, filled in by setUp.
     */
    private final Location here = new Location("gps");

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppUtils.globals.set(app);
        server = TestSupport.startDispatchServer(app);
        // payGroup:3 in the orders resolves to this Econom tariff.
        new OrdersRepository(AppUtils.database.handle()).saveTariffs("Minimals\nid:1|group:3|name:Econom|LocatePay:null", "Minimals");
        here.setLatitude(55.78);
        here.setLongitude(49.10);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServiceParts();
        server.stop();
    }

    private String sent(String prefix, int n) throws Exception {
        TestSupport.await(() -> server.count(prefix) >= n);
        // Returns the nth frame with the prefix, in arrival order.
        return server.received.stream().filter(f -> f.startsWith(prefix)).skip(n - 1).findFirst().get();
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void ordersFromServerShowAsRowsOnTheOpenScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting up the activity starts MyIndigoService; running it from that intent connects it
        // to the stub server.
        Robolectric.buildService(MyIndigoService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        assertNotNull(server.await("R_HALLO", 10000));
        // An id list naming a1 with checksum c1; the reply asks for the unknown a1.
        server.send("YOUR_ORDERS|1|#11|OK\nidlist:a1-c1");
        assertTrue(sent("A_YOUR_ORDERS", 1).contains("idlist:a1;"));
        // The full order, sent with the same list, is answered with OK.
        server.send("YOUR_ORDERS|1|#12|OK\nid:a1|chks:c1|city:Kazan|adrFrom:Lenina 1|payGroup:3|preCalc:25000"
                + "|costadd:5000|tariffPower:1.5|colored:red|ratingBar:5|ratingFillBar:3\nidlist:a1-c1");
        assertTrue(sent("A_YOUR_ORDERS", 2).contains("|OK"));
        server.send("REFRESH_FP|1|#13|OK\nidlist:f1-k1");
        assertTrue(sent("R_REFRESH_FP", 1).contains("idlist:f1;"));
        server.send("REFRESH_FP|1|#14|OK\nid:f1|chks:k1|adrFrom:Mira 5|softCost:9950\nidlist:f1-k1");
        sent("A_REFRESH_FP", 2);

        // The list is laid out before its child rows are counted.
        ListView list = MenuTest.layout(activity.findViewById(R.id.myOrdersList));
        assertEquals(1, list.getChildCount());
        View mine = list.getChildAt(0);
        // The row text ends with the Econom tariff, then the city and address.
        assertTrue(text(mine, R.id.list_item_order_).endsWith("тариф: Econom\r\nKazan Lenina 1"));
        assertEquals("не менее 250р.", text(mine, R.id.list_costAboutDescript));
        // costadd 5000 shows as +50р., and tariffPower 1.5 as the multiplier х1.5.
        assertEquals(" +50р. \t  х1.5", text(mine, R.id.list_item_order_tariff));
        // colored:red gives the row the background #EF5350.
        assertEquals(Color.parseColor("#EF5350"), ((ColorDrawable) mine.getBackground()).getColor());
        ListView freeList = MenuTest.layout(activity.findViewById(R.id.freeOrdersList));
        assertEquals(1, freeList.getChildCount());
        View free = freeList.getChildAt(0);
        // softCost 9950 shows as about 99 roubles with the half rouble dropped; a free order shows
        // no tariff line.
        assertEquals("около 99р.", text(free, R.id.list_costAboutDescript));
        assertEquals(View.GONE, free.findViewById(R.id.list_item_order_tariff).getVisibility());

        // a changed checksum drops the order and its row, and asks for the order again
        server.send("YOUR_ORDERS|1|#15|OK\nidlist:a1-c2");
        assertTrue(sent("A_YOUR_ORDERS", 3).contains("idlist:a1;"));
        assertEquals(0, MenuTest.layout(list).getChildCount());
    }

    @Test
    public void changedChecksumDropsOutdatedOrderAndAsksForIt() {
        IdListQueue queue = new IdListQueue();
        queue.primaryItems.add(new Tariff("id:a1|chks:c1"));
        queue.primaryItems.add(new Tariff("id:a2|chks:c2"));
        // a1 matches its checksum and stays. a2's checksum changed, so it is dropped and asked for
        // again, and a3 is new, so it is asked for.
        assertEquals("idlist:a2;a3;", queue.syncPrimaryItems("a1-c1;a2-x2;a3-c3"));
        assertEquals(1, queue.primaryItems.size());
        assertEquals("a1", queue.primaryItems.get(0).getId());
        // A list with no ids drops every item and asks for nothing.
        assertEquals("", queue.syncPrimaryItems(";"));
        assertTrue(queue.primaryItems.isEmpty());
    }

    @Test
    public void costTextsAddMinimalAndHideSmallMultiplier() {
        // costadd 5000 plus costaddminimal 2099 is 7099, shown as +70р. A multiplier of 1.0005
        // gives no tariff text, and softCost 12000 is shown instead of preCalc.
        Tariff order = new Tariff("id:1|costadd:5000|costaddminimal:2099|tariffPower:1.0005|preCalc:99|softCost:12000");
        assertEquals(" +70р.", order.getCostAddText());
        assertEquals("", order.getTariffText());
        assertEquals("около 120р.", order.getCostText());
    }

    @Test
    public void routeGoesToInstalledMapApp() {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(app.getPackageManager()).installPackage(maps);
        // Coordinates are passed as longitude then latitude strings, giving q=55.79,49.12 in the
        // navigation link.
        Intent route = new MapNavigator(app).buildRoute(MapNavigator.MapApp.GOOGLE, here, "49.12", "55.79", true).getRouteIntent();
        assertEquals("com.google.android.apps.maps", route.getPackage());
        assertEquals("google.navigation:q=55.79,49.12", route.getDataString());
    }

    @Test
    public void missingAppOpensStorePageAndOsmOpensInAppMap() {
        MapNavigator navigator = new MapNavigator(app);
        // Waze is not installed, so no route intent is built, and openStoreIfMissing opens its
        // store page instead.
        assertNull(navigator.buildRoute(MapNavigator.MapApp.WAZE, here, "49.12", "55.79", true).getRouteIntent());
        navigator.openStoreIfMissing(MapNavigator.MapApp.WAZE);
        assertEquals("market://details?id=com.waze", shadowOf(app).getNextStartedActivity().getDataString());

        // OSM needs no installed app: the intent opens the in-app osmMap screen.
        Intent osm = navigator.buildRoute(MapNavigator.MapApp.OSM, here, "49.12", "55.79", true).getRouteIntent();
        assertEquals(osmMap.class.getName(), osm.getComponent().getClassName());
        osmMap screen = Robolectric.buildActivity(osmMap.class, osm).setup().get();
        MapView map = (MapView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The map holds two markers: the first at the cab (latitude 55.78) and the second at the
        // destination (longitude 49.12).
        assertEquals(2, map.getOverlays().size());
        assertEquals(55.78, ((Marker) map.getOverlays().get(0)).getPosition().getLatitude(), 1e-9);
        assertEquals(49.12, ((Marker) map.getOverlays().get(1)).getPosition().getLongitude(), 1e-9);
    }
}
