/*
 * Checks that the sky view draws the satellites of a simulated GNSS status. Each test starts the
 * activity through a LocationTrackerTest helper, hands a built GnssStatus to the shadow location
 * manager and idles the main looper so the status callback runs. It then draws the view onto a
 * 400×400 bitmap canvas and counts the circles, rectangles, paths and texts that the shadow canvas
 * recorded. tearDown hands back to the same helper, so each activity is destroyed after its test.
 */
package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.GnssStatus;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class GpsSkyViewTest {
    final LocationTrackerTest app = new LocationTrackerTest();

    @After
    public void tearDown() {
        app.tearDown();
    }

    /**
     * Registers a GPS satellite at elevation 45 and azimuth 90, with ephemeris, almanac and
     * used-in-fix set, and with no carrier frequency or baseband signal value.
     */
    static void satellite(GnssStatus.Builder status, int svid, float cn0) {
        status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, cn0, 45, 90, true, true, true, false, 0, false, 0);
    }

    @Test
    public void skyViewDrawsTheSatellitesOfAGnssStatus() {
        MainActivity activity = app.start();
        GnssStatus.Builder status = new GnssStatus.Builder();
        // All five satellites are registered as GPS, so any difference in shape below comes from
        // the numbers alone; the satellite with signal 0 is expected to go unlabelled.
        int[] svids = {5, 70, 195, 210, 7};
        float[] signals = {35, 15, 25, 25, 0};
        for (int i = 0; i < svids.length; i++) satellite(status, svids[i], signals[i]);
        LocationTrackerTest.locationManager(activity).simulateGnssStatus(status.build());
        // Idling runs the queued status callback, so the view holds the new satellites before it
        // is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        // A real bitmap canvas lets the shadow canvas record each draw call with its paint, and
        // the assertions read those calls by index.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        activity.skyView.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // active dial, then the satellites with signal, each labelled with its number
        assertEquals(Color.WHITE, drawn.getDrawnCircle(0).paint.getColor());
        // Four labels for five satellites, because the one with signal 0 is drawn without its
        // number.
        assertEquals(4, drawn.getTextHistoryCount());
        assertEquals("5", drawn.getDrawnTextEvent(0).text);
        // GPS a circle, GLONASS a square, QZSS and BeiDou paths, coloured by signal strength
        assertEquals(5 + 2, drawn.getCirclePaintHistoryCount());
        // The first five circles belong to the dial, so this index is the first satellite drawn,
        // number 5 with the strongest signal, 35.
        assertEquals(Color.GREEN, drawn.getDrawnCircle(5).paint.getColor());
        assertEquals(2, drawn.getRectPaintHistoryCount());
        assertEquals(Color.rgb(255, 127, 0), drawn.getDrawnRect(0).paint.getColor());
        assertEquals(2 + 2 + 2, drawn.getPathPaintHistoryCount());

        // Once the status stops, the dial is expected to turn light grey on the next draw.
        LocationTrackerTest.locationManager(activity).simulateGnssStatusStopped();
        shadowOf(Looper.getMainLooper()).idle();
        canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        activity.skyView.draw(canvas);
        assertEquals(Color.LTGRAY, shadowOf(canvas).getDrawnCircle(0).paint.getColor());
    }

    @Test
    public void theConstellationTypeShapesSatellitesWithTheSameNumber() {
        MainActivity activity = app.start();
        GnssStatus.Builder status = new GnssStatus.Builder();
        int[] constellations = {GnssStatus.CONSTELLATION_GPS, GnssStatus.CONSTELLATION_GLONASS, GnssStatus.CONSTELLATION_BEIDOU};
        // One satellite number under three constellation types must give three different shapes.
        for (int type : constellations) status.addSatellite(type, 5, 35, 45, 90, true, true, true, false, 0, false, 0);
        LocationTrackerTest.locationManager(activity).simulateGnssStatus(status.build());
        shadowOf(Looper.getMainLooper()).idle();

        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        activity.skyView.draw(canvas);
        // the dial's five circles, then a GPS circle, a GLONASS square and a BeiDou star
        assertEquals(5 + 2, shadowOf(canvas).getCirclePaintHistoryCount());
        assertEquals(2, shadowOf(canvas).getRectPaintHistoryCount());
        assertEquals(2 + 2, shadowOf(canvas).getPathPaintHistoryCount());
    }
}
