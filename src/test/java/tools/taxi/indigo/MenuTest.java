package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import stubs.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private HttpStandIn server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startHttpStandIn(RuntimeEnvironment.getApplication(), null, null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }


    private ListView openMenu(String... lines) {
        // Each line after the header is one menu item made of bar-separated key:value fields.
        activity.packetParser.onMessage("MENU|" + AppUtils.getDeviceId() + "|#9|1\n" + String.join("\n", lines));
        activity.findViewById(R.id.menuButton).performClick();
        // Idling the main looper runs the work left pending by the click, so the dialog exists
        // before getLatestAlertDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        return layout(list);
    }

    /**
     * A ListView creates no child rows until it is measured and laid out. A 480 by 800 pass leaves
     * room for every row, and later polls call this again so rows changed after an icon arrives
     * are laid out before being read.
     */
    static ListView layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static boolean shows(ImageView image, int drawable) {
        // Each load produces a different drawable instance, so the resource is matched by its
        // constant state. A null drawable never matches.
        return image.getDrawable() != null && image.getDrawable().getConstantState()
                .equals(image.getContext().getDrawable(drawable).getConstantState());
    }

    @Test
    public void serverMenuShowsItemsWithIcons() throws Exception {
        // Item 1 has a description containing <br> and a served icon. Item 2 has an empty
        // description and an empty icon URL. Item 3 has a phone number and no submenu.
        final ListView list = openMenu("id:1|StatusName:Заказы|ViewRem:свободные<br>и мои|hasMenu:1|ic_URLname:" + server.url("/icons/menu.png"),
                "id:2|StatusName:Баланс|ViewRem:|hasMenu:1|ic_URLname:",
                "id:3|StatusName:Диспетчер|PhoneCall:+79001234567|hasMenu:0");
        assertEquals(3, list.getChildCount());
        View first = list.getChildAt(0), second = list.getChildAt(1);
        // Titles get a trailing CRLF, and each <br> in a description becomes CRLF.
        assertEquals("Заказы\r\n", ((TextView) first.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("свободные\r\nи мои", ((TextView) first.findViewById(R.id.tvDescript)).getText().toString());
        // The title size is 16 scaled pixels, that is 16 times the scaled density.
        assertEquals(activity.getResources().getDisplayMetrics().scaledDensity * 16,
                ((TextView) first.findViewById(R.id.tvTitle)).getTextSize(), 0.01);
        // There are two waits: first the bitmap lands in the cache, then a fresh layout shows it
        // as a BitmapDrawable in the first row.
        TestSupport.await(() -> AsyncImageLoader.bitmapCache.containsKey(server.url("/icons/menu.png").toLowerCase()));
        TestSupport.await(() -> ((ImageView) layout(list).getChildAt(0).findViewById(R.id.ivImage)).getDrawable() instanceof BitmapDrawable);
        ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.ivImage);
        assertEquals(HttpStandIn.ICON_SIZE, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ivImageRight).getVisibility());
        // Row 1 is expected to have a dark grey background and row 2 a black one.
        assertEquals(Color.DKGRAY, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());

        assertEquals(View.GONE, second.findViewById(R.id.tvDescript).getVisibility());
        // With an empty icon URL and hasMenu:1, the row shows ic_menu_next. With hasMenu:0, both
        // icons are hidden.
        assertTrue(shows((ImageView) list.getChildAt(1).findViewById(R.id.ivImage), R.drawable.ic_menu_next));
        assertEquals(Color.BLACK, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.ivImage).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.ivImageRight).getVisibility());
        // There is exactly one icon fetch: the empty URL and the phone row request nothing.
        assertEquals(1, server.iconRequests.get());
    }

    @Test
    public void missingIconKeepsPlaceholderAndIsNotAskedAgainSoon() throws Exception {
        final String url = server.url("/icons/none.png");
        final ListView list = openMenu("id:7|StatusName:Смена|ic_URLname:" + url);
        ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.ivImage);
        // Before the fetch ends, the row shows the pentogonal0 placeholder.
        assertTrue(shows(icon, R.drawable.pentogonal0));
        TestSupport.await(() -> server.iconRequests.get() == 1);
        ListView again = openMenu("id:7|StatusName:Смена|ic_URLname:" + url);
        // The test waits 300 ms and drains the looper, so any second fetch would have time to be
        // counted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows((ImageView) layout(again).getChildAt(0).findViewById(R.id.ivImage), R.drawable.pentogonal0));
        assertEquals(1, server.iconRequests.get());
        // The failed URL is not cached, yet no second request is made within this window.
        assertTrue(!AsyncImageLoader.bitmapCache.containsKey(url.toLowerCase()));
    }

    @Test
    public void redirectedIconIsFollowedAndRedirectsStayOnForOthers() throws Exception {
        HttpServer moved = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        moved.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Location", server.url("/icons/menu.png"));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        moved.start();
        try {
            String url = "http://localhost:" + moved.getAddress().getPort() + "/icon.png";
            openMenu("id:8|StatusName:Касса|ic_URLname:" + url);
            // The bitmap is cached under the original, pre-redirect URL.
            TestSupport.await(() -> AsyncImageLoader.bitmapCache.containsKey(url.toLowerCase()));
            // Following redirects is a process-wide HttpURLConnection setting, and it must still
            // be on after the load.
            assertTrue(HttpURLConnection.getFollowRedirects());
        } finally {
            // The server is stopped in finally so a failed wait does not leave it bound.
            moved.stop(0);
        }
    }
}
