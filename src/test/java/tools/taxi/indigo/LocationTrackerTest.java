/*
 * Tests LocationTracker through a running MainActivity and provides helpers that other test
 * classes reuse. start builds the activity, moves the clock an hour past any earlier test and
 * idles the main looper. deliver and nmea pass a fix or a sentence through the shadow
 * LocationManager, then idle the looper so listeners and label updates run before the assertions.
 * fix builds plain Location objects with fixed speed and empty extras. tearDown destroys the
 * activity and stores the clock in the static lastClock, so the next start moves further ahead.
 */
package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    /**
     * A GGA sentence at 55°45.0' N, 37°36.0' E, which is 55.75, 37.6, with 8 satellites and HDOP
     * 0.1.
     */
    static final String GGA = "$GPGGA,123519,5545.0000,N,03736.0000,E,1,08,0.1,150.0,M,14.0,M,,*47";
    ActivityController<MainActivity> controller;

    /** The labels' throttle outlives a test in static fields: the clock moves past where any test left it. */
    static long lastClock;

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // One hour past the later of the stored and current clocks: with lastClock 5,000,000 ms
        // and the clock at 1,000 ms, the target is 8,600,000 and the clock advances by 8,599,000
        // ms.
        long target = Math.max(lastClock, SystemClock.elapsedRealtime()) + 3600 * 1000;
        ShadowSystemClock.advanceBy(Duration.ofMillis(target - SystemClock.elapsedRealtime()));
        // Idling runs whatever setup posted and any timers that fell due with the jump.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static ShadowLocationManager locationManager(MainActivity activity) {
        return shadowOf(activity.getSystemService(LocationManager.class));
    }

    static void deliver(MainActivity activity, Location fix) {
        locationManager(activity).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The platform hands a sentence to the registered NMEA listeners. */
    static void nmea(MainActivity activity, String sentence) {
        locationManager(activity).simulateNmeaMessage(sentence, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Location fix(String provider, double latitude, double longitude, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // Elapsed-realtime nanos follow the given milliseconds (time × 1,000,000), and a fresh
        // Bundle lets callers add extras such as "HDOP".
        location.setElapsedRealtimeNanos(time * 1000000);
        location.setSpeed(10);
        location.setExtras(new Bundle());
        return location;
    }

    static int receptionIcon(MainActivity activity) {
        // Robolectric records the resource id a drawable was created from, so the icon shown can
        // be compared with R.drawable ids.
        return shadowOf(activity.receptionIcon.getDrawable()).getCreatedFromResId();
    }

    @After
    public void tearDown() {
        // Only an activity built by start() is torn down, in pause, stop, destroy order.
        if (controller != null) controller.pause().stop().destroy();
        lastClock = Math.max(lastClock, SystemClock.elapsedRealtime());
    }

    @Test
    public void fixesGiveBestFixReceptionIconAndTexts() {
        MainActivity activity = start();
        LocationTracker tracker = activity.locationTracker;
        long now = System.currentTimeMillis();
        deliver(activity, fix("gps", 55.75, 37.60, 5, now));
        assertEquals(R.drawable.gpsreception_good, receptionIcon(activity));
        assertTrue(activity.locationsValueText.getText().toString().startsWith("best: gps:lat = 55.7500, lon = 37.6000"));
        assertTrue(activity.fixStatusText.getText().toString().startsWith("A: gps:"));
        assertTrue(LocationTracker.isFixed());

        // a worse fused fix is shown by the icon but does not replace the best fix
        tracker.onLocationChanged(fix("fused", 55.76, 37.61, 40, now + 1000));
        assertEquals(R.drawable.gpsreception_weak, receptionIcon(activity));
        assertEquals("gps", tracker.getBestLocation().getProvider());

        // a more accurate NMEA fix (HDOP 0.1, 8 satellites) becomes the best one
        nmea(activity, GGA);
        assertEquals("NMEA", tracker.getBestLocation().getProvider());
        assertEquals(2.7f, tracker.getBestLocation().getAccuracy(), 0.01f);
        assertEquals(R.drawable.gpsreception_good, receptionIcon(activity));
        assertTrue(activity.locationsValueText.getText().toString().startsWith("best: NMEA:lat = 55.7500, lon = 37.6000"));
        assertTrue(activity.locationsNmaText.getText().toString().startsWith("NMEA: NMEA:"));
    }

    @Test
    public void gpsOffAsksToEnableIt() {
        MainActivity activity = start();
        ShadowLocationManager locationManager = locationManager(activity);
        // A stopped GNSS status alone must not raise a dialog.
        locationManager.simulateGnssStatusStopped();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Registers the default notification sound with the shadow media player, so that source is
        // accepted when the alert plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo());
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("GPS"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The positive button is expected to open the system location-source settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void qualityLevelsAndIcons() {
        LocationTracker tracker = start().locationTracker;
        // The radii 8, 16, 48, 100 and 101 must map, in order, to the declared quality values and
        // to the five icons.
        float[] radii = {8, 16, 48, 100, 101};
        LocationTracker.ReceptionQuality[] expected = LocationTracker.ReceptionQuality.values();
        int[] icons = {R.drawable.gpsreception_good, R.drawable.gpsreception_ok, R.drawable.gpsreception_weak,
                R.drawable.gpsreception_bad, R.drawable.gpsreception_none};
        for (int i = 0; i < radii.length; i++) {
            LocationTracker.ReceptionQuality quality = tracker.qualityOf(fix("gps", 55.75, 37.6, radii[i], 0));
            assertEquals(expected[i], quality);
            assertEquals(icons[i], tracker.receptionIconFor(quality));
        }
        // A location with no accuracy set rates NONE, and a null quality maps to the "none" icon.
        assertEquals(LocationTracker.ReceptionQuality.NONE, tracker.qualityOf(new Location("gps")));
        assertEquals(R.drawable.gpsreception_none, tracker.receptionIconFor(null));
    }

    @Test
    public void bestFixChoice() {
        LocationTracker tracker = start().locationTracker;
        long now = System.currentTimeMillis();
        Location best = fix("gps", 55.75, 37.6, 5, now);
        // With no current best fix, even a newer fix accurate to 1 m is not counted as better.
        assertFalse(tracker.isBetterLocation(fix("gps", 55.75, 37.6, 1, now + 16 * 60 * 1000), null));
        // more than 2 minutes newer wins however coarse; more than 2 minutes older loses however fine
        assertTrue(tracker.isBetterLocation(fix("gps", 55.75, 37.6, 500, now + 3 * 60 * 1000), best));
        assertFalse(tracker.isBetterLocation(fix("gps", 55.75, 37.6, 1, now - 3 * 60 * 1000), best));
        // a coarse network fix skips the age rule and is judged by accuracy
        Location coarse = fix("gps", 55.75, 37.6, 1000, now);
        assertTrue(tracker.isBetterLocation(fix("network", 55.75, 37.6, 600, now - 3 * 60 * 1000), coarse));
        assertFalse(tracker.isBetterLocation(fix("network", 55.75, 37.6, 400, now - 3 * 60 * 1000), coarse));
        // newer and up to 50 m worse wins only from the same provider
        assertTrue(tracker.isBetterLocation(fix("gps", 55.75, 37.6, 50, now + 1000), best));
        assertFalse(tracker.isBetterLocation(fix("gps", 55.75, 37.6, 60, now + 1000), best));
        assertFalse(tracker.isBetterLocation(fix("fused", 55.75, 37.6, 50, now + 1000), best));
        // differences under 1 m count as equal accuracy
        assertFalse(tracker.isBetterLocation(fix("gps", 55.75, 37.6, 4.2f, now - 1000), best));
    }

    @Test
    public void nmeaSentences() {
        MainActivity activity = start();
        LocationTracker tracker = activity.locationTracker;
        // A GGA sentence with an empty latitude is rejected by parseNmea.
        assertFalse(tracker.parseNmea("$GPGGA,123519,,N,03736.0000,E,1,08,0.9,150.0,M,14.0,M,,*47"));
        // South and West give negative coordinates; with 4 satellites and no HDOP this fix is not
        // promoted to best.
        nmea(activity, "$GPGGA,123519,5530.0000,S,03730.0000,W,1,04,,150.0,M,14.0,M,,*47");
        nmea(activity, "$GPRMC,123519,A,5530.0000,S,03730.0000,W,10.0,84.4,230394,003.1,W*6A");
        nmea(activity, "$GPGSV,3,3,09,29,27,344,30,32,14,128,*75");
        // Moves the looper clock 2 seconds ahead and runs tasks that fall due, before the GSA
        // sentence arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        nmea(activity, "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39");
        // each sentence adds its own fields; a fix of 4 satellites without HDOP is not promoted
        String text = activity.locationsNmaText.getText().toString();
        assertTrue(text, text.startsWith("NMEA: NMEA:lat = -55.5000, lon = -37.5000, rad = 9999.0000"));
        // Speed 18.5 is the RMC's 10.0 knots × 1.852 = 18.52 km/h; satU comes from GGA, satC from
        // GSV and PDOP from GSA.
        assertTrue(text, text.endsWith(",signal:1,satU:4,satC:9,HDOP:200.0,PDOP:2.5,Speed:18.5,Azimut:84.4"));
        assertEquals("BEST", tracker.getBestLocation().getProvider());
    }
}
