/*
 * Collects positions from a fused client (HMS when available, else GMS), from the platform GPS
 * provider and from raw NMEA sentences, and merges them into one best location that registered
 * observers receive. Each incoming location goes through processLocation or parseNmea, which fill
 * its extras Bundle (signalQuality, HDOP, PDOP, satellite counts). isBetterLocation then decides
 * whether updateBest replaces bestLocation, and notifyObservers passes the accepted location on
 * through a new thread. A compass sensor keeps an azimuth, and below 5 km/h the bearing comes from
 * that azimuth, corrected by an offset learned while moving faster. start registers the compass,
 * location updates, satellite status callbacks and a thread that zeroes stale speed; stop removes
 * them using the same client choice. bestLocation is guarded by lock and the observer list by its
 * own monitor.
 */
package tools.taxi.indigo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.ImageView;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationCallback;
import com.huawei.hms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the platform LocationListener so the GPS provider and the fused callbacks can all
 * call onLocationChanged, and the older NMEA listener interface, which registerGpsListeners uses
 * before Android N.
 */
public class LocationTracker implements LocationListener, GpsStatus.NmeaListener {
    /**
     * Log tag for AppLogger: the class name with "_GPS" appended.
     */
    final String tag = this.getClass().getName() + "_GPS";
    public static float turnLimit = 13f;
    /**
     * Static, so it is shared by every instance; processLocation and parseNmea set it to true once
     * a location has both coordinates outside ±0.01 degrees and a low enough HDOP.
     */
    public static Boolean hasFix = false;
    /**
     * Last value computed by qualityOf in onLocationChanged or onNmeaReceived; these update it
     * only while running is true.
     */
    ReceptionQuality quality = ReceptionQuality.NONE;
    MainActivity activity = null;
    LocationManager locationManager = null;
    /**
     * Monitor for reads and writes of bestLocation, which the main-thread callbacks, the compass
     * listener and the speed corrector thread all touch.
     */
    private Object lock = new Object();
    /**
     * True between start and stop; it gates reception icon updates, quality callbacks and the
     * speed corrector loop.
     */
    boolean running = false;
    int receptionIcon = 0;
    /**
     * Guarded by synchronizing on the list itself; addObserver refuses duplicates, and every loop
     * that notifies observers holds the same monitor.
     */
    private ArrayList<LocationObserver> observers = new ArrayList<LocationObserver>();
    /**
     * Latest platform GPS location; the satellite status callbacks write satellite counts into its
     * extras, and processLocation copies them from here into each new location.
     */
    private Location gpsLocation = new Location("gps");
    /**
     * Accumulated NMEA state: parseNmea starts each sentence from a copy of it, so position,
     * speed, PDOP and counts from different sentence types build up in one object.
     */
    private Location nmeaLocation = new Location("NMEA");
    private Location fusedLocation = new Location("fused");
    /**
     * The merged result; updateBest replaces the reference with the accepted location object
     * itself rather than a copy.
     */
    private Location bestLocation = new Location("BEST");
    private GpsStatus gpsStatus;
    /**
     * Difference between the compass azimuth and the GPS bearing, learned while moving faster than
     * 5 km/h; correctedBearing subtracts it from later compass readings.
     */
    private float bearingOffset = 0;
    /**
     * lastSensorValue holds the azimuth at the last compass-driven notification, not the latest
     * reading.
     */
    private float azimuth = 0, lastSensorValue = 0;
    /**
     * Deadlines in elapsedRealtime milliseconds; each accepted location moves its source's
     * deadline 5 s ahead, and the speed corrector thread zeroes the speed once the deadline has
     * passed.
     */
    private long gpsDeadline = SystemClock.elapsedRealtime() + 5000;
    private long nmeaDeadline = SystemClock.elapsedRealtime() + 5000;
    public Boolean trackingEnabled = true;
    public long lastFixTime = 0;
    /**
     * First comma-separated field of the last parsed sentence, for example "$GPGGA".
     */
    public String sentenceType;

    /**
     * Created by each start call and interrupted by stop.
     */
    Thread speedCorrectorThread = null;

    private FusedLocationProviderClient hmsClient;
    com.huawei.hms.location.LocationRequest hmsRequest;
    private LocationCallback hmsCallback;
    private com.google.android.gms.location.FusedLocationProviderClient gmsClient;
    LocationRequest gmsRequest;
    private com.google.android.gms.location.LocationCallback gmsCallback;

    /**
     * Static throttles holding the earliest elapsedRealtime at which a label may be refreshed
     * again; each refresh sets them 1000 ms ahead, so a label changes at most once a second.
     */
    private static long lastLabelUpdate = SystemClock.elapsedRealtime();
    private static long lastNmeaUpdate = SystemClock.elapsedRealtime();

    /**
     * Configures the GMS request for high accuracy, every 1000 ms (500 ms at the fastest) and only
     * after 3 m of movement; the constructor sets activity before calling this, and updates begin
     * only when start calls requestGmsUpdates.
     */
    protected void initGms() {
        gmsRequest = LocationRequest.create();
        gmsRequest.setInterval(1000);
        gmsRequest.setFastestInterval(500);
        gmsRequest.setSmallestDisplacement(3f);
        gmsRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        gmsCallback = new com.google.android.gms.location.LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result is ignored.
                if (locationResult == null) {
                    return;
                }
                // A batched result is replayed in list order through onLocationChanged, so fused
                // locations take the same path as platform GPS locations.
                for (Location location : locationResult.getLocations()) {
                    onLocationChanged(location);
                }
            }

            // Availability changes are ignored; failures are handled only through the request task
            // in requestGmsUpdates.
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
            }
        };

        gmsClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(activity);
    }

    /**
     * Same configuration and forwarding as initGms, built with the HMS location classes; start
     * calls requestHmsUpdates to begin delivery.
     */
    protected void initHms() {
        hmsRequest = com.huawei.hms.location.LocationRequest.create();
        hmsRequest.setInterval(1000);
        hmsRequest.setFastestInterval(500);
        hmsRequest.setSmallestDisplacement(3f);
        hmsRequest.setPriority(com.huawei.hms.location.LocationRequest.PRIORITY_HIGH_ACCURACY);

        hmsCallback = new LocationCallback() {
            @Override
            public void onLocationResult(com.huawei.hms.location.LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    onLocationChanged(location);
                }
            }

            @Override
            public void onLocationAvailability(com.huawei.hms.location.LocationAvailability locationAvailability) {
            }
        };

        hmsClient = LocationServices.getFusedLocationProviderClient(activity);
    }

    /**
     * Returns the live bestLocation object and adjusts its bearing on every call. Above 5 km/h
     * (speed in m/s times 3.6) its GPS bearing recalibrates the compass offset; otherwise its
     * bearing is replaced by correctedBearing. Example: 2 m/s is 7.2 km/h, so the offset is
     * learned.
     */
    public Location getBestLocation() {
        synchronized (lock) {
            if (bestLocation.getSpeed() * 3.6f > 5) {
                setBearingOffset(bestLocation.getBearing());
            } else
                bestLocation.setBearing(correctedBearing());
            return bestLocation;
        }
    }

    public static boolean isFixed() {
        return hasFix;
    }

    /**
     * Acts only when the platform GPS provider is off: it restarts the activity, plays the default
     * notification sound and shows a dialog asking for GPS and mobile data to be enabled.
     */
    private void warnGpsDisabled() {
        final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            activity.restartActivity();
            try {
                final Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(activity.getApplicationContext(), notificationSound);
                r.play();
                // The dialog cannot be cancelled, so it is left only through OK, which opens the
                // system location settings.
                new AlertDialog.Builder(activity)
                        .setTitle("Внимание!")
                        .setMessage("Для работы программы, необходимо использование спутников GPS  и данных мобильных сетей! Пожалуйста, разрешите использование спутников GPS и данных мобильных сетей в параметрах системы.")
                        .setPositiveButton("ОК",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        activity.startActivity(intent);
                                    }
                                })
                        .setIcon(R.drawable.ic_launcher)
                        .setCancelable(false)
                        .create()
                        .show();
            } catch (Exception e) {
                // A failure while playing the sound or building the dialog is printed and logged,
                // not rethrown.
                e.printStackTrace();
                AppLogger.logException(tag, "GPS onProviderDisabled " + e);
            }
        }

    }

    /**
     * Gives each of the four Location objects an extras Bundle and placeholder values (signal 0,
     * HDOP 200, zero satellites, accuracy 10000 m, coordinates 0,0), so readers such as describe
     * and hdopOf find every key, and the zero coordinates cannot set hasFix.
     */
    public LocationTracker(MainActivity act) {
        activity = act;
        // getExtras returns null until a Bundle has been set, so one is attached before any put
        // call.
        if (nmeaLocation.getExtras() == null) {
            Bundle extras = new Bundle();
            nmeaLocation.setExtras(extras);
        }
        if (gpsLocation.getExtras() == null) {
            Bundle extras = new Bundle();
            gpsLocation.setExtras(extras);
        }
        if (fusedLocation.getExtras() == null) {
            Bundle extras = new Bundle();
            fusedLocation.setExtras(extras);
        }
        if (bestLocation.getExtras() == null) {
            Bundle extras = new Bundle();
            bestLocation.setExtras(extras);
        }
        nmeaLocation.getExtras().putInt("signalQuality", 0);
        gpsLocation.getExtras().putInt("signalQuality", 0);
        fusedLocation.getExtras().putInt("signalQuality", 0);
        nmeaLocation.getExtras().putFloat("HDOP", 200);
        gpsLocation.getExtras().putFloat("HDOP", 200);
        fusedLocation.getExtras().putFloat("HDOP", 200);
        nmeaLocation.getExtras().putFloat("PDOP", 200);
        gpsLocation.getExtras().putFloat("PDOP", 200);
        fusedLocation.getExtras().putFloat("PDOP", 200);
        nmeaLocation.getExtras().putInt("satellitesCount", 0);
        gpsLocation.getExtras().putInt("satellitesCount", 0);
        fusedLocation.getExtras().putInt("satellitesCount", 0);
        nmeaLocation.getExtras().putInt("SatAllCount", 0);
        gpsLocation.getExtras().putInt("SatAllCount", 0);
        fusedLocation.getExtras().putInt("SatAllCount", 0);
        gpsLocation.setAccuracy(10000);
        fusedLocation.setAccuracy(10000);
        nmeaLocation.setAccuracy(10000);
        nmeaLocation.setLatitude(0);
        nmeaLocation.setLongitude(0);
        gpsLocation.setLatitude(0);
        gpsLocation.setLongitude(0);
        fusedLocation.setLatitude(0);
        fusedLocation.setLongitude(0);
        nmeaLocation.setTime(0);
        bestLocation.getExtras().putInt("signalQuality", 0);
        bestLocation.getExtras().putFloat("HDOP", 200);
        bestLocation.getExtras().putFloat("PDOP", 100);
        bestLocation.getExtras().putInt("satellitesCount", 0);
        bestLocation.getExtras().putInt("SatAllCount", 0);
        // bestLocation keeps the default time of 0, and a real location with an accuracy under
        // 10000 m is both newer and more accurate, so the first real location passes
        // isBetterLocation.
        bestLocation.setAccuracy(10000);
        bestLocation.setLatitude(0);
        bestLocation.setLongitude(0);
        // If compass setup fails, the sensor fields stay unset. start and stop wrap their use in
        // try.
        try {
            sensorManager = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
            compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            compassListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Rounds the reading to 0.1 degree: 123.46 becomes 1234.6, which rounds to
                    // 1235 and gives 123.5. The local variable shadows the field, and setAzimuth
                    // stores it, so correctedBearing always uses the newest heading.
                    float azimuth = Math.round(event.values[0] * 10) / 10.0f;
                    setAzimuth(azimuth);
                    // notify only when changed enough
                    float delta = Math.abs(lastSensorValue - azimuth);
                    // Only a change of more than 3 degrees since the last notified value triggers
                    // a notification, so slow drift builds up until it crosses 3. The difference
                    // is not wrapped: a step from 359.0 to 1.0 counts as 358.0.
                    if (delta > 3.0f) {
                        synchronized (lock) {
                            // While moving slower than 5 km/h the compass drives the bearing, and
                            // the update is sent at once; notifyObservers runs here with lock
                            // held, including its synchronous taximeter call.
                            if (bestLocation.getSpeed() * 3.6f < 5) {
                                bestLocation.setBearing(correctedBearing());
                                notifyObservers(bestLocation);
                            }
                        }
                        lastSensorValue = azimuth;
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The platform LocationManager serves the GPS provider, NMEA, satellite status and the
        // last-known fallback, whichever fused client is chosen.
        locationManager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);

        // HMS is preferred over Google services. start and stop repeat this check in the same
        // order, so the same client is started and stopped.
        if (AppUtils.isHmsAvailable(activity)) {
            try {
                this.initHms();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (AppUtils.isGmsAvailable(activity)) {
            try {
                this.initGms();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Extends LocationListener so provider enabled, disabled and status events can be forwarded
     * unchanged. onLocationNotified receives accepted locations on a worker thread;
     * onQualityUpdate gets speed in m/s; onSatellites is used from Android N on and onGpsStatus
     * before it.
     */
    interface LocationObserver extends LocationListener {
        void onQualityUpdate(ReceptionQuality quality, float speed);

        void onLocationNotified(Location location);

        void onSatellites(GnssStatus status);

        void onGpsStatus(int event, GpsStatus status);

        void onGnssStarted();

        void onGnssStopped();
    }

    /**
     * For type greater than 0, builds a full line including extras, with speed converted to km/h
     * at one decimal (10 m/s gives 360, rounded and divided by 10 to 36.0); otherwise a short form
     * with raw m/s. Any exception, such as missing extras, falls back to toString.
     */
    private String describe(Location loc, int type) {
        try {
            if (loc == null)
                return "";
            if (type > 0) {
                return loc.getProvider()
                        + ":" + String.format(
                        "lat = %1$.4f, lon = %2$.4f, rad = %3$.4f,time = %4$tF %4$tT",
                        loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(),
                        new Date(loc.getTime()))
                        + ",signal:" + loc.getExtras().getInt("signalQuality")
                        + ",satU:" + loc.getExtras().getInt("satellitesCount")
                        + ",satC:" + loc.getExtras().getInt("SatAllCount")
                        + ",HDOP:" + loc.getExtras().getFloat("HDOP")
                        + ",PDOP:" + loc.getExtras().getFloat("PDOP")
                        + ",Speed:" + Math.round(loc.getSpeed() * 36) / 10f
                        + ",Azimut:" + Math.round(loc.getBearing() * 10) / 10f;
            } else {
                return loc.getProvider()
                        + ":(!):"
                        + String.format(
                        "lat = %1$.4f, lon = %2$.4f, rad = %3$.4f,time = %4$tF %4$tT",
                        loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(),
                        new Date(loc.getTime())) + ",Speed:" + loc.getSpeed();
            }
        } catch (Exception e) {
            return loc.toString();
        }
    }

    /**
     * Maps accuracy in metres to a level: up to 8 is GOOD, up to 16 OK, up to 48 WEAK, up to 100
     * BAD, and anything above that, or no accuracy at all, is NONE. Example: 12 m gives OK. A null
     * location throws inside the try and yields NONE.
     */
    public ReceptionQuality qualityOf(Location loc) {
        try {
            if (!loc.hasAccuracy())
                return ReceptionQuality.NONE;
            else if (loc.getAccuracy() <= 8)
                return ReceptionQuality.GOOD;
            else if (loc.getAccuracy() <= 16)
                return ReceptionQuality.OK;
            else if (loc.getAccuracy() <= 48)
                return ReceptionQuality.WEAK;
            else if (loc.getAccuracy() <= 100)
                return ReceptionQuality.BAD;
            else
                return ReceptionQuality.NONE;
        } catch (Exception e) {
            e.printStackTrace();
            return ReceptionQuality.NONE;
        }

    }

    /**
     * A null quality throws when switched on; the exception is caught and the "none" drawable is
     * returned.
     */
    public int receptionIconFor(ReceptionQuality quality) {
        try {
            switch (quality) {
                case GOOD:
                    return R.drawable.gpsreception_good;
                case OK:
                    return R.drawable.gpsreception_ok;
                case WEAK:
                    return R.drawable.gpsreception_weak;
                case BAD:
                    return R.drawable.gpsreception_bad;
                default:
                    return R.drawable.gpsreception_none;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return R.drawable.gpsreception_none;
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null value.
     */
    private boolean equalStrings(String a, String b) {
        if (a == null)
            return b == null;
        else
            return a.equals(b);
    }

    /**
     * Synchronized on this instance, not on lock. A new location stamped more than 15 minutes
     * ahead of the wall clock is rejected. With no current location, the new one wins.
     */
    protected synchronized boolean isBetterLocation(Location location,
                                                    Location currentBestLocation) {
        if (location.getTime() > System.currentTimeMillis() + 15 * 60 * 1000) // 15 min in the future
            return false;

        if (currentBestLocation == null) { // A new location is always better than no
            // location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 2 * 60 * 1000;
        boolean isSignificantlyOlder = timeDelta < -2 * 60 * 1000;

        // isNewer is kept even when the future-stamp check below cancels the two-minute rules.
        boolean isNewer = timeDelta > 0;
        // a current fix stamped far in the future makes the time comparison meaningless
        if (currentBestLocation.getTime() > System.currentTimeMillis() + 15
                * 60 * 1000) { // 15 min
            isSignificantlyNewer = false;
            isSignificantlyOlder = false;
        }
        // The two-minute rules apply to every provider except "network", and to "network" only
        // when accuracy is under 500 m; a location 3 minutes newer is then accepted whatever its
        // accuracy.
        if ((location.getAccuracy() < 500 && "network"
                .equals(location.getProvider()))
                || !"network".equals(location.getProvider())) {
            if (isSignificantlyNewer) {
                return true;
            } else if (isSignificantlyOlder) {
                return false;
            }
        }

        // The difference is truncated to int, so differences under 1 m count as equal: 12.7 m
        // against 12.2 m gives 0, and the new location is neither more nor less accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                .getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 50;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = equalStrings(location.getProvider(),
                currentBestLocation.getProvider());
        // Checked in order: more accurate wins regardless of time; a newer one wins if it is not
        // less accurate; a newer one from the same provider wins if it is at most 50 m worse.
        // Example: "gps" at 20 m, newer than "gps" at 10 m, is accepted, but "fused" against "gps"
        // is not.
        if (isMoreAccurate) {
            return true;
        }
        if (isNewer && !isLessAccurate) {
            return true;
        }
        if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Handles platform GPS, fused and last-known locations arriving through onLocationChanged. It
     * normalizes the time, sets signalQuality, copies satellite counts, derives HDOP and PDOP from
     * accuracy, stores the location as fused or GPS state and offers it to isBetterLocation. Any
     * exception is swallowed.
     */
    public void processLocation(Location loc) {
        try {
            if (loc.getExtras() == null) {
                loc.setExtras(new Bundle());
            }
            // fixes stamped more than 100 min away from now are moved 90 s into the past
            if (System.currentTimeMillis() + 100 * 60 * 1000 - loc.getTime() >= 0) {
                if (System.currentTimeMillis() - 100 * 60 * 1000 - loc.getTime() >= 0)
                    loc.setTime(System.currentTimeMillis() - 90000);
                // Within the window, signalQuality is 1 only when accuracy is under 100 m; a
                // future-stamped location always gets 0.
                if (loc.hasAccuracy()) {
                    if (loc.getAccuracy() < 100)
                        loc.getExtras().putInt("signalQuality", 1);
                    else
                        loc.getExtras().putInt("signalQuality", 0);
                } else
                    loc.getExtras().putInt("signalQuality", 0);
            } else {
                loc.setTime(System.currentTimeMillis() - 90000);
                loc.getExtras().putInt("signalQuality", 0);
            }
            // Satellite counts come from gpsLocation, which the status callbacks keep current.
            // They are read before gpsLocation is replaced below, so the previous GPS location
            // supplies them.
            loc.getExtras().putInt("satellitesCount", gpsLocation.getExtras().getInt("satellitesCount"));
            loc.getExtras().putInt("SatAllCount", gpsLocation.getExtras().getInt("SatAllCount"));
            if (!loc.hasAccuracy()) {
                loc.getExtras().putFloat("HDOP", 200);
                loc.getExtras().putFloat("PDOP", 200);
            } else {
                // HDOP is estimated as accuracy / 0.6 / 16, rounded to two decimals: 9.6 m gives
                // 16 and then 1.0. PDOP stores the accuracy in metres as it is.
                loc.getExtras().putFloat("HDOP", Math.round(loc.getAccuracy() / 0.6 / 16 * 100) / 100.0f);
                loc.getExtras().putFloat("PDOP", loc.getAccuracy());
            }
            // A fused location reports 4 for both satellite counts, overriding the copied ones.
            if ("fused".equalsIgnoreCase(loc.getProvider())) {
                fusedLocation = loc;  // saving state
                loc.getExtras().putInt("satellitesCount", 4);
                loc.getExtras().putInt("SatAllCount", 4);
            } else {
                // A non-fused location becomes gpsLocation itself, so later satellite status
                // callbacks write into this object's extras.
                gpsLocation = loc; // saving state
            }
            // getBestLocation also updates the bearing of the current best before the comparison.
            // gpsDeadline is renewed for fused and GPS locations alike.
            if (isBetterLocation(loc, getBestLocation())) {
                gpsDeadline = SystemClock.elapsedRealtime() + 5000;
                updateBest(loc);
                notifyObservers(loc);
            }
            // hasFix requires both coordinates outside ±0.01 degrees, HDOP under 100 and accuracy
            // under 200 m. Example: 150 m accuracy gives HDOP 15.63 and passes.
            if ((loc.getLatitude() > 0.01 || loc.getLatitude() < -0.01)
                    && (loc.getLongitude() > 0.01 || loc.getLongitude() < -0.01)
                    && hdopOf(loc) < 100 && loc.getAccuracy() < 200) {
                hasFix = true;
            }
        } catch (Exception ex) {
        }


    }

    /**
     * Replacing '*' with ',' puts the checksum in a field of its own; the split keeps empty inner
     * fields, so field positions stay fixed. Each call starts from a copy of nmeaLocation: GGA
     * sets position, RMC speed and bearing, GSV the visible count, GSA the PDOP. An empty required
     * field or a parse error returns false and leaves nmeaLocation unchanged.
     */
    boolean parseNmea(String cmd) {
        // $GPGGA - данные о позиционировании
        // $GNGLL - широта и долгота
        // $GPRMC - данные о позиционировании
        // $GPVTG - курс и скорость
        // $GPGSA - структура спутников
        // $GPGSV - спутники в зоне видимости
        cmd = cmd.replace("*", ",");
        String[] data = cmd.split("\\,");
        Location loc = new Location(nmeaLocation);
        try {
            sentenceType = data[0];
            if (loc.getExtras() == null) {
                loc.setExtras(new Bundle());
            }
            if (!"$GPGSV".equals(sentenceType)) {
                // Every sentence except GSV is stamped 80 s before now. Against a platform
                // location stamped near now, an NMEA location is therefore 80 s older, not two
                // minutes older, and wins isBetterLocation only by being more accurate.
                loc.setTime(System.currentTimeMillis() - 80000);
            }
            if ("$GPGGA".equals(sentenceType)) {
                if ("".equals(data[2])) return false;
                // Latitude is ddmm.mmmm: "5540.1200" gives 55 + 40.12 / 60 = 55.6687. Longitude
                // uses three degree digits: "03736.6000" gives 37 + 36.6 / 60 = 37.61. A southern
                // or western hemisphere flips the sign.
                double d1 = Integer.parseInt(data[2].substring(0, 2));
                double d2 = AppUtils.toDouble(data[2].substring(2)) / 60f;
                d1 += d2;
                if (data[3].equals("S")) { // South latitude
                    d1 = -d1;
                }
                loc.setLatitude(d1);
                d1 = Integer.parseInt(data[4].substring(0, 3));
                d2 = AppUtils.toDouble(data[4].substring(3)) / 60f;
                d1 += d2;
                if (data[5].equals("W")) { // West longitude
                    d1 = -d1;
                }
                loc.setLongitude(d1);
                if (loc.getExtras().containsKey("signalQuality")) {
                    loc.getExtras().remove("signalQuality");
                }
                // GGA field 6 is the fix quality indicator and field 7 the number of satellites in
                // use; a non-numeric value throws and the sentence is discarded.
                loc.getExtras().putInt("signalQuality", Integer.parseInt(data[6]));
                if (loc.getExtras().containsKey("satellitesCount")) {
                    loc.getExtras().remove("satellitesCount");
                }
                loc.getExtras().putInt("satellitesCount", Integer.parseInt(data[7]));
                if (loc.getExtras().containsKey("HDOP")) {
                    loc.getExtras().remove("HDOP");
                }
                // Accuracy is estimated as HDOP times 27 m: HDOP 0.9 gives 24.3 m. An empty HDOP
                // field gives accuracy 9999 and HDOP 200.
                if (!"".equals(data[8])) {
                    loc.getExtras().putFloat("HDOP", (float) AppUtils.toDouble(data[8]));
                    loc.setAccuracy((float) AppUtils.toDouble(data[8]) * 27.0f);
                } else {
                    loc.setAccuracy(9999);
                    loc.getExtras().putFloat("HDOP", 200);
                }
                loc.setAltitude(AppUtils.toDouble(data[9]));
            }
            if ("$GPRMC".equals(sentenceType)) {
                // RMC field 7 is speed in knots: times 1.852 gives km/h, and dividing by 3.6 gives
                // m/s, so 10 knots is 18.52 km/h or 5.14 m/s. Field 8 is the course in degrees.
                if ("".equals(data[7])) return false;
                loc.setSpeed((float) (AppUtils.toDouble(data[7]) * 1.852 / 3.6));
                // 1 knot = 0.5144 m/s
                loc.setBearing((float) AppUtils.toDouble(data[8]));
            }
            if ("$GPGSV".equals(sentenceType)) {
                // $GPGSV,3,3,09,29,27,344,30,32,14,128,*75
                if (loc.getExtras().containsKey("SatAllCount")) {
                    loc.getExtras().remove("SatAllCount");
                }
                // GSV field 3 is the total number of satellites in view.
                loc.getExtras().putInt("SatAllCount", Integer.parseInt(data[3]));
            }
            if ("$GPGSA".equals(sentenceType)) {
                if (loc.getExtras().containsKey("PDOP")) {
                    loc.getExtras().remove("PDOP");
                }
                // In the standard GSA layout, index 15 follows the mode fields and twelve
                // satellite slots and holds the PDOP.
                loc.getExtras().putFloat("PDOP", (float) AppUtils.toDouble(data[15]));
            }
            // NMEA asks for HDOP under 10, stricter than the limit of 100 in processLocation.
            if ((loc.getLatitude() > 0.01 || loc.getLatitude() < -0.01)
                    && (loc.getLongitude() > 0.01 || loc.getLongitude() < -0.01)
                    && hdopOf(loc) < 10)
                hasFix = true;
            // The parsed state is stored even when onNmeaReceived later rejects it as best.
            nmeaLocation = loc; // saving state
            return hasFix;
        } catch (Exception e) {
            return false;
        }
    }

    public static double longitudeOf(Location loc) {
        return loc.getLongitude();
    }

    /**
     * Uses six decimals in the default locale and then turns commas into dots, so a locale with a
     * decimal comma still gives "37.610000"; coordinates stay below 1000, so the grouping flag
     * adds no separator.
     */
    public static String formatLongitude(Location loc) {
        return String.format(Locale.getDefault(), "%1$,.6f",
                LocationTracker.longitudeOf(loc)).replace(",", ".");
    }

    public static double latitudeOf(Location loc) {
        return loc.getLatitude();
    }

    public static String formatLatitude(Location loc) {
        return String.format(Locale.getDefault(), "%1$,.6f",
                LocationTracker.latitudeOf(loc)).replace(",", ".");
    }

    /**
     * Converts m/s to km/h (5 m/s gives 18.0); a location without speed gives 0.
     */
    public static float speedKmh(Location loc) {
        if (loc.hasSpeed())
            return loc.getSpeed() * 3.6f;
        else
            return 0;
    }

    public static float bearingOrZero(Location loc) {
        if (loc.hasBearing())
            return loc.getBearing();
        else
            return 0;
    }

    /**
     * Same locale-independent formatting as the coordinates, with one decimal.
     */
    public static String formatBearing(Location loc) {
        return String.format(Locale.getDefault(), "%1$,.1f",
                LocationTracker.bearingOrZero(loc)).replace(",", ".");
    }

    /**
     * Returns 100 when there are no extras or no PDOP key.
     */
    public static float pdopOf(Location loc) {
        if (loc.getExtras() == null)
            return 100;
        else
            return loc.getExtras().getFloat("PDOP", 100);
    }

    public static String formatPdop(Location loc) {
        return String.format(Locale.getDefault(), "%1$,.1f",
                LocationTracker.pdopOf(loc)).replace(",", ".");
    }

    /**
     * Returns 100 when there are no extras or no HDOP key.
     */
    public static float hdopOf(Location loc) {
        if (loc.getExtras() == null)
            return 100;
        else
            return loc.getExtras().getFloat("HDOP", 100);
    }

    public static String formatHdop(Location loc) {
        return String.format(Locale.getDefault(), "%1$,.1f",
                LocationTracker.hdopOf(loc)).replace(",", ".");
    }

    /**
     * Returns 0 when there are no extras or no signalQuality key.
     */
    public static int signalQualityOf(Location loc) {
        if (loc.getExtras() == null)
            return 0;
        else
            return loc.getExtras().getInt("signalQuality", 0);
    }

    public int getSatellitesCount(Location loc) {
        if (loc.getExtras() == null)
            return 0;
        else
            return loc.getExtras().getInt("satellitesCount", 0);
    }

    public int getSatAllCount(Location loc) {
        if (loc.getExtras() == null)
            return 0;
        else
            return loc.getExtras().getInt("SatAllCount", 0);
    }

    /**
     * Goes through getBestLocation, so formatting the speed also adjusts the best location's
     * bearing.
     */
    public String formatBestSpeed() {
        return String.format(Locale.getDefault(), "%1$,.1f",
                LocationTracker.speedKmh(getBestLocation())).replace(",", ".");
    }

    public static String formatSpeed(Location loc) {
        return String.format(Locale.getDefault(), "%1$,.1f",
                LocationTracker.speedKmh(loc)).replace(",", ".");
    }

    /**
     * Under lock, applies the same bearing rule as getBestLocation to the incoming location and
     * makes that very object bestLocation. A speed under 1 km/h is set to 0: 0.25 m/s is 0.9 km/h.
     * The label is built outside the lock, with the address resolver's result appended when
     * present.
     */
    @SuppressWarnings("static-access")
    private void updateBest(Location loc) {
        synchronized (lock) {
            if (loc.getSpeed() * 3.6f > 5)
                setBearingOffset(loc.getBearing());
            else
                loc.setBearing(correctedBearing());
            bestLocation = loc;
            if (loc.getSpeed() * 3.6f < 1) {
                bestLocation.setSpeed(0);
            }
        }
        try {
            String labelText = "best: "
                    + describe(loc, 1);
            if (activity.addressResolver != null)
                labelText += " Район:"
                        + activity.addressResolver.getResult();
            activity.locationsValueText.setText(labelText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks arrive on the main looper. If the request task fails, fallbackToLastKnown switches
     * to the platform GPS listeners; success needs no action.
     */
    private void requestGmsUpdates() {
        Task<Void> gmsTask = gmsClient.requestLocationUpdates(
                gmsRequest, gmsCallback, Looper.getMainLooper()
        );
        gmsTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void ignored) {
            }
        });
        gmsTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                fallbackToLastKnown();
            }
        });
    }

    /**
     * Same as requestGmsUpdates for the HMS client, with the same fallback on failure.
     */
    private void requestHmsUpdates() {
        com.huawei.hmf.tasks.Task<Void> requestLocationUpdatesWithCallback
                = hmsClient.requestLocationUpdates(hmsRequest, hmsCallback, Looper.getMainLooper());
        requestLocationUpdatesWithCallback.addOnSuccessListener(new com.huawei.hmf.tasks.OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void ignored) {
            }
        });
        requestLocationUpdatesWithCallback.addOnFailureListener(new com.huawei.hmf.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                fallbackToLastKnown();
            }
        });
    }

    /**
     * Any exception is swallowed, including the NullPointerException raised when initGms failed
     * and left gmsClient null.
     */
    private void removeGmsUpdates() {
        try {
            Task<Void> removeLocationUpdatesWithCallback = gmsClient.removeLocationUpdates(gmsCallback);
            removeLocationUpdatesWithCallback.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void ignored) {
                }
            });
            removeLocationUpdatesWithCallback.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Same as removeGmsUpdates for the HMS client.
     */
    private void removeHmsUpdates() {
        try {
            com.huawei.hmf.tasks.Task<Void> removeLocationUpdatesWithCallback = hmsClient.removeLocationUpdates(hmsCallback);
            removeLocationUpdatesWithCallback.addOnSuccessListener(new com.huawei.hmf.tasks.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void ignored) {
                }
            });
            removeLocationUpdatesWithCallback.addOnFailureListener(new com.huawei.hmf.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Sends the platform GPS provider extra commands to delete its aiding data and to force XTRA
     * and time injection; what takes effect depends on the device.
     */
    public void resetGps() {
        locationManager = (LocationManager) activity
                .getSystemService(Context.LOCATION_SERVICE);
        locationManager.sendExtraCommand("gps", "delete_aiding_data", null);
        Bundle bundle = new Bundle();
        locationManager.sendExtraCommand("gps", "force_xtra_injection", bundle);
        locationManager.sendExtraCommand("gps", "force_time_injection", bundle);
    }

    /**
     * Registers this for GPS provider updates every 1000 ms or 3 m of movement, plus an NMEA
     * listener.
     */
    public void registerGpsListeners() {
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000, 3, this);
        // From N on NMEA comes through OnNmeaMessageListener; newer platforms ignore the old form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            nmeaListener = new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String message, long timestamp) {
                    onNmeaReceived(timestamp, message);
                }
            };
            // The listener is kept in nmeaListener so stop can remove the same instance; messages
            // are handled on the main looper.
            locationManager.addNmeaListener(nmeaListener, new Handler(Looper.getMainLooper()));
        } else {
            // Before N, this object itself is the NMEA listener, through its
            // onNmeaReceived(timestamp, nmea) method.
            locationManager.addNmeaListener(this);
        }
    }

    /**
     * Seeds processing with the last known GPS location, then registers the platform listeners.
     * start calls it when neither fused service is available, and the request tasks call it on
     * failure.
     */
    public void fallbackToLastKnown() {
        // fallback to the platform GPS listeners
        Location l = null;
        try {
            l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (l != null) {
                // A location stamped in the future gets time 0, so any later location counts as
                // significantly newer.
                if (l.getTime() > System.currentTimeMillis())
                    l.setTime(0);
                // Accuracy under 100 m is raised to 100, so qualityOf rates this stale location
                // BAD at best and a more accurate live location replaces it.
                if (l.hasAccuracy() && l.getAccuracy() < 100)
                    l.setAccuracy(100);
            }
            if (l != null) onLocationChanged(l);
        } catch (Exception ex) {
        }
        registerGpsListeners();
    }

    /**
     * Only GGA, RMC, GSV and GSA sentences with the GP prefix are parsed; everything else is
     * ignored, including $GNGLL.
     */
    @SuppressWarnings({"NewApi", "ResourceType"})
    public void onNmeaReceived(final long timestamp, final String nmea) {
        // $GPGGA - данные о позиционировании
        // $GNGLL - широта и долгота
        // $GPRMC - данные о позиционировании
        // $GPVTG - курс и скорость
        // $GPGSA - структура спутников
        // $GPGSV - спутники в зоне видимости
        if (nmea.startsWith("$GPGGA") || nmea.startsWith("$GPRMC")
                || nmea.startsWith("$GPGSV") || nmea.startsWith("$GPGSA")) {
            parseNmea(nmea);
            // An NMEA location becomes best only with more than 4 satellites, a signal quality
            // above 0, HDOP of 3 or less, and a pass in isBetterLocation. Example: GGA with 5
            // satellites, quality 1 and HDOP 1.2 qualifies, with an accuracy of 32.4 m.
            if (nmeaLocation.getExtras().getInt("satellitesCount", 0) > 4 && nmeaLocation.getExtras().getInt("signalQuality", 0) > 0 && nmeaLocation.getExtras().getFloat("HDOP") <= 3 && isBetterLocation(nmeaLocation, getBestLocation())) {
                // Renews the NMEA deadline that the speed corrector thread checks.
                nmeaDeadline = SystemClock.elapsedRealtime() + 5000;
                updateBest(nmeaLocation);
                notifyObservers(nmeaLocation);

                // The reception icon changes only while running.
                Location l1 = nmeaLocation;
                if (l1 != null && activity != null && running) {
                    quality = qualityOf(l1);
                    receptionIcon = receptionIconFor(quality);
                    ImageView receptionIconView = activity.findViewById(R.id.receptionIcon);
                    receptionIconView.setImageResource(receptionIcon);
                }
            }
            // Refreshes the NMEA label at most once a second, showing the accumulated state even
            // when it was not accepted.
            if (LocationTracker.lastNmeaUpdate < SystemClock.elapsedRealtime()) {
                try {
                    final String labelText = "NMEA: "
                            + describe(nmeaLocation,
                            1);
                    activity.locationsNmaText.setText(labelText);
                    LocationTracker.lastNmeaUpdate = SystemClock.elapsedRealtime() + 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Receives platform GPS, fused and last-known locations; a null one is ignored. The label is
     * throttled through lastLabelUpdate.
     */
    @Override
    public void onLocationChanged(Location loc) {
        if (loc == null) return;
        try {
            processLocation(loc);
            if (LocationTracker.lastLabelUpdate < SystemClock.elapsedRealtime()) {
                try {
                    final String labelText = "A: "
                            + describe(loc,
                            1);
                    activity.fixStatusText.setText(labelText);
                    LocationTracker.lastLabelUpdate = SystemClock.elapsedRealtime() + 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The reception icon and quality callbacks run only between start and stop.
            if (activity != null && running) {
                quality = qualityOf(loc);
                receptionIcon = receptionIconFor(quality);
                ImageView receptionIconView = activity.findViewById(R.id.receptionIcon);
                receptionIconView.setImageResource(receptionIcon);

                // Unlike notifyObservers, these callbacks run on the calling thread; speed is in
                // m/s, or 0 when absent.
                synchronized (observers) {
                    for (LocationObserver lo : observers)
                        if (lo != null)
                            try {
                                lo.onQualityUpdate(quality,
                                        loc.hasSpeed() ? loc.getSpeed() : 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                }
            }
        } catch (Exception e) {
            AppLogger.logException(tag, "ERROR onLocationChanget(....)" + e);
        }
    }

    /**
     * Observers hear about the change first, then warnGpsDisabled checks the GPS provider and
     * warns when it is off.
     */
    @Override
    public void onProviderDisabled(String provider) {
        AppLogger.logTrace(tag, "GPS onProviderDisabled " + provider);
        try {
            synchronized (observers) {
                for (LocationListener lo : observers)
                    if (lo != null)
                        try {
                            lo.onProviderDisabled(provider);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
            }
            warnGpsDisabled();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logException(tag, "GPS onProviderDisabled " + provider + "  " + e);
        }
    }

    /**
     * Forwards to observers only; nothing else changes when the provider comes back.
     */
    @Override
    public void onProviderEnabled(String provider) {
        AppLogger.logTrace(tag, "GPS onProviderEnabled " + provider);
        synchronized (observers) {
            for (LocationListener lo : observers)
                if (lo != null)
                    try {
                        lo.onProviderEnabled(provider);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // status=0 - out of service, =1 - temporarily unavailable, =2 - available.
        synchronized (observers) {
            // Each observer is called in its own try, so one failing does not stop the rest.
            for (LocationListener lo : observers)
                if (lo != null)
                    try {
                        lo.onStatusChanged(provider, status, extras);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.logException(tag, "onStatusChanged "+status+" "+e);
                    }
        }
    }

    /**
     * Removes the first entry equal to the given observer; an observer that is absent leaves the
     * list unchanged.
     */
    void removeObserver(LocationObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    /**
     * indexOf uses equals, so an observer equal to one already registered is ignored.
     */
    void addObserver(LocationObserver observer) {
        synchronized (observers) {
            int index = observers.indexOf(observer);
            if (index >= 0)
                return;
            else
                observers.add(observer);
        }
    }

    /**
     * The taximeter receives the location on the caller's thread. Observers run on a new thread
     * per call, one thread at a time through the list monitor, but the order between threads is
     * not guaranteed. The object passed in is the one observers receive.
     */
    void notifyObservers(final Location loc) {
        if (loc == null)
            return;
        if (AppUtils.tariffs.Gps.counting) AppUtils.tariffs.onLocation(loc); // the taximeter counts in fix order
        final Thread t = new Thread(new Runnable() {
            Location l = loc;

            @Override
            public synchronized void run() {
                try {
                    synchronized (observers) {
                        for (LocationObserver obs : observers)
                            try {
                                if (obs != null)
                                    obs.onLocationNotified(l);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Set by the constructor; they stay null if compass setup threw, and start and stop catch the
     * resulting failures.
     */
    private SensorManager sensorManager;
    private Sensor compassSensor;
    private SensorEventListener compassListener;

    /**
     * Subtracts the learned offset from the azimuth and wraps the result into the range 0 to 360.
     * Example: compass 100 and GPS bearing 90 give an offset of 10; a later compass reading of 5
     * gives -5, which becomes 355.
     */
    float correctedBearing() {
        float currentMovement = azimuth - bearingOffset;
        if (currentMovement < 0)
            currentMovement += 360;
        if (currentMovement > 360)
            currentMovement -= 360;
        return currentMovement;
    }

    void setBearingOffset(float gpsAzimuth) {
        bearingOffset = azimuth - gpsAzimuth;
    }

    void setAzimuth(float newAzimuth) {
        azimuth = newAzimuth;
    }

    /**
     * Listener for satellite status before Android N. It counts satellites used and in view into
     * gpsLocation's extras, forwards every event to observers and warns when the engine reports
     * GPS_EVENT_STOPPED.
     */
    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            if (locationManager == null)
                return;
            try {
                // The previous status object is passed back to be filled, rather than a new one
                // being created on each event.
                gpsStatus = locationManager.getGpsStatus(gpsStatus);
                if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                    int total = 0;
                    int satellitesUsed = 0;
                    for (GpsSatellite gpsSatellite : gpsStatus.getSatellites()) {
                        if (gpsSatellite.usedInFix()) {
                            satellitesUsed = satellitesUsed + 1;
                        }
                        total++;
                    }
                    if (gpsLocation.getExtras() != null) {
                        if (gpsLocation.getExtras().containsKey("satellitesCount")) {
                            gpsLocation.getExtras().remove("satellitesCount");
                        }
                        gpsLocation.getExtras().putInt("satellitesCount", satellitesUsed);
                    }
                    if (gpsLocation.getExtras() != null) {
                        if (gpsLocation.getExtras().containsKey("SatAllCount")) {
                            gpsLocation.getExtras().remove("SatAllCount");
                        }
                        gpsLocation.getExtras().putInt("SatAllCount", total);
                    }
                }
                synchronized (observers) {
                    for (LocationObserver obs : observers)
                        if (obs != null)
                            try {
                                obs.onGpsStatus(event, gpsStatus);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                }
                if (event == GpsStatus.GPS_EVENT_STOPPED) {
                    warnGpsDisabled();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    private GnssStatus.Callback gnssCallback = null;
    private OnNmeaMessageListener nmeaListener = null;

    /**
     * Sets running first, so callbacks that arrive during registration already update the UI. It
     * then registers the compass, removes any GPS and network test providers (failures ignored)
     * and picks the fused client in the same order as the constructor.
     */
    public void start() {
        running = true;
        try {
            sensorManager.registerListener(compassListener, compassSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            locationManager.removeTestProvider(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }

        if (AppUtils.isHmsAvailable(activity)) {
            requestHmsUpdates();
        } else if (AppUtils.isGmsAvailable(activity)) {
            requestGmsUpdates();
        } else {
            fallbackToLastKnown();
        }

        // Every 7 s: if the best speed is over 1 km/h and the deadline for its source has passed
        // (nmeaDeadline for "NMEA", gpsDeadline otherwise), the speed is zeroed, the time advanced
        // by 1 ms and the deadline pushed 10 s ahead. Example: a GPS location accepted at t sets
        // t+5 s, and the next check finds it expired.
        speedCorrectorThread = new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                while (!Thread.currentThread().isInterrupted() && running) {
                    try {
                        try {
                            Thread.sleep(7000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // Restore interrupt status.
                            Thread.currentThread().interrupt();
                            break;
                        }
                        boolean force = false;
                        synchronized (lock) {
                            if (bestLocation.hasSpeed() && bestLocation.getSpeed() * 3.6f > 1) {
                                // no fresh fix from the provider before its deadline - reset speed
                                if (gpsDeadline < SystemClock.elapsedRealtime() && !"NMEA".equals(bestLocation.getProvider())) {
                                    force = true;
                                    bestLocation.setSpeed(0);
                                    bestLocation.setTime(bestLocation.getTime() + 1);
                                    // length timer for next step
                                    gpsDeadline = SystemClock.elapsedRealtime() + 10000;
                                } else if (nmeaDeadline < SystemClock.elapsedRealtime() && "NMEA".equals(bestLocation.getProvider())) {
                                    force = true;
                                    bestLocation.setSpeed(0);
                                    bestLocation.setTime(bestLocation.getTime() + 1);
                                    // length timer for next step
                                    nmeaDeadline = SystemClock.elapsedRealtime() + 10000;
                                }
                            }
                        }
                        // Notifies with a copy taken outside lock, so observer threads do not see
                        // later changes to bestLocation.
                        if (force) {// status was changed
                            // force notify
                            Location locToNotify = new Location(getBestLocation());
                            notifyObservers(locToNotify);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.logException(tag, "locationSpeedCorrector " + e);
                    }
                }
            }
        });
        // From Android N on, satellite status uses GnssStatus: it counts satellites used and in
        // view into gpsLocation's extras and forwards to observers; onStopped also warns when GPS
        // is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gnssCallback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    int total = status.getSatelliteCount(), satellitesUsed = 0;
                    for (int i = total - 1; i >= 0; i--) {
                        if (status.usedInFix(i))
                            satellitesUsed++;
                    }

                    if (gpsLocation.getExtras() != null) {
                        if (gpsLocation.getExtras().containsKey("satellitesCount")) {
                            gpsLocation.getExtras().remove("satellitesCount");
                        }
                        gpsLocation.getExtras().putInt("satellitesCount", satellitesUsed);
                    }
                    if (gpsLocation.getExtras() != null) {
                        if (gpsLocation.getExtras().containsKey("SatAllCount")) {
                            gpsLocation.getExtras().remove("SatAllCount");
                        }
                        gpsLocation.getExtras().putInt("SatAllCount", total);
                    }
                    synchronized (observers) {
                        for (LocationObserver obs : observers)
                            if (obs != null)
                                try {
                                    obs.onSatellites(status);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                    }
                }

                @Override
                public void onStarted() {
                    synchronized (observers) {
                        for (LocationObserver obs : observers)
                            if (obs != null)
                                try {
                                    obs.onGnssStarted();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                    }
                }

                @Override
                public void onStopped() {
                    warnGpsDisabled();
                    synchronized (observers) {
                        for (LocationObserver obs : observers)
                            if (obs != null)
                                try {
                                    obs.onGnssStopped();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                    }
                }
            };
            locationManager.registerGnssStatusCallback(gnssCallback);

        } else {
            // The older GpsStatus listener is registered only below Android N.
            locationManager.addGpsStatusListener(gpsStatusListener);
        }

        // The corrector thread starts last, after every callback is registered.
        speedCorrectorThread.start();
    }

    /**
     * Undoes start: compass, corrector thread, satellite callback, fused updates, then NMEA and
     * GPS provider updates. running is cleared last.
     */
    public void stop() {
        try {
            sensorManager.unregisterListener(compassListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (speedCorrectorThread != null) {
            // The field is cleared before the interrupt, so a later start creates a fresh thread;
            // the old one leaves its loop once interrupted.
            Thread moribund = speedCorrectorThread;
            speedCorrectorThread = null;
            moribund.interrupt();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && locationManager != null && gnssCallback != null) {
            locationManager.unregisterGnssStatusCallback(gnssCallback);
        }
        // Only the listener start registered is removed: newer platforms reject GpsStatus calls.
        else if (locationManager != null && gpsStatusListener != null) {
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }

        // This must mirror the choice in start so the client that was started is the one stopped.
        if (AppUtils.isHmsAvailable(activity)) {
            removeHmsUpdates();
        } else if (AppUtils.isGmsAvailable(activity)) {
            removeGmsUpdates();
        }
        if (locationManager != null) {
            // Removes whichever NMEA listener registerGpsListeners added for this SDK level, then
            // the GPS provider updates.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) locationManager.removeNmeaListener(this);
            else if (nmeaListener != null) locationManager.removeNmeaListener(nmeaListener);
            locationManager.removeUpdates(this);
        }

        running = false;
    }

    /**
     * Ordered from best to worst reception; qualityOf picks the level from accuracy, with NONE for
     * no accuracy or more than 100 m.
     */
    public enum ReceptionQuality {
        GOOD, OK, WEAK, BAD, NONE
    }
}
