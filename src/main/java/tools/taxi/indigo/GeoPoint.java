package tools.taxi.indigo;

public class GeoPoint {
    private double latitude;
    private double longitude;


    public GeoPoint(double longitude, double latitude) {
        this.latitude = new Double(latitude);
        this.longitude = new Double(longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

}
