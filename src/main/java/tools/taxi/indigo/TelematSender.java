package tools.taxi.indigo;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Bundle;

/**
 * Podminene odeslani telematik: podle rychlosti, vzdalenosti, kurzu a baterie
 * porovnava s etalonovymi hodnotami a rozhoduje, zda odeslat telemat.
 */
public class TelematSender implements LocationTracker.LocationObserver {
    /**
     * Row range in telematLines that carries speedlevel values. A value of 0 in either field turns
     * speed-based row selection off.
     */
    public int minSpeedIndex;
    public int maxSpeedIndex;
    public int currentIndex;
    public int lastBattery;
    public int lineCount;
    public int pollCheck; // pouziva se pokud je naplnene pole pcheck tak se provadi kontrola stavu baterie na formu pro praci s parametry pcheck
    private AppSettings settings;
    private PacketParser sender;
    private Boolean enabled;
    public double lastDist;
    public double deltaDist;  //pouziva se pokud je naplnene pole deltadist tak se provadi kontrola vzdalenosti pro odesilani bacha na deltatime chodi tyz timer
    public float lastAngle;
    public float deltaAngle; // pouziva se pokud je naplnene pole deltacourse
    public String defaultLine = "deltatime:600|pcheck:1";
    public String currentLine = "deltatime:600|pcheck:1";
    /**
     * After each triggered send it is set to that fix's accuracy, so a later fix forces a send
     * only if its accuracy is worse.
     */
    public float accuracyLimit = 100.0f;// pouziva se pro kontrolu prijimaneho signalu lepsi = mensi
    final String logTag = this.getClass().getName();
    private Thread timerThread = null;
    /**
     * The last effective timer period. sendNowAndRestartTimer reuses it.
     */
    private long intervalMs = 60 * 1000L;
    /**
     * The timer thread waits on this object. notify wakes it early, and it then sends at once.
     */
    private Object lock = new Object();
    public String[] telematLines;

    public TelematSender(AppSettings settings, PacketParser packetParser) {

        enabled = false;
        this.settings = settings;
        sender = packetParser;
        initialize("");
    }

    /**
     * Vraci validitu dat pro odeslani
     *
     * @param bat
     * @param dist
     * @param angle
     * @return vraci true/false
     */
    public Boolean shouldSendTelemat(int bat, double dist, float angle, float accuracy) {

        // A battery change returns true at once, before the distance and course checks. Their
        // reference values are left unchanged on that call.
        Boolean flgSend = false;

        // kontrola presnosti signalu
        if (accuracyLimit < accuracy) {
            flgSend = true;
        }

        if (pollCheck != -1) {// kontola zmeny baterie

            if (bat != lastBattery) {
                lastBattery = bat;
                return true;
            }
        }

        if (this.deltaDist > 0) {

            // Example: lastDist 100 and deltaDist 50 trigger at dist 150 or more, and then 150
            // becomes the new reference.
            if (dist >= this.lastDist + this.deltaDist) {
                this.lastDist = dist;
                flgSend = true;
            }
        }

        if (this.deltaAngle > 0) {

            // The course change is taken the short way round 360. Example: lastAngle 350, angle 10
            // gives min(20, 340) = 20. With deltaAngle 15 a send is triggered and 10 becomes the
            // reference. Equal angles never trigger.
            if ((lastAngle > angle) && (Math.min((360 - lastAngle) + angle, lastAngle - angle) >= deltaAngle)) {
                this.lastAngle = angle;
                flgSend = true;
            }
            if ((lastAngle < angle) && (Math.min((360 - angle) + lastAngle, angle - lastAngle) >= deltaAngle)) {
                this.lastAngle = angle;
                flgSend = true;
            }
        }
        return flgSend;
    }

    /**
     * Precte rychlost a vraci cislo odpovidajici indexu SPEEDLEVEL, ktery
     * vyhovuje
     *
     * @param speed
     * @return index
     */
    public int findCurrentIndex(float speed) {

        // -1 means no speed row applies, and the caller then uses defaultLine.
        if ((minSpeedIndex == 0) || (maxSpeedIndex == 0)) {// neexistuje kontrola rychlosti
            currentIndex = -1;
            return -1;
        } else if (isBelowMinSpeed(speed)) {
            currentIndex = -1;
            return -1;
        } else if (isAboveMaxSpeed(speed)) {//vyssi nez nejvyssi
            currentIndex = lineCount;
            return currentIndex;
        } else {
            // Picks the highest row whose speedlevel does not exceed the speed, which assumes
            // speedlevels rise with the index. Example: speedlevels 0, 30, 60 in rows 1 to 3 and
            // speed 45 give 2.
            for (int i = minSpeedIndex; i <= maxSpeedIndex; i++) {
                if (speed >= Float.valueOf(AppUtils.getParam(telematLines[i], "speedlevel")))
                    currentIndex = i;
            }
            return currentIndex;
        }
    }

    @Override
    public void onLocationChanged(Location loc) {

    }

    @Override
    public void onLocationNotified(Location loc) {
        if (loc == null) {
            return;
        }

        String newTelematicLine = "";

        // normalize Location, missing values may appear
        if (!loc.hasSpeed()) {
            // Missing values get defaults. An accuracy of 100 equals the initial limit, so on its
            // own it does not force a send.
            loc.setSpeed(0);
        }
        if (!loc.hasAccuracy()) {
            loc.setAccuracy(100);
        }
        if (!loc.hasBearing()) {
            loc.setBearing(-1);
        }

        try {
            // Fixes lying within 0.01 degrees of zero latitude or zero longitude are ignored.
            if (isEnabled() && LocationTracker.hasFix) {
                // GPS status ok
                if (((LocationTracker.latitudeOf(loc) > 0.01) || (LocationTracker.latitudeOf(loc) < -0.01)) && ((LocationTracker.longitudeOf(loc) > 0.01) || (LocationTracker.longitudeOf(loc) < -0.01))) {
                    double dist;
                    // The distance comes from the stored "distance" setting, not from the fix. A
                    // missing or empty value counts as 0.
                    String temp = AppSettings.getSetting("settings", "distance");
                    if (temp == null || "".equals(temp))
                        dist = 0;
                    else
                        dist = AppUtils.toDouble(temp);
                    newTelematicLine = selectLineForSpeed(LocationTracker.speedKmh(loc));

                    if ("".equals(newTelematicLine)) // chrani proti nesmyslum v nastaveni
                        newTelematicLine = "deltatime:60|pcheck:1";

                    if (!currentLine.equals(newTelematicLine)) {
                        currentLine = newTelematicLine;
                        setEthalonValues(dist, LocationTracker.bearingOrZero(loc)); // pri zmene podminek v telematech je treba najprv nastavit etalonove hodnoty a potom startovat timer ktery vybira dalsi bod podle intervalu
                        startTimer(computeDeltaTime());
                    }
                    // The send itself is done by the timer thread. A notify only sends if that
                    // thread is currently waiting on lock.
                    if (shouldSendTelemat(settings.batteryLevel, dist, LocationTracker.bearingOrZero(loc), loc.getAccuracy()) && !"".equals(settings.serverAddress)) {
                        accuracyLimit = loc.getAccuracy();

                        synchronized (lock) {
                            lock.notify();

                        }
                    }
                }
            }
        } catch (Exception ex) {
            if (sender != null) {
                AppLogger.logException("TELEMAT", "telematExcept onLocationSignal:" + ex + " location " + loc.toString() + " NewTelematLine=" + newTelematicLine);
            }
        }

    }

    @Override
    public void onGpsStatus(int type, GpsStatus info) {

    }

    @Override
    public void onSatellites(GnssStatus snapshot) {

    }

    /**
     * Uloží záznam telematiky do settings
     *
     * @param telematLine
     * @return line
     */
    public String saveTelematLine(String telematLine) {

        AppSettings.putSetting("settings", "telemat", telematLine);
        return telematLine;
    }

    /**
     * Vybere řádek podle rychlosti
     *
     * @param speed
     * @return aktuální linka
     */
    public String selectLineForSpeed(float speed) {

        // A negative index selects defaultLine. Otherwise the row at the same index is used, since
        // the speed is unchanged.
        if (findCurrentIndex(speed) < 0)
            return defaultLine;
        return telematLines[findCurrentIndex(speed)];
    }

    public long computeDeltaTime() {
        final long updateInterval;
        // deltatime is in seconds. "deltatime:60" gives 60000 ms. A missing key gives -1, which
        // startTimer turns into 10000 ms.
        if ("".equals(AppUtils.getParam(currentLine, "deltatime"))) {//neni nastaveno nic hodnota = -1

            updateInterval = -1;
        } else {
            updateInterval = Long.valueOf(AppUtils.getParam(currentLine, "deltatime")) * 1000;

        }
        return updateInterval;

    }

    /**
     * Okamzite odesle telematiku a znovu spusti timer se stavajicim intervalem
     */
    public void sendNowAndRestartTimer() {
        try {
            if (sender != null) {
                sender.sendTelematics("0");
            }
        } catch (Exception e) {
        }
        startTimer(intervalMs);
    }

    /**
     * Zacatek sledovani, ktere slouzi k odesilani dat pro telematiky
     *
     * @param interval v ms
     */
    public void startTimer(long interval) {
        // The old thread is stopped first so that only one loop is sending. stopTimer clears
        // enabled, which is set again below.
        stopTimer();
        // Any period under 5000 ms, including -1, becomes 10000 ms. Example: 3000 becomes 10000,
        // while 60000 stays 60000.
        if (interval < 5000) {
            intervalMs = 10000;
        } else {
            intervalMs = interval;
        }

        enabled = true;
        timerThread = new Thread(new Runnable() {

            @Override
            synchronized public void run() {
                // Each round waits up to intervalMs or until notified, then sends once. A notify
                // therefore gives an immediate send and starts a new full wait.
                while (!Thread.currentThread().isInterrupted() && enabled) {
                    // na zacatku vzdy ceka po dobu intervalu
                    try {
                        if (lock != null || !enabled) {
                            try {
                                synchronized (lock) {
                                    lock.wait(intervalMs);
                                }
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                e.printStackTrace();
                            } catch (Exception e1) {
                                Thread.currentThread().interrupt();
                                e1.printStackTrace();
                            }
                            try {// mozna by se slusnalo synchronizovat s objektem packet parser
                                if (enabled && sender != null && !Thread.currentThread().isInterrupted()) {
                                    sender.sendTelematics("0");
                                }
                            } catch (Exception e) {
                            }
                        } else
                            Thread.sleep(1000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        AppLogger.logException(logTag, "TELEMAT 124 " + ex);
                    }
                }
            }
        });
        timerThread.start();
    }

    /**
     * Ukonceni timeru + wakeup
     */
    public void stopTimer() {
        try {
            enabled = false;
            synchronized (lock) {
                lock.notify();
            }

            if (timerThread == null)
                return;

            // enabled is shared and startTimer sets it true again right away. Only the interrupt
            // flag ends the old thread, even when it missed the notify.
            timerThread.interrupt(); // vazne nutno!
            timerThread = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onBatteryChanged(int battery) {

        try {
            // Apart from battery, the stored values are passed in. The distance check (lastDist
            // against itself), the course check (lastAngle against itself) and the accuracy check
            // (limit against itself) therefore cannot trigger here.
            if (isEnabled() && shouldSendTelemat(battery, lastDist, lastAngle, accuracyLimit) && !"".equals(settings.serverAddress)) {
                synchronized (lock) { // probudi timer, ktery odesle telematiku
                    lock.notify();
                }
            }
        } catch (Exception e) {
            if (sender != null) {
                AppLogger.logException("TELEMAT", "telematExcept onBattery:" + e);
            }
        }
    }


    /**
     * Pokud jsou naplnena pole deltadist and deltaangle pak se provede kontrola je taky treba aby kontrola zmeny baterie byla zakazana
     */
    public void setEthalonValues(double dist, float angle) {

        try {

            // Reference values are rebuilt from currentLine on each line change. A missing key
            // sets -1, which switches that check off.
            if ("".equals(AppUtils.getParam(currentLine, "pcheck"))) { // neni nastaveno nic hodnota = -1
                pollCheck = -1;
                lastBattery = -1;
            } else {
                pollCheck = Integer.parseInt(AppUtils.getParam(currentLine, "pcheck"));
                lastBattery = settings.batteryLevel;
            }

            if (!"".equals(AppUtils.getParam(currentLine, "deltadist"))) {
                lastDist = (double) Math.round(dist);
                deltaDist = (double) Math.round(Double.valueOf(AppUtils.getParam(currentLine, "deltadist")));

                // The threshold is rounded to whole metres and is at least 10. "deltadist:4.6"
                // gives 10, and "deltadist:25.4" gives 25.
                if (deltaDist < 10) {// korigace nasobku metru
                    deltaDist = 10;
                }
            } else {
                deltaDist = -1;
                lastDist = -1;
            }

            if (!"".equals(AppUtils.getParam(currentLine, "deltacourse"))) {

                lastAngle = angle;
                deltaAngle = Float.valueOf(AppUtils.getParam(currentLine, "deltacourse"));
            } else {
                deltaAngle = -1;
                lastAngle = -1;
            }
        } catch (Exception e) {
            if (sender != null) {
                AppLogger.logException("TELEMAT", "telematExcept SetEthalonValues:" + e + " dist=" + dist + " angel=" + angle);
            }

        }
    }

    @Override
    public void onGnssStopped() {
    }

    @Override
    public void onGnssStarted() {
    }

    @Override
    public void onQualityUpdate(LocationTracker.ReceptionQuality quality, float speed) {

    }

    @Override

    public void onProviderEnabled(String provider) {

    }


    @Override
    public void onProviderDisabled(String provider) {

    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /***************************************************************************************/

    /**
     * Kontroluje v poli rychlostních levelu jestli není rychlost vyšší než je
     * max dovolený level rychlosti v linkách pro odesílání telematik
     *
     * @param gpsSpeed
     * @return true kdyz je predana gps rychlost vyssi nez posledni index speedlevelu
     */
    public Boolean isAboveMaxSpeed(float gpsSpeed) {
        if (gpsSpeed >= Float.valueOf(AppUtils.getParam(telematLines[maxSpeedIndex], "speedlevel")))
            return true;
        return false;
    }

    /**
     * Kontroluje v poli rychlostních levelu jestli není rychlost nižší než je
     * min dovolený level rychlost v linkách pro odesílání telematik
     *
     * @param gpsSpeed
     * @return true kdyz je predana gps rychlost mensi nez nulty index speedlevelu
     */
    public Boolean isBelowMinSpeed(float gpsSpeed) {

        if (gpsSpeed < Float.valueOf(AppUtils.getParam(telematLines[minSpeedIndex], "speedlevel")))
            return true;
        return false;
    }

    /**
     * Nacte radky telematik (z nastaveni, nebo z predaneho textu, ktery ulozi)
     * a nastavi vychozi radek a rozsah indexu speedlevel
     *
     * @return true kdyz je za prvnim radkem aspon jeden dalsi
     */
    public Boolean initialize(String line) {

        // An empty argument reloads the stored setting. Otherwise real line breaks are turned into
        // the two characters "\n" and the text is stored. Rows are split on that two-character
        // sequence.
        if ("".equals(line)) {

            String setting = AppSettings.getSetting("settings", "telemat");
            telematLines = setting.split("\\\\n");
        } else {
            String setting = line.replace("\n", "\\n");
            saveTelematLine(setting);
            telematLines = setting.split("\\\\n");
        }

        // lineCount is the last row index, and row 0 is never used as a telemat row.
        lineCount = telematLines.length - 1;

        if (lineCount > 0) {

            // If row 1 has a speedlevel, speed rows start at 1 behind a built-in default. If row 1
            // has a deltatime but no speedlevel, it is the default, and speed rows start at 2 when
            // row 2 has a speedlevel; otherwise speed selection is off. A row 1 with neither keeps
            // the current and default lines but turns speed selection off.
            if (!"".equals(AppUtils.getParam(telematLines[1], "speedlevel")) || "".equals(AppUtils.getParam(telematLines[1], "deltatime"))) { // pokud je to delta time tak nejde o serazeni polozka speedlevel je vzdycky zacinajici na tretim poli
                if (!"".equals(AppUtils.getParam(telematLines[1], "speedlevel"))) {
                    currentLine = "deltatime:600|pcheck:1";
                    defaultLine = "deltatime:600|pcheck:1";
                    minSpeedIndex = 1;
                    maxSpeedIndex = lineCount;
                } else {
                    minSpeedIndex = 0;
                    maxSpeedIndex = 0;
                }
            } else {
                currentLine = telematLines[1];
                defaultLine = telematLines[1];

                if (lineCount > 1 && !"".equals(AppUtils.getParam(telematLines[2], "speedlevel"))) {
                    minSpeedIndex = 2;
                    maxSpeedIndex = lineCount;
                } else {
                    minSpeedIndex = 0;
                    maxSpeedIndex = 0;
                }
            }
            return true;
        }
        // With fewer than two rows the built-in default applies, and speed selection is off.
        currentLine = "deltatime:600|pcheck:1";
        defaultLine = "deltatime:600|pcheck:1";
        minSpeedIndex = 0;
        maxSpeedIndex = 0;
        return false;
    }

    public Boolean isEnabled() {
        return this.enabled;
    }
}
