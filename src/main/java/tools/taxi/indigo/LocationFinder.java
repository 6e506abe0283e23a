/*
 * Maps a coordinate to the name of the zone polygon that contains it; zones are read line by line
 * from a text file and parsed by RouteData. Lookups run off the calling thread. find starts a
 * worker when none is searching, and otherwise stores the coordinates as pending; the worker keeps
 * taking the latest pending point until none is left. find returns whatever result is stored at
 * that moment, so it usually answers an earlier query. Location notifications trigger a lookup
 * only when LocationTracker reports a fix and loading produced a non-empty version.
 */
package tools.taxi.indigo;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationFinder implements LocationTracker.LocationObserver {

    /**
     * Checked in file order, and the first zone containing a point supplies the name.
     */
    private ArrayList<RouteData> zones = new ArrayList<RouteData>();
    private String fileName = "";
    private String version;
    private String result = "";
    private String loadedResult = null;
    private Thread worker = null;
    /**
     * True while a worker runs; during that time find queues the point instead of starting a
     * second worker.
     */
    private Boolean searching = false;

    private double queryLatitude;
    private double queryLongitude;

    /**
     * Only one pending point is kept, so a newer request overwrites an older one the worker has
     * not taken yet.
     */
    private Boolean pending = false;
    private double pendingLatitude;
    private double pendingLongitude;
    /**
     * Guards result and the pending fields shared between find and the worker.
     */
    private Object lock = new Object();

    /**
     * Even-odd ray test with longitude as x and latitude as y: each edge that straddles the
     * point's longitude and lies above it at that longitude flips the flag, and j starts at the
     * last vertex so the closing edge is tested. For a square spanning 0 to 2 in both axes, point
     * (1, 1) straddles the bottom edge at latitude 0 (not above) and the top edge at 2 (above),
     * giving one flip, so it is inside.
     */
    private Boolean pointInPolygon( List<GeoPoint> points, GeoPoint geoPoint)
    {
        Boolean oddNodes = false;
        int i,j=points.size()-1;

        double px = geoPoint.getLongitude();
        double py = geoPoint.getLatitude();

        for (i = 0; i < points.size(); i++)
        {
            // The straddle test guarantees the two longitudes differ, so the division below cannot
            // be by zero.
            if ((points.get(i).getLongitude() > px) != (points.get(j).getLongitude() > px))
                if (py < (points.get(j).getLatitude() - points.get(i).getLatitude()) * (px -
                        points.get(i).getLongitude()) / (points.get(j).getLongitude() -
                        points.get(i).getLongitude()) + points.get(i).getLatitude())
                    oddNodes = !oddNodes;
            j = i;
        }

        return oddNodes;
    }

    /**
     * Returns the string "null", not a null reference, when no zone contains the point.
     */
    private String findZoneName( double longitude, double latitude) {

        GeoPoint geoPoint = new GeoPoint(longitude, latitude);

        for (RouteData zone: zones){
            if (zoneContains( zone, geoPoint))
                return zone.getName();
        }

        return "null";
    }

    private boolean zoneContains( RouteData zone, GeoPoint geoPoint){

        // A cheap bounding-box rejection runs before the polygon test; here minY and maxY bound
        // the longitude and minX and maxX bound the latitude.
        if (geoPoint.getLongitude() < zone.minY)
            return false;

        if (geoPoint.getLongitude() > zone.maxY)
            return false;

        if (geoPoint.getLatitude() < zone.minX)
            return false;

        if (geoPoint.getLatitude() > zone.maxX)
            return false;

        return pointInPolygon( zone.getPoints(), geoPoint);
    }

    /**
     * An empty name selects "locations.txt", and fileName must not be null. Zones load at once, so
     * version is set on return.
     */
    public LocationFinder(String fileName){
        if (fileName.equals(""))
            this.fileName = "locations.txt";
        else
            this.fileName = fileName;

        version = "";
        zones.clear();
        loadZones();
    }

    public String getVersion(){
        return version;
    }

    @Override
    public void onGpsStatus(int event, GpsStatus status) {

    }

    public void loadZones(){

        BufferedReader reader = null;
        try{
            reader = new BufferedReader( new FileReader( fileName));

            String newLine = reader.readLine();
            // Zones are cleared only after a first line is read, so a file that fails to open or
            // is empty keeps the zones already loaded.
            if (newLine != null) {
                zones.clear();
                RouteData zone = new RouteData();
                zone.parse(newLine);
                zones.add(zone);
            }

            while ((newLine = reader.readLine()) != null) {
                RouteData zone = new RouteData();
                zone.parse(newLine);
                zones.add(zone);
            }
        } catch (Exception e) {
            // missing or unreadable file: keep the zones read so far
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        if (zones.size() == 0){
            version = "";
            return;
        }

        // The version is the sum of zone hash codes, wrapping on int overflow, so the same zones
        // in any order give the same version.
        int hash = 0;
        for (RouteData zone: zones){
            hash += zone.hashCode();
        }
        version = Integer.toString( hash);
    }

    /**
     * Takes longitude first and returns the stored result, not this call's answer; that is ""
     * before any lookup completes.
     */
    public String find (double longitude, double latitude) {

        if (!searching) {

            queryLongitude = longitude;
            queryLatitude = latitude;
            searching = true;
            worker = new Thread(new Runnable() {
                @Override
                public synchronized void run() {
                    try {
                        String newLocation = findZoneName(queryLongitude, queryLatitude);
                        synchronized (lock) {
                            result = newLocation;
                        }

                        // Each pass takes the newest pending point under the lock, so several
                        // requests that arrived during one lookup are answered only for the last.
                        while (pending){
                            synchronized (lock) {
                                pending = false;
                                queryLongitude = pendingLongitude;
                                queryLatitude = pendingLatitude;
                            }
                            newLocation = findZoneName( queryLongitude, queryLatitude);
                            synchronized (lock) {
                                result = newLocation;
                            }
                        }

                        searching = false;

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.logException( "locationFinder", "locationFinder " + e);
                    }
                }
            });
            worker.start();

        }
        else{
            // A worker is busy, so the point is only recorded for it to take after its current
            // lookup.
            synchronized (lock) {
                pendingLongitude = longitude;
                pendingLatitude = latitude;
                pending = true;
            }
        }

        return getResult();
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
    public void onQualityUpdate(LocationTracker.ReceptionQuality quality, float speed){

    }

    @Override
    public void onLocationNotified(Location fix) {
        // No lookup runs while version is "", which is the case when no zones were read.
        if (LocationTracker.isFixed()) {
            if (!"".equals( getVersion())) {
                find(LocationTracker.longitudeOf( fix), LocationTracker.latitudeOf( fix));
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

    public String getResult() {
        synchronized (lock) {
            // A non-null loadedResult takes precedence over the worker's result.
            return ((loadedResult == null) ? result : loadedResult);
        }
    }
}
