package tools.taxi.indigo;

import static org.junit.Assert.assertTrue;
import static tools.taxi.indigo.LocationTrackerTest.deliver;
import static tools.taxi.indigo.LocationTrackerTest.fix;

import android.location.Location;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

@RunWith(RobolectricTestRunner.class)
public class LocationFinderTest {
    final LocationTrackerTest app = new LocationTrackerTest();

    @After
    public void tearDown() {
        app.tearDown();
    }

    /** find() answers with the previous search, so the fix is given again until the answer comes. */
    static void awaitZone(String expected, LocationFinder finder, Location fix) throws Exception {
        TestSupport.await(() -> {
            finder.onLocationNotified(fix);
            return expected.equals(finder.getResult());
        });
    }

    @Test
    public void fixInShippedZoneShowsItsName() throws Exception {
        MainActivity activity = app.start();
        long now = System.currentTimeMillis();
        deliver(activity, fix("gps", 55.75, 37.60, 5, now));
        awaitZone("Center", activity.addressResolver, fix("gps", 55.75, 37.60, 5, now));
        deliver(activity, fix("gps", 55.751, 37.60, 5, now + 2000));
        assertTrue(activity.locationsValueText.getText().toString(), activity.locationsValueText.getText().toString().endsWith(" Район:Center"));

        awaitZone("null", activity.addressResolver, fix("gps", 55.95, 37.60, 5, now));
        deliver(activity, fix("gps", 55.95, 37.60, 5, now + 4000));
        assertTrue(activity.locationsValueText.getText().toString(), activity.locationsValueText.getText().toString().endsWith(" Район:null"));
    }

    @Test
    public void polygonRules() throws Exception {
        File file = File.createTempFile("zones", ".txt");
        try (Writer writer = new FileWriter(file)) {
            writer.write("Triangle|37,55;38,55;37,56;37,55\nSquare|37,55;38,55;38,56;37,56;99,99\n"
                    + "Upper|37,56;38,56;38,57;37,57;37,56\n");
        }
        LocationFinder finder = new LocationFinder(file.getPath());
        LocationTracker.hasFix = true;
        // overlapping zones: the first in the file wins
        awaitZone("Triangle", finder, fix("gps", 55.2, 37.2, 5, 0));
        // inside the triangle's bounds but beyond its slanted edge
        awaitZone("Square", finder, fix("gps", 55.9, 37.9, 5, 0));
        // the entry after the last ';' is no point of the zone
        awaitZone("null", finder, fix("gps", 57.5, 40, 5, 0));
        // a shared border belongs to the zone above it only
        awaitZone("Upper", finder, fix("gps", 56.0, 37.5, 5, 0));
    }
}
