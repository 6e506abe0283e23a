/*
 * Adds up distance travelled between location fixes and keeps the running total in the "distance"
 * setting. Nothing happens until enable() is called and LocationTracker reports a fix. The first
 * such fix restores the saved total and anchors there, and each later fix goes through
 * accumulateDistance, whose result is stored back. A step from the anchor is measured in metres
 * with the haversine formula. It is added only when it is long compared with the HDOP values or
 * the heading turned sharply, so slow drift keeps growing from the same anchor until it qualifies.
 */
package tools.taxi.indigo;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Bundle;

public class DistanceTracker implements LocationTracker.LocationObserver {

    public double currentLatitude;
    public double currentLongitude;
    public float bearing;
    public String provider = "";
    public Boolean enabled = false;
    /**
     * Stays true until restoreFromLocation accepts a valid location, so an invalid first fix is
     * retried on the next one.
     */
    public Boolean firstFix = true;

    /**
     * The running total is in metres, because radius is in metres; restoreFromLocation replaces it
     * wholesale.
     */
    public double totalDistance = 0;

    public void setCurrentLatitude(double currentLatitude) {
        this.currentLatitude = currentLatitude;
    }

    public void setCurrentLongitude(double currentLongitude) {
        this.currentLongitude = currentLongitude;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    /**
     * Both hold a fix's "HDOP" extra; with the 50 defaults the first length threshold would be 6 ×
     * (50 + 50) = 600 m.
     */
    public float prevAccuracy = 50;
    public float accuracy = 50;
    public float prevBearing  = 0;
    /**
     * Kilometres per hour, because every setter call multiplies the fix's metres per second by
     * 3.6, so 5 m/s becomes 18.
     */
    public float speed = 0;
    /**
     * The anchor each step is measured from; it moves only on re-anchoring, on restore, or when a
     * step is counted.
     */
    public double lastLatitude  = 0;
    public double lastLongitude = 0;

    /**
     * Переходим от градусов к радианам
     */
    double d2r = (Math.PI / 180);

    /**
     * Радиус Земли в локации
     */

    double radius = 6372797.560856;

    public void setLastLatitude(double lastLatitude) {
        this.lastLatitude = lastLatitude;
    }

    public void setLastLongitude(double lastLongitude) {
        this.lastLongitude = lastLongitude;
    }

    public void setPrevAccuracy(float prevAccuracy) {
        this.prevAccuracy = prevAccuracy;
    }

    public void setPrevBearing(float prevBearing) {
        this.prevBearing = prevBearing;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public DistanceTracker() {
    }

    public double accumulateDistance(Location location) {

        if (!AppUtils.isValidLocation( location))
            return totalDistance;


        // A switch to or from the "NMEA" provider only re-anchors at the new fix and adds nothing,
        // so no step spans two providers; Bundle.getFloat yields 0 if "HDOP" is absent.
        if (!provider.equals(location.getProvider()) && (location.getProvider().equals("NMEA") || provider.equals("NMEA"))) {
            provider = location.getProvider();
            setLastLatitude(location.getLatitude());
            setLastLongitude(location.getLongitude());
            setPrevAccuracy(location.getExtras().getFloat("HDOP"));
            setPrevBearing(location.getBearing());
            setSpeed( location.getSpeed() * 3.6f);
        }
        else
        if (lastLatitude != location.getLatitude() || lastLongitude != location.getLongitude()) {

            setCurrentLatitude(location.getLatitude());
            setCurrentLongitude(location.getLongitude());
            setAccuracy(location.getExtras().getFloat("HDOP"));
            setBearing(location.getBearing());
            setSpeed( location.getSpeed() * 3.6f);

            // Below 1 km/h the current values are refreshed but nothing is measured and the anchor
            // stays, so standing still adds no distance.
            if (speed >= 1) {
                double latDiff = lastLatitude - currentLatitude;
                double lonDiff = lastLongitude - currentLongitude; //разность долготы

                //растояние
                double distance = 2 * radius *
                        Math.asin(Math.sqrt(Math.pow(Math.sin((latDiff * d2r) / 2), 2) +
                                Math.cos(lastLatitude * d2r) * Math.cos(currentLatitude * d2r) * Math.pow(Math.sin((lonDiff * d2r) / 2), 2)));

                // small moves without a sharp turn are not counted yet: the last point stays as the anchor
                if (distance > 6 * (prevAccuracy + accuracy) ||
                        (prevBearing > bearing && (Math.min(360 - prevBearing + bearing, prevBearing - bearing) >= LocationTracker.turnLimit)) ||
                        (prevBearing < bearing && (Math.min(360 - bearing + prevBearing, bearing-prevBearing) >= LocationTracker.turnLimit))
                ) {
                    // The step counts when it is longer than 6 × (prevAccuracy + accuracy), e.g. 6
                    // × (4 + 4) = 48 m. It also counts when the heading turned by at least
                    // LocationTracker.turnLimit degrees the shorter way round, so 350° to 10° is
                    // a 20° turn.
                    totalDistance += distance;
                    // The counted point becomes the new anchor, and its bearing and accuracy
                    // become the reference for the next turn and length tests.
                    prevBearing = bearing;
                    prevAccuracy = accuracy;
                    lastLatitude = currentLatitude;
                    lastLongitude = currentLongitude;
                }
            }
        }

        return totalDistance;
    }

    //Поиск расстояния
    public double haversine(double lat1, double lon1, double lat2, double lon2) {

        // Uses the same great-circle formula as accumulateDistance, with degrees in and metres
        // out. Two points 0.001° of latitude apart give 1.745e-5 rad, and 2 × 6372797.56 ×
        // asin(sin(8.73e-6)) ≈ 111.2 m.
        double latDist = d2r * (lat1 - lat2);
        double lonDist = d2r * (lon1 - lon2);
        double a = Math.sin(latDist / 2) * Math.sin(latDist / 2)
                + Math.cos(d2r * lat1) * Math.cos(d2r * lat2) * Math.sin(lonDist / 2) * Math.sin(lonDist / 2);
        return radius * 2 * Math.asin(Math.sqrt(a));

    }

    @Override
    public void onLocationNotified(Location location) {

        if (location == null)
            return;

        if (enabled){
            // The first fixed location after enable() restores the total saved in the "distance"
            // setting and anchors there.
            if (LocationTracker.isFixed() && firstFix) {
                restoreFromLocation(location, Double.valueOf(AppSettings.getSetting("settings", "distance")));
            }

            // This also runs in the same call once the restore succeeds. The provider and
            // coordinates then equal the anchor, so accumulateDistance returns the restored total
            // and it is written back unchanged.
            if (LocationTracker.isFixed() && !firstFix) {
                AppSettings.putSetting("settings", "distance",  String.valueOf( accumulateDistance(location)));
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onGpsStatus(int event, GpsStatus status) {

    }

    @Override
    public void onGnssStarted() {

    }

    @Override
    public void onGnssStopped() {

    }

    @Override
    public void onSatellites(GnssStatus status) {

    }

    @Override
    public void onQualityUpdate(LocationTracker.ReceptionQuality quality, float speed) {

    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    /**
     * Until this is called, onLocationNotified ignores every location.
     */
    public void enable(){
        enabled = true;
    }


    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * Sets the total to distance and anchors at location, copying its provider, HDOP, bearing and
     * speed; an invalid location changes nothing.
     */
    public void restoreFromLocation(Location location, double distance){
        if (AppUtils.isValidLocation( location)) {
            this.setTotalDistance( distance);
            this.setLastLatitude(location.getLatitude());
            this.setLastLongitude(location.getLongitude());
            this.setPrevAccuracy(location.getExtras().getFloat("HDOP"));
            this.setPrevBearing(location.getBearing());
            this.setSpeed( location.getSpeed() * 3.6f);
            this.provider = location.getProvider();

            this.firstFix  = false;
        }

    }


}
