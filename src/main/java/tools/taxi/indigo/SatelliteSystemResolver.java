/*
 * Maps a satellite id to a system by inclusive ranges (65–96, 193–200, 201–235), and every other
 * id yields NAVSTAR.
 */
package tools.taxi.indigo;

class SatelliteSystemResolver {
    public static SatelliteSystem systemOf(int svid) {
        if(65 <= svid && svid <= 96)
            return SatelliteSystem.GLONASS;
        if(193 <= svid && svid <= 200)
            return SatelliteSystem.QZSS;
        if(201 <= svid && svid <= 235)
            return SatelliteSystem.BEIDOU;
        return SatelliteSystem.NAVSTAR;
    }
}
