/*
 * Covers the overlays shown over other apps while MainActivity is stopped, and the brief service
 * notification. MainActivity starts OverlayInfoService and OverlayPttButtonService with one mode
 * when it stops and another when it resumes. The tests collect those intents with started, deliver
 * them to services run under Robolectric, and find the overlay windows through the shadow window
 * manager with overlayView. OverlayInfoService shows order counters on a badge and holds a wake
 * lock while shown; tearDown stops the service parts each test leaves running.
 */
package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestSupport.stopServiceParts();
    }

    @Test
    public void serviceNotificationIsHiddenAfterThreeSeconds() throws Exception {
        // The first service MyIndigoService starts is HideNotificationService.
        Robolectric.buildService(MyIndigoService.class, new Intent(app, MyIndigoService.class).putExtra("task", "start"))
                .create().startCommand(0, 1);
        Intent hide = shadowOf(app).getNextStartedService();
        assertEquals(HideNotificationService.class.getName(), hide.getComponent().getClassName());
        long started = System.currentTimeMillis();
        Robolectric.buildService(HideNotificationService.class, hide).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // It posts notification 55100 on channel 55100 and removes it only after at least three
        // seconds of real time.
        assertNotNull(manager.getNotificationChannel("55100"));
        assertNotNull(shadowOf(manager).getNotification(55100));
        TestSupport.await(() -> shadowOf(manager).getNotification(55100) == null);
        assertTrue(System.currentTimeMillis() - started >= 3000);
    }

    @Test
    public void badgeShowsOrderCountsAndTapOpensMainActivityWithThem() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The three orders in the secondary list become the badge count.
        for (String id : new String[] {"1", "2", "3"})
            main.get().packetParser.orders.secondaryItems.add(new Tariff("id:" + id + "|preCalc:0|softCost:0"));
        // Stopping the activity starts the info overlay in mode 1.
        main.pause().stop();
        Robolectric.buildService(OverlayInfoService.class, started(main.get()).get("OverlayInfoService1")).create().startCommand(0, 1);
        Button badge = overlayView(R.id.inform_button).findViewById(R.id.inform_button);
        assertEquals("3", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getRootView().getVisibility());
        // A down and an up 50 ms later at the same point count as a tap, which opens MainActivity
        // exactly once.
        badge.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        badge.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Delivering that intent to the activity shows the OverlayInfo dialog with the order and
        // timed-order counts.
        main.newIntent(open).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialogs dialog = (MessageDialogs) main.get().getSupportFragmentManager().findFragmentByTag("OverlayInfo");
        assertEquals("Заказы: 3 / на время: 0", ((TextView) dialog.getDialog().findViewById(R.id.messageText)).getText().toString());
    }

    @Test
    public void badgeTextFollowsTheCountersAndModeZeroHidesIt() {
        ServiceController<OverlayInfoService> service = Robolectric.buildService(OverlayInfoService.class).create();
        Button badge = overlayView(R.id.inform_button).findViewById(R.id.inform_button);
        // With no own orders, the badge shows current/on-time as 3/2 on the pentogonal_2
        // background and takes a wake lock.
        service.withIntent(counts(0, 3, 2).putExtra("mode", 1)).startCommand(0, 1);
        assertEquals("3/2", badge.getText().toString());
        assertEquals(R.drawable.pentogonal_2, shadowOf(badge.getBackground()).getCreatedFromResId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A non-zero own count replaces the pair with just that number in orange; the mode extra
        // is left out here, and the badge stays shown.
        service.withIntent(counts(2, 3, 2)).startCommand(0, 2);
        assertEquals("2", badge.getText().toString());
        assertEquals(app.getColor(R.color.ORANGE), badge.getCurrentTextColor());
        // Mode 0 clears the text, hides the window and releases the wake lock.
        service.withIntent(counts(0, 0, 0).putExtra("mode", 0)).startCommand(0, 3);
        assertEquals("", badge.getText().toString());
        assertEquals(R.drawable.pentogonal0, shadowOf(badge.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, badge.getRootView().getVisibility());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void returningToTheAppHidesBothOverlays() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop();
        Map<String, Intent> background = started(main.get());
        ServiceController<OverlayInfoService> info = Robolectric.buildService(OverlayInfoService.class,
                background.get("OverlayInfoService1")).create().startCommand(0, 1);
        ServiceController<OverlayPttButtonService> ptt = Robolectric.buildService(OverlayPttButtonService.class,
                background.get("OverlayPttButtonService21")).create().startCommand(0, 1);
        View badge = overlayView(R.id.inform_button), pttWindow = overlayView(R.id.but_ptt);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(View.VISIBLE, pttWindow.getVisibility());
        // Resuming starts both services again with modes 0 and 20, and delivering those hides both
        // overlays.
        main.restart().resume();
        Map<String, Intent> foreground = started(main.get());
        info.withIntent(foreground.get("OverlayInfoService0")).startCommand(0, 2);
        ptt.withIntent(foreground.get("OverlayPttButtonService20")).startCommand(0, 2);
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(View.GONE, pttWindow.getVisibility());
    }

    @Test
    public void wakeLockIsTakenOnceAndReleasedByModeZeroOrDestroy() {
        ServiceController<OverlayInfoService> service = Robolectric.buildService(OverlayInfoService.class, counts(0, 0, 0).putExtra("mode", 1)).create();
        service.startCommand(0, 1);
        // Starting twice in mode 1 must not take a second lock: after mode 0, both the first lock
        // and the latest one are released.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2);
        service.withIntent(counts(0, 0, 0).putExtra("mode", 0)).startCommand(0, 3);
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Destroying the service releases a lock taken again in mode 1.
        service.withIntent(counts(0, 0, 0).putExtra("mode", 1)).startCommand(0, 4);
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void overlaysThatCouldNotAttachStopWithoutError() {
        // A WindowManager that refuses every addView with BadTokenException and passes every other
        // call to the real window service.
        WindowManager refusing = (WindowManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
            if (method.getName().equals("addView")) throw new WindowManager.BadTokenException("permission denied for window type");
            return method.invoke(app.getSystemService(Context.WINDOW_SERVICE), args);
        });
        // Each overlay service gets the refusing manager through getSystemService; create and
        // destroy must complete without throwing.
        ServiceController.of(new OverlayInfoService() {
            @Override public Object getSystemService(String name) { return WINDOW_SERVICE.equals(name) ? refusing : super.getSystemService(name); }
        }, null).create().destroy();
        ServiceController.of(new OverlayPttButtonService() {
            @Override public Object getSystemService(String name) { return WINDOW_SERVICE.equals(name) ? refusing : super.getSystemService(name); }
        }, null).create().destroy();
    }

    private Intent counts(int my, int current, int onTime) {
        // Builds an OverlayInfoService intent with the own, current and on-time counters.
        return new Intent(app, OverlayInfoService.class).putExtra("oMy", my).putExtra("oCurrent", current).putExtra("oOnTime", onTime);
    }

    /** The services the activity started, by class and mode ("OverlayInfoService1"). */
    private static Map<String, Intent> started(MainActivity activity) {
        Map<String, Intent> found = new HashMap<>();
        for (Intent next; (next = shadowOf(activity).getNextStartedService()) != null; )
            found.put(next.getComponent().getShortClassName().substring(1) + next.getIntExtra("mode", -1), next);
        return found;
    }

    /** The overlay window that holds the view. */
    private View overlayView(int id) {
        // Returns the window root that contains the view, or null when no window has it.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (view.findViewById(id) != null) return view;
        return null;
    }
}
