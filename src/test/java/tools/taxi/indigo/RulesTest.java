package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void satelliteSystemFollowsIdRanges() {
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
        assertEquals(OrderState.NULL, OrderState.fromString("null"));
        assertEquals("PAUSED", OrderState.PAUSED.toString());
    }

    @Test
    public void routeDataParsesPointsBeforeTheLastEntryAndItsBounds() {
        RouteData zone = new RouteData();
        zone.parse("Center|37.50,55.70;37.70,55.65;37.60,55.80;37.50,55.70");
        assertEquals("Center", zone.getName());
        assertEquals(3, zone.getPoints().size());
        assertEquals(55.65, zone.minX, 1e-9);
        assertEquals(55.80, zone.maxX, 1e-9);
        assertEquals(37.50, zone.minY, 1e-9);
        assertEquals(37.70, zone.maxY, 1e-9);

        RouteData other = new RouteData();
        other.parse("A|1,2;3,4;x");
        assertEquals(2, other.getPoints().size());
        assertEquals(3, other.getPoints().get(1).getLongitude(), 1e-9);
    }

    @Test
    public void menuItemReadsItsLine() {
        MenuItem full = new MenuItem("id:12|StatusName:Моя<br>смена|ViewRem:с 8:00<br>до 20:00|PhoneCall:+79001234567|hasMenu:1|ic_URLname:http://localhost/i.png");
        assertEquals("12", full.itemId);
        assertEquals("Моя\r\nсмена\r\n", full.statusName);
        assertEquals("с 8:00\r\nдо 20:00", full.viewRemark);
        assertEquals("+79001234567", full.phoneNumber);
        assertTrue(full.hasMenu);
        assertEquals("http://localhost/i.png", full.iconUrl);

        MenuItem bare = new MenuItem("id:13|StatusName:Выход|PhoneCall:|hasMenu:2");
        assertNull(bare.phoneNumber);
        assertFalse(bare.hasMenu);
        assertEquals("", bare.viewRemark);
        assertEquals("", bare.iconUrl);
    }
}
