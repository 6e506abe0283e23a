package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;
import static tools.taxi.indigo.LocationTrackerTest.deliver;
import static tools.taxi.indigo.LocationTrackerTest.fix;

import android.location.Location;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DistanceTrackerTest {
    final LocationTrackerTest app = new LocationTrackerTest();

    @After
    public void tearDown() {
        app.tearDown();
    }

    static void step(MainActivity activity, Location fix) throws Exception {
        deliver(activity, fix);
        DistanceTracker tracker = activity.distanceTracker;
        TestSupport.await(() -> tracker.lastLatitude == fix.getLatitude()
                && String.valueOf(tracker.totalDistance).equals(AppSettings.getSetting("settings", "distance")));
    }

    static Location moving(String provider, double latitude, float speed, float bearing) {
        Location location = fix(provider, latitude, 37.6, 19, 0);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.getExtras().putFloat("HDOP", 4);
        return location;
    }

    @Test
    public void distanceAddsUpAndOutlivesRecreation() throws Exception {
        // the flag is set just after the tracker hands on the first fix ever; static, it stays set
        LocationTracker.hasFix = true;
        MainActivity activity = app.start();
        long now = System.currentTimeMillis();
        Location[] run = new Location[5];
        for (int i = 0; i < run.length; i++) run[i] = fix("gps", 55.75 + 0.0009 * i, 37.6, 5, now + 2000 * i);
        for (int i = 0; i < 3; i++) step(activity, run[i]);
        assertEquals(run[0].distanceTo(run[2]), Double.parseDouble(AppSettings.getSetting("settings", "distance")), 1);

        // the new screen's tracker takes up the total at its first fix: the last known one, where the run stopped
        app.controller = app.controller.recreate();
        activity = app.controller.get();
        DistanceTracker restored = activity.distanceTracker;
        TestSupport.await(() -> !restored.firstFix);
        step(activity, run[3]);
        step(activity, run[4]);
        assertEquals(run[0].distanceTo(run[4]), Double.parseDouble(AppSettings.getSetting("settings", "distance")), 1);
    }

    @Test
    public void smallStepsCountOnTurnsAndSourceSwitchesReanchor() {
        DistanceTracker tracker = new DistanceTracker();
        tracker.restoreFromLocation(moving("gps", 55.75, 10, 350), 100);
        // standing still adds nothing
        assertEquals(100, tracker.accumulateDistance(moving("gps", 55.7502, 0, 350)), 0);
        // 22 m straight on is under 6 × (HDOP 4 + 4) m: not counted yet
        assertEquals(100, tracker.accumulateDistance(moving("gps", 55.7502, 10, 350)), 0);
        // a turn of 20° across north counts the 44 m from the anchor
        double turned = tracker.accumulateDistance(moving("gps", 55.7504, 10, 10));
        assertEquals(144.5, turned, 0.1);
        // a switch to NMEA re-anchors without adding the jump
        assertEquals(turned, tracker.accumulateDistance(moving("NMEA", 55.76, 10, 10)), 0);
    }
}
