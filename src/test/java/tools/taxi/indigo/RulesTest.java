/*
 * Checks three pieces of app logic that need no screen: which navigation system a satellite id
 * belongs to, reading order states from text labels, and parsing a named zone string of coordinate
 * pairs into a RouteData with its bounds.
 */
package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void satelliteSystemFollowsIdRanges() {
        // Ids come in pairs at the edges of each range: 0 and 64 give NAVSTAR, 65 and 96 GLONASS,
        // 97 and 192 NAVSTAR, 193 and 200 QZSS, 201 and 235 BEIDOU, and 236 gives NAVSTAR again.
        int[] ids = {0, 64, 65, 96, 97, 192, 193, 200, 201, 235, 236};
        SatelliteSystem[] systems = {SatelliteSystem.NAVSTAR, SatelliteSystem.NAVSTAR, SatelliteSystem.GLONASS,
                SatelliteSystem.GLONASS, SatelliteSystem.NAVSTAR, SatelliteSystem.NAVSTAR, SatelliteSystem.QZSS,
                SatelliteSystem.QZSS, SatelliteSystem.BEIDOU, SatelliteSystem.BEIDOU, SatelliteSystem.NAVSTAR};
        for (int i = 0; i < ids.length; i++) assertEquals("svid " + ids[i], systems[i], SatelliteSystemResolver.systemOf(ids[i]));
    }

    @Test
    public void orderStateFromLabelIgnoresCaseAndFallsBackToNull() {
        assertEquals(OrderState.INRUN, OrderState.fromString("inrun"));
        assertEquals(OrderState.WAITTAXOPENOK, OrderState.fromString("WaitTaxOpenOk"));
        assertEquals(OrderState.NULL, OrderState.fromString(null));
        assertEquals(OrderState.NULL, OrderState.fromString("DRIVING"));
        // The literal text "null" maps to NULL as well, the same as a null or an unknown label.
        assertEquals(OrderState.NULL, OrderState.fromString("null"));
        assertEquals("PAUSED", OrderState.PAUSED.toString());
    }

    @Test
    public void routeDataParsesPointsBeforeTheLastEntryAndItsBounds() {
        RouteData zone = new RouteData();
        // Four pairs are given, but the last one, which repeats the first, is not kept, leaving
        // three points. The X bounds come from the second number of each pair (55.65 to 55.80),
        // and the Y bounds from the first (37.50 to 37.70).
        zone.parse("Center|37.50,55.70;37.70,55.65;37.60,55.80;37.50,55.70");
        assertEquals("Center", zone.getName());
        assertEquals(3, zone.getPoints().size());
        assertEquals(55.65, zone.minX, 1e-9);
        assertEquals(55.80, zone.maxX, 1e-9);
        assertEquals(37.50, zone.minY, 1e-9);
        assertEquals(37.70, zone.maxY, 1e-9);

        RouteData other = new RouteData();
        // The unreadable last entry "x" is dropped in the same way, leaving two points; the second
        // point's longitude is 3, the first number of "3,4".
        other.parse("A|1,2;3,4;x");
        assertEquals(2, other.getPoints().size());
        assertEquals(3, other.getPoints().get(1).getLongitude(), 1e-9);
    }
}
