/*
 * Holds one latitude and longitude pair with read-only access.
 */
package tools.taxi.indigo;

public class GeoPoint {
    private double latitude;
    private double longitude;


    /**
     * Argument order is longitude first, then latitude.
     */
    public GeoPoint(double longitude, double latitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

}
