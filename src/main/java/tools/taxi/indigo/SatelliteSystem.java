package tools.taxi.indigo;

/**
 * Constants keep declaration order, so reordering them changes each ordinal().
 */
enum SatelliteSystem {
	NAVSTAR, 		// GPS
	GLONASS,
	QZSS,
	BEIDOU			// COMPASS
}
