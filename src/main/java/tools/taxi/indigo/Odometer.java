package tools.taxi.indigo;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.SystemClock;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class Odometer {

    /**
     * Log tag passed to AppLogger.logException by the free-wait timer task and the worker threads.
     */
    final String tag = getClass().getName();

    /**
     * Degrees-to-radians factor (pi / 180) used by the haversine formula in calcFromLocation and
     * computeTrack.
     */
    transient double degToRad = 0.017453292519943295;
    /**
     * Earth radius in meters, so the haversine result is in meters, the same unit as the HDOP
     * thresholds and the kilometre values the fare code multiplies by 1000.
     */
    transient double earthRadius = 6.372797560856E06;
    /**
     * computeTrack(false) sets this to 10. While it is positive, each accepted segment counts it
     * down and adds zero distance, so the next ten accepted hops move startLocation without being
     * billed.
     */
    int skipDist = 0;         //число пропусков на медленное движение
    transient boolean running = false;
    /**
     * True from the moment startWaitTimer schedules the free-wait task until cancelTimer runs.
     */
    boolean timerEnabled = false;
    public long Periodity = 1000L;                                     //Periodity in m-seconds
    /**
     * Period and first delay of the free-wait Timer in ms. startWaitTimer splits the per-minute
     * free-wait price into 60000 / startLoop ticks, which is 60 at 1000 ms.
     */
    public long startLoop = 1000L;
    /**
     * Replaced by startMotionThread, which cancels the previous thread first, so the field refers
     * to at most one thread; transient keeps it out of Java serialization.
     */
    public transient MotionThread motionThread = null;
    /**
     * Created by startWaitTimer. cancelTimer tolerates it being null by catching the exception.
     */
    public transient Timer timer = null;
    public long thisCalc = 0L;
    /**
     * Recycled and cleared by resetAll.
     */
    Bitmap bitMapCarolla = null;
    /**
     * The public nested objects below hold all order, GPS, tariff and cost state. The worker
     * threads and the timer task reach them through their owner reference, and resetLists and
     * resetAll return them to empty values.
     */
    public PreCalcState PreCalc = new PreCalcState();
    public GpsState Gps = new GpsState();
    public OrderInfo Info = new OrderInfo();
    public MeterState Life = new MeterState();
    public TariffInfo Tarif = new TariffInfo();
    public CostBreakdown anyCost = new CostBreakdown();
    public RunInfo Run = new RunInfo();
    public WaitInfo Wait = new WaitInfo();
    public TariffList tTariffs = new TariffList();
    public ZoneInfo PayZones = new ZoneInfo();
    public FreeWaitInfo FreeWait = new FreeWaitInfo();
    public RoundInfo TarifRound = new RoundInfo();

    /**
     * initDefaults runs while the lists are still null, which is harmless because it touches only
     * flags, the wait and the timer. resetLists(true) then allocates every list; later code such
     * as resetAll relies on that, because it clears the lists in place.
     */
    public Odometer(){
        initDefaults();
        resetLists(true);
    }

    /**
     * Reads the free-wait price per minute (startWaitTimer divides it into ticks) and protectSec;
     * the int cast drops any fraction, so 90.7 becomes 90. startMs is zeroed, and applyOrderInfo
     * moves startMs only when it is already above zero.
     */
    private void applyFreeWait(String freeWaitStr) {

        FreeWait.price = AppUtils.toDouble(AppUtils.getParam(freeWaitStr, "price"));
        FreeWait.protectSec = (int) AppUtils.toDouble(AppUtils.getParam(freeWaitStr, "protectSec"));
        FreeWait.startMs = 0;
    }

    /**
     * The method is read under the key "metod". An empty "final" field gives finalValue 0, which
     * makes pauseTrip's top-up to the final price zero.
     */
    private void applyRounds(String strRound) {

        TarifRound.method = AppUtils.getParam(strRound, "metod");
        TarifRound.roundValue = AppUtils.toDouble(AppUtils.getParam(strRound, "value"));
        if (!"".equals(AppUtils.getParam(strRound, "final"))) {
            TarifRound.finalValue = AppUtils.toDouble(AppUtils.getParam(strRound, "final"));
        } else {
            TarifRound.finalValue = 0;
        }

    }

    /**
     * Loads a run row, whose price accrueFare treats as a price per kilometre. The row price is
     * raised by anyCost.costAddToDistance at this moment only, so a surcharge changed later by
     * applyOrderInfo reaches Run.price at the next applyRun.
     */
    private void applyRun(String runStr) {
        new StringBuilder().append("SetRunStruct by ").append(runStr);
        Run.raw = runStr;
        Run.runId = AppUtils.getParam(runStr, "id");
        Run.name = AppUtils.getParam(Run.raw, "name");
        Run.group = AppUtils.getParam(Run.raw, "group");
        Run.distance = AppUtils.getParam(Run.raw, "distance");
        Run.locatePay = AppUtils.getParam(Run.raw, "LocatePay");
        Run.price = AppUtils.toDouble(AppUtils.getParam(Run.raw, "price"))+ anyCost.costAddToDistance;
        Run.priceMotion = AppUtils.getParam(Run.raw, "priceMotion");

        // An empty or literal "null" motion price becomes "0", so MotionThread adds nothing per
        // second for such rows.
        if (Run.priceMotion.equals("") || Run.priceMotion.toLowerCase().equals("null"))
            Run.priceMotion = "0";
    }


    /**
     * Measures a fix that onLocation has already stored in Gps.endLocation and returns the total
     * distance. When Life.pendingCalc is set, it does a single catch-up measurement through
     * computeTrack, first settling any pending server-time gap; otherwise it applies the speed,
     * HDOP, heading and wait-protection filters below before billing.
     */
    private double calcFromLocation(Location location) {
        if (Life.pendingCalc) {
            // An invalid fix during catch-up leaves pendingCalc set, so the next fix tries the
            // catch-up again.
            if (!AppUtils.isValidLocation(location)) {
                return getDistance();
            }

            new StringBuilder()
                    .append("Wait.state = ").append(Wait.isCalled())
                    .append(", Wait.allsec = ").append(Wait.milliSec)
                    .append(", Wait.Accumulate = ").append(Wait.accumulate)
                    .append(", Wait.SpeedOn = ").append(Wait.speedOn)
                    .append(",Wait.SpeedOff = ").append(Wait.speedOff)
                    .append(", Wait.BeepState = ").append(Wait.beepState);

            // beepState mirrors whether the wait has started: 1 when it has, 0 when it hasn't.
            // resetLists puts it at -1.
            if (Wait.isStarted()) Wait.beepState = 1;
            else Wait.beepState = 0;

            // Cleared here so that only this fix takes the catch-up path.
            Life.pendingCalc = false;
            //==Время с сервера==
            if (Wait.needsSync) {
                // Charges the waiting time missed since Wait.serverTime before measuring.
                // computeTrack(false) then arms skipDist, so the next ten accepted hops are not
                // billed.
                stopWaitTimerAndSync();
                return computeTrack(false);
            }
            else {
                return computeTrack(true);
            }
        } else {
            // Refreshing serverTime on every ordinary fix limits the gap that stopWaitTimerAndSync
            // can charge to the time since the last fix or wait tick.
            Wait.serverTime = AppUtils.nowIso();
            new StringBuilder()
                    .append("Calling Calculate Wait.state = ").append(Wait.isStarted())
                    .append(", Wait.MilliSec = ").append(Wait.milliSec)
                    .append(", Wait.Accumulate = ").append(Wait.accumulate)
                    .append(", Wait.SpeedOn = ").append(Wait.speedOn)
                    .append(",Wait.SpeedOff = ").append(Wait.speedOff)
                    .append(" Life.stat ").append(Life.state)
                    .append("\n").append(",CalcDistance.endSpeedMS*3.6 = ")
                    .append(Gps.speed * 3.6);

            // Gps.speed is in m/s and was set by the previous fix's updateSpeed; multiplying by
            // 3.6 gives km/h. Below 2 km/h (0.5 m/s gives 1.8) the fix is not measured and
            // startLocation stays put, so slow drift adds nothing.
            if (Gps.speed * 3.6 >= 2 && AppUtils.isValidLocation(location)) {
                // Haversine: d = 2R asin(sqrt(sin²(dLat/2) + cos lat1 cos lat2 sin²(dLon/2))). Two
                // points 0.001 degree of latitude apart give dLat 1.745e-5 rad, or about 111 m.
                double dLat = (Gps.startLocation.getLatitude() - Gps.endLocation.getLatitude()) * degToRad;
                double dLon = (Gps.startLocation.getLongitude() - Gps.endLocation.getLongitude()) * degToRad;
                double sinU = Math.sin(dLat * 0.5);
                double sinLon = Math.sin(dLon * 0.5);
                double cosLat = Math.cos(Gps.startLocation.getLatitude() * degToRad) * Math.cos(Gps.endLocation.getLatitude() * degToRad);
                double distance = earthRadius * 2 * Math.asin(Math.sqrt(sinU * sinU + cosLat * (sinLon * sinLon)));

                // A segment is accepted only when it is longer than 16 times the summed HDOP of
                // both ends, or when the heading turns by at least LocationTracker.turnLimit
                // degrees. With HDOP 2 and 3 the threshold is (2 + 3) * 16 = 80 m. Shorter hops
                // keep startLocation, so they add up until the chord crosses the threshold. The
                // bearing difference is taken around the circle: 350 and 10 give min(360 - 350 +
                // 10, 340) = 20.
                new StringBuilder()
                        .append("HDOP:").append(Gps.hdop)
                        .append(" vs ").append(Gps.endHdop);

                //==Фильтр по точности
                if (distance > (Gps.hdop + Gps.endHdop) * 16

                        || ((Gps.startLocation.getBearing() > Gps.endLocation.getBearing()) && (Math.min(360 - Gps.startLocation.getBearing() + Gps.endLocation.getBearing(), Gps.startLocation.getBearing() - Gps.endLocation.getBearing()) >= LocationTracker.turnLimit))
                        || ((Gps.startLocation.getBearing() < Gps.endLocation.getBearing()) && (Math.min(360 - Gps.endLocation.getBearing() + Gps.startLocation.getBearing(), Gps.endLocation.getBearing() - Gps.startLocation.getBearing()) >= LocationTracker.turnLimit))) {
                    // While skipDist is armed, the hop still counts as accepted and moves the
                    // start point, but its length is set to zero.
                    if (skipDist > 0) {
                        skipDist--;
                        distance = 0;
                    }
                    // The start point and its HDOP advance only for accepted hops. A rejected hop
                    // leaves them in place, so the next chord is measured from the old point.
                    Gps.startLocation = Gps.endLocation;
                    Gps.hdop = Gps.endHdop;

                    // With accumulate 0, a hop is always billed before protectPassed is set; after
                    // that it is billed only when countRun is 1.
                    if (Wait.accumulate == 0) {
                        if (((Wait.protectPassed && Wait.countRun == 1) || (!Wait.protectPassed))) {
                            addDistance(distance);
                            accrueFare(distance);
                        }
                    } else {
                        // With accumulate set, a hop is skipped only when protection has passed,
                        // the wait has started and countRun is not 1; in every other case it is
                        // billed.
                        if ((Wait.protectPassed && Wait.countRun == 1 && Wait.isStarted())
                                || (!Wait.protectPassed || !Wait.isStarted())) {
                            addDistance(distance);
                            accrueFare(distance);
                        }
                    }
                }
            }
            // The total is returned whether or not this hop was accepted.
            return getDistance();
        }
    }

    /**
     * Loads a wait row into Wait. protectSec and price stay as text and WaitThread parses them on
     * each tick. CountRun and calcSec go through Integer.parseInt, so a missing or non-integer
     * value throws NumberFormatException to the caller; only "acum" falls back to 0.
     */
    private void applyWait(String waitStr) {
        new StringBuilder().append("SetWaitString by ").append(waitStr);
        Wait.raw = waitStr;
        Wait.waitId = AppUtils.getParam(waitStr, "id");
        Wait.name = AppUtils.getParam(Wait.raw, "name");
        Wait.group = AppUtils.getParam(Wait.raw, "group");
        Wait.protectSec = AppUtils.getParam(Wait.raw, "protectSec");
        Wait.locatePay = AppUtils.getParam(Wait.raw, "LocatePay");
        Wait.price = AppUtils.getParam(Wait.raw, "price");
        if (Wait.price == null) {
            new StringBuilder().append("Wait.price = null  inSetWaitString ").append(waitStr);
        }
        Wait.speedOn = AppUtils.toDouble(AppUtils.getParam(Wait.raw, "SpeedOn"));
        Wait.speedOff = AppUtils.toDouble(AppUtils.getParam(Wait.raw, "SpeedOff"));
        Wait.countRun = Integer.parseInt(AppUtils.getParam(Wait.raw, "CountRun"));
        // WaitThread uses calcSec as its first interval in seconds: with 30, the first wait tick
        // comes 30 s after the wait starts.
        Wait.calcSec = Integer.parseInt(AppUtils.getParam(Wait.raw, "calcSec"));
        try {
            Wait.accumulate = Integer.parseInt(AppUtils.getParam(Wait.raw, "acum"));
        } catch (Exception e) {
            Wait.accumulate = 0;
        }
    }

    /**
     * Catch-up variant of calcFromLocation's measurement. It uses the same chord, but the
     * threshold is 6 times the HDOP sum (2 and 3 give 30 m instead of 80 m), and there is no speed
     * check and no wait-protection gate. With accumulate false it sets skipDist to 10 first, so
     * this hop, if accepted, is the first of ten billed at zero.
     */
    private double computeTrack(boolean accumulate) {
        if (!accumulate)
            skipDist = 10;
        double dLat = (Gps.startLocation.getLatitude() - Gps.endLocation.getLatitude()) * degToRad;
        double dLon = (Gps.startLocation.getLongitude() - Gps.endLocation.getLongitude()) * degToRad;
        double sinU = Math.sin(dLat * 0.5);
        double sinLon = Math.sin(dLon * 0.5);

        double cosLat = Math.cos(Gps.startLocation.getLatitude() * degToRad) * Math.cos(Gps.endLocation.getLatitude() * degToRad);
        double distance = earthRadius * 2 * Math.asin(Math.sqrt(sinU * sinU + cosLat * (sinLon * sinLon)));

        if (distance > (Gps.hdop + Gps.endHdop) * 6.0 ||

                ((Gps.startLocation.getBearing() > Gps.endLocation.getBearing()) && (Math.min(360 - Gps.startLocation.getBearing() + Gps.endLocation.getBearing(), Gps.startLocation.getBearing() - Gps.endLocation.getBearing()) >= LocationTracker.turnLimit))
                || ((Gps.startLocation.getBearing() < Gps.endLocation.getBearing()) && (Math.min(360 - Gps.endLocation.getBearing() + Gps.startLocation.getBearing(), Gps.endLocation.getBearing() - Gps.startLocation.getBearing()) >= LocationTracker.turnLimit))) {
            if (skipDist > 0) {
                skipDist--;
                distance = 0;
            }
            Gps.hdop = Gps.endHdop;
            Gps.startLocation = Gps.endLocation;
            addDistance(distance);
            accrueFare(distance);
        }
        Life.pendingCalc = false;
        return getDistance();
    }

    /**
     * Chooses the run row for locate. A single row is used as is, and "default" maps the zone to
     * "0" and takes the latest-started zero-distance row. Otherwise a search runs among rows whose
     * distance threshold has been reached, but only when the zone differs from the applied row's
     * LocatePay or Run.nextCheck has passed. accrueFare calls this method for every billed hop, so
     * nextCheck limits the search to once per 10 s within one zone.
     */
    public void selectRun(String locate) {
        if (Run.runs.size() == 1) {
            applyRun(Run.runs.get(0));
        } else {
            if (locate.equals("default")) {
                //==Пока решил тарифы р.п. пускать  в общие тарифы, если определения
                //-- не найдено
                Life.locateId = "0";
                String nearestRun = pickNearest(
                        filterByLocate(
                                filterZeroDistance(Run.runs), Life.locateId)).get(0)
                        .toString();
                // Setting nextCheck to the current time lets the next call with a real zone search
                // again straight away.
                Run.nextCheck = SystemClock.elapsedRealtime();
                applyRun(nearestRun);
            } else if (!locate.equals(Run.locatePay) || Run.nextCheck < SystemClock.elapsedRealtime()) {
                // finished is set below when no row is reachable and stays set until changeLocate
                // or resetLists clears it; until then this search is skipped.
                if (!Run.finished) {
                    ArrayList<String> reachedRuns = new ArrayList<>();
                    // Only the size of this list is used, to tell whether any row is reachable at
                    // all.
                    reachedRuns.addAll(filterByDistance(Run.runs, getDistance()));

                    if (reachedRuns.size() > 0) {
                        double MinDist = 0;
                        double MaxDist = 0;
                        int maxIndex = -1; // индекс ближайшего
                        int minIndex = -1; // индекс ближайшего во времени
                        Date MinTime = AppUtils.nowDate();
                        Date MaxTime = AppUtils.nowDate();
                        Date Now = AppUtils.nowDate();

                        ArrayList<String> candidates = new ArrayList<>();        //Массив - куда кидать результат поиска

                        // The candidates are the reachable rows of the widest reached threshold
                        // (filterByDistance). They are narrowed to rows that have started, or to
                        // future rows when none has (filterByNow), and ordered by the text of
                        // distance.
                        candidates.addAll(sortByDistance(filterByNow(filterByDistance(Run.runs, getDistance()))));
                        String maxDistStr = "";
                        String minDistStr = "";

                        // Two winners are tracked: maxDistStr among rows whose timeFrom has
                        // passed, and minDistStr among rows that start later. Both require the
                        // travelled meters to reach the row's threshold, which is converted from
                        // km (2.5 becomes 2500).
                        for (int i = 0; i < candidates.size(); i++) {
                            Date timeFrom = AppUtils.parseDate(AppUtils.getParam(candidates.get(i).toString(), "timeFrom"));
                            double Dist = AppUtils.toDouble(AppUtils.getParam(candidates.get(i).toString(), "distance")) * 1000;

                            new StringBuilder().append("try:").append(candidates.get(i).toString());


                            if (maxIndex == -1 && timeFrom.getTime() < Now.getTime()
                                    && getDistance() >= Dist) {
                                maxDistStr = candidates.get(i).toString();
                                new StringBuilder().append("first:").append(candidates.get(i).toString());
                                MaxTime = timeFrom;
                                maxIndex = i;
                                MaxDist = Dist;
                            } else if (timeFrom.getTime() < Now.getTime()
                                    && getDistance() >= Dist) {
                                // A later candidate replaces the held one when it starts no
                                // earlier or has a larger threshold. Holding a 5 km row from
                                // 08:00, a 3 km row from 09:00 replaces it by time; a 10 km row
                                // from 07:00 then replaces that one by distance once 10000 m are
                                // travelled.
                                if (MaxTime.getTime() <= timeFrom.getTime()
                                        || MaxDist < Dist) {
                                    new StringBuilder().append("set:").append(candidates.get(i).toString());
                                    maxDistStr = candidates.get(i).toString();
                                    MaxTime = timeFrom;
                                    maxIndex = i;
                                    MaxDist = Dist;
                                }
                            }
                            if (minIndex == -1 && timeFrom.getTime() > Now.getTime()
                                    && getDistance() >= Dist) {
                                minDistStr = candidates.get(i).toString();
                                MinTime = timeFrom;
                                minIndex = i;
                                MinDist = Dist;
                            } else if (timeFrom.getTime() > Now.getTime()
                                    && getDistance() >= Dist) {
                                if (MinTime.getTime() <= timeFrom.getTime()
                                        || MinDist < Dist) {
                                    minDistStr = candidates.get(i).toString();
                                    MinTime = timeFrom;
                                    minIndex = i;
                                    MinDist = Dist;
                                }
                            }
                        }

                        // A started row wins over a future one. Either choice pushes nextCheck
                        // 10000 ms ahead.
                        if (!maxDistStr.equals("")) {
                            new StringBuilder().append("end res1:").append(maxDistStr);
                            Run.nextCheck = SystemClock.elapsedRealtime() + 10000;
                            applyRun(maxDistStr);
                        } else if (!minDistStr.equals("")) {
                            Run.nextCheck = SystemClock.elapsedRealtime() + 10000;
                            applyRun(minDistStr);
                        }

                        candidates.clear();
                    } else {
                        Run.finished = true;
                    }
                    reachedRuns.clear();
                }
            }
        }
        // The wait row is re-picked when there is only one row, when locate differs from the
        // applied wait's LocatePay, or when no wait row has been applied yet. A row for the
        // current zone is preferred; pickNearest yields "" only for an empty list, and in that
        // case the latest-started row overall is used.
        if (Wait.waits.size() == 1) {
            applyWait(Wait.waits.get(0).toString());
        } else if (!locate.equals(Wait.locatePay) || Wait.raw == null) {
            // Failures from applyWait are caught here. Fields that applyWait set before the
            // failure keep their new values.
            try {
                String byLocate = pickNearest(
                        filterByLocate(
                                Wait.waits, Life.locateId)).get(0)
                        .toString();
                String any = pickNearest(Wait.waits).get(0).toString();
                if (!"".equals(byLocate)) {
                    applyWait(byLocate);
                } else if (!"".equals(any)) {
                    applyWait(any);
                }
            } catch (Exception e) {
                new StringBuilder().append("EXEPTION for waiting 1661 string ").append(e);
            }
        }
    }


    /**
     * Sets the current zone ("default" becomes "0") and re-picks both tariffs. Runs are chosen
     * only among zero-distance rows, so after a zone change billing uses the base run row until
     * accrueFare's selectRun finds a reachable one. The wait check compares the raw locate text,
     * not the mapped "0", with Wait.locatePay.
     */
    public void setLocate(String locate) {
        if (locate.equals("default")) {
            //==Пока решил тарифы р.п. пускать  в общие тарифы, если определения не найдено
            Life.locateId = "0";
        } else {
            Life.locateId = locate;
        }

        //====Тарифы рейсов
        if (Run.runs.size() == 1) {
            applyRun(Run.runs.get(0));
        } else {
            String nearestRun = pickNearest(
                    filterByLocate(
                            filterZeroDistance(Run.runs),
                            Life.locateId)).get(0)
                    .toString();
            Run.nextCheck = SystemClock.elapsedRealtime();
            applyRun(nearestRun);
        }

        if (Wait.waits.size() == 1) {
            applyWait(Wait.waits.get(0).toString());
        } else if (!locate.equals(Wait.locatePay)
                || Wait.raw == null) {
            try {
                String byLocate = pickNearest(
                        filterByLocate(
                                Wait.waits, Life.locateId)).get(0)
                        .toString();
                String any = pickNearest(
                        Wait.waits).get(0).toString();
                if (!"".equals(byLocate)) {
                    applyWait(byLocate);
                } else if (!"".equals(any)) {
                    applyWait(any);
                }

            } catch (Exception e) {
                new StringBuilder().append("EXEPTION for waiting 1505 string ").append(e);
            }
        }
    }

    /**
     * Returns the reachable run rows with the widest reached threshold, using the first of three
     * passes that finds any rows. Pass one takes rows of the current zone whose distance is zero
     * (written "0", "0.0" or "0,0") or whose threshold in meters is below dist plus 1 mm. Pass two
     * applies the same test to rows with LocatePay "null". Pass three takes every "null" row
     * whatever its distance.
     */
    ArrayList<String> filterByDistance(ArrayList<String> in, double dist) {

        ArrayList<String> res = new ArrayList<>();
        double maxDist = -1;
        for (int i = 0; i < in.size(); i++) {
            if (AppUtils.getParam(in.get(i).toString(), "LocatePay").equals(Life.locateId)
                    && (AppUtils.getParam(in.get(i).toString(), "distance").equals("0")
                    || AppUtils.getParam(in.get(i).toString(), "distance").equals("0.0")
                    || AppUtils.getParam(in.get(i).toString(), "distance").equals("0,0")
                    || AppUtils.toDouble(AppUtils.getParam(in.get(i).toString(), "distance")) * 1000 < dist + 0.001)) {

                res.add(in.get(i).toString());
                // maxDist tracks the largest threshold in km; the 0.0001 margin stops equal values
                // from replacing each other through rounding noise.
                if (maxDist < AppUtils.toDouble(AppUtils.getParam(in.get(i).toString(), "distance")) - 0.0001) {
                    maxDist = AppUtils.toDouble(AppUtils.getParam(in.get(i).toString(), "distance"));
                }
            }
        }

        if (res.size() == 0) {
            maxDist = -1;
            for (int i = 0; i < in.size(); i++) {
                if (AppUtils.getParam(in.get(i).toString(), "LocatePay").equalsIgnoreCase("null")
                        && (AppUtils.getParam(in.get(i).toString(), "distance").equals("0")
                        || AppUtils.getParam(in.get(i).toString(), "distance").equals("0.0")
                        || AppUtils.getParam(in.get(i).toString(), "distance").equals("0,0")
                        || AppUtils.toDouble(AppUtils.getParam(in.get(i).toString(), "distance")) * 1000 < dist + 0.001)) {

                    res.add(in.get(i).toString());

                    if (maxDist < AppUtils.toDouble(AppUtils.getParam(in.get(i).toString(), "distance")) - 0.0001) {
                        maxDist = AppUtils.toDouble(AppUtils.getParam(in.get(i).toString(), "distance"));
                    }
                }
            }
        }

        if (res.size() == 0) {
            maxDist = -1;
            for (int i = 0; i < in.size(); i++) {
                if (AppUtils.getParam(in.get(i).toString(), "LocatePay").equalsIgnoreCase("null")) {

                    res.add(in.get(i).toString());
                    if (maxDist < AppUtils.toDouble(AppUtils.getParam(in.get(i).toString(), "distance")) - 0.0001) {
                        maxDist = AppUtils.toDouble(AppUtils.getParam(in.get(i).toString(), "distance"));
                    }
                }
            }

        }


        // Reached only when no row has LocatePay "null" and no row of the current zone is
        // reachable.
        if (res.size() == 0) return filterByLocate(in, Life.locateId);

        /**
         * Тарифы только максимальной дальности
         */
        maxDist = maxDist - 0.0001;
        // Rows below the largest threshold are removed and ties are kept: with reached rows of 0,
        // 3 and 5 km after 6000 m, only the 5 km rows remain. The loop runs backwards so that each
        // removal leaves the unvisited indexes in place.
        if (res.size() > 1) {
            for (int i = (res.size() - 1); i >= 0; i--) {
                if (maxDist > AppUtils.toDouble(AppUtils.getParam(res.get(i).toString(), "distance"))) {
                    res.remove(i);
                }

            }
        }


        if (res.size() == 0) return filterByLocate(in, Life.locateId);


        return res;
    }

    /**
     * Загрузить таблицу тарифов
     * @param markupIds
     */
    public void loadTariffs(String markupIds) {

        // markupIds is a comma-separated list of markup ids to switch on, matched
        // case-insensitively. Each table row holds the tariff, its state ("off", "on", or
        // "lockedON" after lockTariffs) and isviewed, which defaults to "1".
        if (markupIds == null)
            markupIds = "";
        // An empty id list splits into one empty string, which matches only a row whose id reads
        // as empty. Ids are not trimmed, so " 7" does not match "7".
        String[] enabledIds = markupIds.split(",");

        tTariffs.tariffs.clear();
        // Replaces the row list with the markup rows of the current pay group from "tarifs_add".
        tTariffs.tariffs.addAll(TariffStore.queryTariffs(Life.session, "tarifs_add", "group_t", Life.getPayGroup(), false));

        tTariffs.count = tTariffs.tariffs.size();

        if (tTariffs.count != 0) {
            // The inner loop puts each row into the first empty slot, which for row i is slot i,
            // so table rows follow the order of tariffs.
            tTariffs.table = new String[tTariffs.count][3];
            for (int i = 0; i < tTariffs.count; i++) {
                String tariff = tTariffs.tariffs.get(i).toString();
                for (int j = 0; j < tTariffs.count; j++) {
                    if (tTariffs.table[j][0] == null) {
                        tTariffs.table[j][0] = tariff;
                        tTariffs.table[j][1] = "off"; //включение

                        for (String enabledId : enabledIds) {
                            if (AppUtils.getParam(tariff, "id").equalsIgnoreCase(enabledId)) {
                                tTariffs.table[j][1] = "on"; //включение
                                break;
                            }
                        }

                        tTariffs.table[j][2] = AppUtils.getParam(tariff, "isviewed");
                        if (tTariffs.table[j][2].equals("")) {
                            tTariffs.table[j][2] = "1";
                        }
                        tariff = tTariffs.table[j][0];
                        break;
                    }
                }
            }

        }
        // lockTariffs then turns every switched-on row whose metod is "!" into "lockedON".
        lockTariffs();
    }

    /**
     * Загружает список ожиданий
     */
    public void loadWaitList() {
        // Replaces the wait rows with those of the current pay group, sorted by the text of
        // timeFrom.
        Wait.waits.clear();
        Wait.waits.addAll(TariffStore.queryTariffs(Life.session, "tarifs_wait", "group_t", Life.getPayGroup(), true));

        ArrayList<String> temp = new ArrayList<>();
        // sortByTimeFrom sorts Wait.waits in place and returns that same list, so the rows are
        // copied into temp before the clear; clearing first would empty the result as well.
        temp.addAll(sortByTimeFrom(Wait.waits));

        Wait.waits.clear();
        for (int i = 0; i < temp.size(); i++)
            Wait.waits.add(temp.get(i).toString());

        // refreshWait then applies the row for the current zone from the new list.
        refreshWait();
    }

    /**
     * загрузить список свободного ожидания
     */
    public void loadFreeWaitList() {
        FreeWait.items.clear();
        // Same load, copy and refill as loadWaitList, for the free-wait rows; refreshFreeWait then
        // applies one of them.
        FreeWait.items.addAll(TariffStore.queryTariffs(Life.session, "tarifs_freewait", "group_t", Life.getPayGroup(), true));

        ArrayList<String> temp = new ArrayList<>();
        temp.addAll(sortByTimeFrom(FreeWait.items));

        FreeWait.items.clear();
        for (int i = 0; i < temp.size(); i++)
            FreeWait.items.add(temp.get(i).toString());

        refreshFreeWait();
    }

    /**
     * Загрузить список скругления
     * @param locateId
     */
    public void loadRounds(String locateId) {
        TarifRound.rounds.clear();

        // Only rows for locateId are kept, or the "null" rows when the zone has none, before the
        // same copy-and-refill sort.
        TarifRound.rounds.addAll(filterByLocate(TariffStore.queryTariffs(Life.session, "tarifs_rounds", "group_t", Life.getPayGroup(), true), locateId));

        ArrayList<String> temp = new ArrayList<>();
        temp.addAll(sortByTimeFrom(TarifRound.rounds));

        TarifRound.rounds.clear();
        for (int i = 0; i < temp.size(); i++)
            TarifRound.rounds.add(temp.get(i).toString());

        refreshRounds();
    }

    /**
     * Загрузить список рейсов
     * @param locate
     */
    public void loadRunList(String locate) {
        Run.runs.clear();
        // Same copy-and-refill sort for the run rows of the current pay group.
        Run.runs.addAll(TariffStore.queryTariffs(Life.session, "tarifs_runs", "group_t", Life.getPayGroup(), false));
        ArrayList<String> temp = new ArrayList<>();
        temp.addAll(sortByTimeFrom(Run.runs));
        Run.runs.clear();
        for (int i = 0; i < temp.size(); i++)
            Run.runs.add(temp.get(i).toString());

        // An empty locate is treated as "default", which setLocate maps to zone "0".
        if (locate.equals(""))
            setLocate("default");
        else
            setLocate(locate);
    }

    /**
     * Загружает платные зоны. Зоны группы null добавляются,
     * только если нет зоны без LocatePay и LocatePay2
     */
    public void loadZones() {
        PayZones.zoneList.clear();
        ArrayList<String> all = new ArrayList<>();
        all.addAll(TariffStore.queryTariffs(Life.session, "tarifs_locate", "group_t", Life.getPayGroup(), true));
        // A row whose LocatePay and LocatePay2 are both "null" keeps the null-group rows out of
        // the list.
        boolean addNullGroups = true;
        for (int i = 0; i < all.size(); i++) {
            new StringBuilder().append("gets:").append(all.get(i).toString());
            String locateFrom = AppUtils.getParam(all.get(i).toString(), "LocatePay");
            String locateTo = AppUtils.getParam(all.get(i).toString(), "LocatePay2");
            if (locateFrom.equalsIgnoreCase("null")
                    && locateTo.equalsIgnoreCase("null")) {
                addNullGroups = false;
            }
        }
        // When allowed, null-group rows are added ahead of all others. applyZones scans this list
        // in order and stops at the first row whose two zone fields are both "null".
        if (addNullGroups) {
            for (int i = 0; i < all.size(); i++) {
                if ("null".equalsIgnoreCase(AppUtils.getParam(all.get(i).toString(), "group"))) {
                    PayZones.zoneList.add(all.get(i).toString());
                }
            }
        }
        for (int i = 0; i < all.size(); i++) {
            if (!"null".equalsIgnoreCase(AppUtils.getParam(all.get(i).toString(), "group"))) {
                PayZones.zoneList.add(all.get(i).toString());
            }
        }
    }


    /**
     * MotionThread.cancel only clears the thread's active flag. The thread notices within one 500
     * ms sleep, and this method returns without waiting for it.
     */
    public void stopMotionThread() {
        try {
            if (motionThread == null) return;
            motionThread.cancel();
            motionThread = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void startMotionThread() {

        // Stopping first leaves a single MotionThread referenced by the field.
        stopMotionThread();

        motionThread = new MotionThread(this);
        motionThread.start();

    }

    public void lockTariffs() {
        if (tTariffs.table == null) return;

        if (tTariffs.count == 0) return;

        for (int id = 0; id < tTariffs.count; id++) {
            try {
                if (tTariffs.table[id][0] == null) continue;
                if (tTariffs.table[id][2].equals("0")) continue;
                String metod = AppUtils.getParam(tTariffs.table[id][0], "metod");
                String value = tTariffs.table[id][1];

                if (metod.equals("!"))
                    if (value.equals("on")) tTariffs.table[id][1] = "lockedON";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stopRunning() {
        try {
            running = false;
        }
        catch(Exception ignored){

        }
    }

    /**
     * runningSince uses elapsedRealtime, the monotonic clock since boot, so changes to the wall
     * clock do not shift it.
     */
    public void startRunning(){
        stopRunning();
        Life.runningSince = SystemClock.elapsedRealtime();
        running = true;
    }

    /**
     * Saves the PAUSED state, stops counting and re-arms firstFix. The first fix after resuming
     * therefore seeds a new start point instead of bridging the paused stretch.
     */
    public void pauseTrip(){
        changeState(OrderState.PAUSED);
        Gps.counting = Boolean.FALSE;
        Gps.firstFix = Boolean.TRUE;
        // roundFinal tops the price up to the final value of the rounding row. A final value of
        // 30000 at tariff power 1 and a computePrice of 25000 give 5000; at or above the final
        // value the top-up is 0.
        if (computePrice(false) < applyTariffPower(TarifRound.finalValue)){
            anyCost.roundFinal = applyTariffPower(TarifRound.finalValue) - computePrice(false);
        }
        else{
            anyCost.roundFinal = 0;
        }
        // stopRunning and resetWait also stop the WaitThread, so no wait is charged while the trip
        // is paused.
        stopRunning();
        Wait.resetWait();
    }


    /**
     * Применяет включённые надбавки к начислению
     * @param addDouble начисление
     * @return начисление с надбавками
     */
    public double applyTariffPercent(double addDouble) {
        // Rows act in table order on the running amount. A "%" row adds value percent and records
        // the addition in adding_p: two 10% rows on 100 give 110, then 121, and adding_p grows by
        // 21. A "/" row scales the amount to value percent (50 halves it) without touching
        // adding_p, so its position relative to the "%" rows changes the result.
        double adding = 0;
        if (tTariffs.count != 0) {
            for (int i = 0; i < tTariffs.count; i++) {
                // Only rows switched on ("on" or "lockedON") whose LocatePay is the current zone
                // or "null" take part.
                if (tTariffs.table[i][0] != null
                        && ((tTariffs.table[i][1].equals("on")) || (tTariffs.table[i][1].equals("lockedON")))) {
                    String Locate = AppUtils.getParam(tTariffs.table[i][0], "LocatePay");
                    //==В тех же рп или в общем действие==
                    if (Life.locateId.equals(Locate) || Locate.equals("null")) {
                        String metod = AppUtils.getParam(tTariffs.table[i][0], "metod");
                        double value = AppUtils.toDouble(AppUtils.getParam(tTariffs.table[i][0], "value"));

                        if (metod.equals("%")) {
                            // The anyCost monitor is shared with applyZones and the CostBreakdown
                            // totals, so they never see adding_p half-updated.
                            synchronized (anyCost) {
                                adding = addDouble * value / 100;
                                anyCost.adding_p = anyCost.adding_p + adding;
                                addDouble = addDouble + adding;
                            }
                        }

                        if (metod.equals("/")) {
                            addDouble = (addDouble * value) / 100;
                        }
                    }
                }
            }
        }
        new StringBuilder().append("").append(addDouble);
        return addDouble;
    }

    /**
     * Сделать сброс поездки
     * @param changeTariff изменнить тариф или нет
     */
    public void resetTrip(Boolean changeTariff) {
        // The running flag, the wait, its thread and the motion thread are stopped before costs
        // and distance are cleared.
        resetGps();
        resetCosts();

        setDistance(0d);
        Life.endTime = 0;
        Life.startTime = 0;
        Life.MovingMilliSeconds = 0;
        Wait.utilMs = 0;
        Wait.milliSec = 0;

        // Both sums restart at the minimum price with tariff power applied: a price of "150" at
        // power 1.5 gives 225.
        Life.setSumm(applyTariffPower(AppUtils.toDouble(Tarif.price)));
        Life.setPaid(applyTariffPower(AppUtils.toDouble(Tarif.price)));

        // With changeTariff set, startOdometer resumes counting in the current zone.
        if (changeTariff)
            startOdometer(Life.locateId);
    }


    /**
     * Применение скруглений
     * @param price цена заказа
     * @return цена заказа с учетом скруглении
     */
    public double applyRounding(double price) {
        // A roundValue below 0.9 means rounding is off; refreshRounds sets -1 when there are no
        // rows.
        double round = price;

        if (TarifRound.roundValue < 0.9)
            return round;

        // ">" rounds up when the remainder exceeds 0.9 and otherwise rounds down to the step: with
        // step 50, 347 becomes 350 and 300.5 becomes 300.
        if (TarifRound.method.equals(">")) {
            if ((price % TarifRound.roundValue) > 0.9)
                round = price + TarifRound.roundValue
                        - (price % TarifRound.roundValue);
            else
                round = price - (price % TarifRound.roundValue);
        }

        // "<" always rounds down: 347 with step 50 becomes 300.
        if (TarifRound.method.equals("<"))
            round = price - (price % TarifRound.roundValue);

        // "=" rounds up when the remainder is more than half the step: with step 50, 347
        // (remainder 47) becomes 350 and 320 becomes 300, and exactly half rounds down. A zero
        // remainder makes the ratio infinite, which leaves the price unchanged.
        if (TarifRound.method.equals("=")) {
            if ((TarifRound.roundValue / (price % TarifRound.roundValue)) < 2) {
                round = price + TarifRound.roundValue
                        - (price % TarifRound.roundValue);
            } else {
                round = price - (price % TarifRound.roundValue);
            }
        }

        // "." works the same except that exactly half rounds up: 325 becomes 350 here but 300
        // under "=". Any other method text returns the price unchanged.
        if (TarifRound.method.equals(".")) {
            if ((TarifRound.roundValue / (price % TarifRound.roundValue)) > 2) {
                round = price - (price % TarifRound.roundValue);
            } else {
                round = price + TarifRound.roundValue
                        - (price % TarifRound.roundValue);
            }
        }

        return round;
    }

    /**
     * Установить точность
     * @param HDOP точность
     */
    public void setHdop(float HDOP) {
        Gps.hdop = HDOP;
    }

    /**
     * Устанавливает расстояние
     * @param replaceDistance расстояние
     * @return расстояние
     */
    public double setDistance(double replaceDistance) {
        // Sets the total directly, without the doubling that addDistance applies in the shift
        // band.
        Gps.distance = replaceDistance;
        return Gps.distance;
    }

    /**
     * Установить значение HDOP конечной точки
     * @param endHdop значение HDOP
     */
    public void setEndHdop(float endHdop) {
        Gps.endHdop = endHdop;
    }

    /**
     * While a preCalc price is set, zone changes are ignored. Otherwise the new zone clears
     * Run.finished so selectRun searches again, and applyZones recomputes zone surcharges, with
     * upd telling whether this is the start zone. The wait row is refreshed in both cases, and any
     * exception is dropped.
     */
    public void changeLocate(String locate, Boolean upd) {
        try {
            if (Info.preCalc.equals("")) {
                Life.locateId = locate;
                Run.finished = Boolean.FALSE;
                applyZones(upd);
            }
            refreshWait();
        } catch (Exception ignored) {

        }
    }

    /**
     * Parses an order record into Info and the meter. upd false means a new order: timestamp comes
     * from "atm" or the current time, and the state becomes ACCEPTED. upd true means an update:
     * the tariff power is swapped inside the sums and the original timestamp is kept. A preCalc
     * value fixes the price outright; without one, the meter bills.
     */
    public void applyOrderInfo(String data, Boolean upd, long feedSeconds) {

        new StringBuilder().append("SetOrderInfo: ").append(data);
        // feedseconds is appended only when the record lacks it, so later reads of rawData find a
        // value.
        if (AppUtils.getParam(data, "feedseconds").equals(""))
            Info.rawData = data + "|feedseconds:" + feedSeconds;
        else
            Info.rawData = data;
        Info.orderId = AppUtils.getParam(Info.rawData, "id");
        Info.city = AppUtils.getParam(Info.rawData, "city");
        Info.phone = AppUtils.getParam(Info.rawData, "phone");
        Info.addressFrom = AppUtils.getParam(Info.rawData, "adrFrom");
        Info.addressTo = AppUtils.getParam(Info.rawData, "adrTo");
        Info.addressMid = AppUtils.getParam(Info.rawData, "adrMid");
        Info.distance = AppUtils.getParam(Info.rawData, "dist");
        Info.orderTime = AppUtils.getParam(Info.rawData, "timeL");
        Info.info = AppUtils.getParam(Info.rawData, "info");
        Info.preCalcInfo = AppUtils.getParam(Info.rawData, "preCalc_info");
        Info.checks = AppUtils.getParam(Info.rawData, "chks");


        // markupAllowed keeps its previous value when the field is absent. For isbeznalpay, "1"
        // sets cashless and "2" sets bank payment, and an absent field clears both.
        if (!"".equals(AppUtils.getParam(Info.rawData, "markupAllow"))) {
            if ("true".equals(AppUtils.getParam(Info.rawData, "markupAllow"))) {
                Info.setMarkupAllowed(true);
            } else {
                Info.setMarkupAllowed(false);
            }
        }

        if (!"".equals(AppUtils.getParam(Info.rawData, "isbeznalpay"))) {
            if ("1".equals(AppUtils.getParam(Info.rawData, "isbeznalpay"))) {
                Info.setCashless(true);

            } else {
                Info.setCashless(false);

            }
            if ("2".equals(AppUtils.getParam(Info.rawData, "isbeznalpay"))) {
                Info.setBankPayment(true);
            } else {
                Info.setBankPayment(false);
            }
        } else {
            Info.setCashless(false);
            Info.setBankPayment(false);
        }

        String payKey = AppUtils.getParam(Info.rawData, "payGroup");
        // A missing or "null" pay group falls back to "1". Every TariffStore query uses this
        // group.
        if (payKey.equals("null") || payKey.equals("")) {
            payKey = "1";
        }
        Life.setPayGroup(payKey);

        if (upd) {
            // On an update, the minimum price is taken out at the old tariff power and put back at
            // the new one: price 100 moving from power 1 to 1.5 raises both sums by 50.
            Life.addSumm(-applyTariffPower(AppUtils.toDouble(Tarif.price)));
            Life.addPaid(-applyTariffPower(AppUtils.toDouble(Tarif.price)));
            if (AppUtils.getParam(Info.rawData, "tariffPower").equals("")) {
                Info.tariffPower = 1.0;
            } else {
                Info.tariffPower = AppUtils.toDouble(AppUtils.getParam(Info.rawData, "tariffPower"));
            }
            Life.addSumm(applyTariffPower(AppUtils.toDouble(Tarif.price)));
            Life.addPaid(applyTariffPower(AppUtils.toDouble(Tarif.price)));

            new StringBuilder().append("update:").append(Info.timestamp);
        } else {

            if (AppUtils.getParam(Info.rawData, "tariffPower").equals("")) {
                Info.tariffPower = 1.0;
            } else {
                Info.tariffPower = AppUtils.toDouble(AppUtils.getParam(Info.rawData, "tariffPower"));
            }
            if (AppUtils.getParam(Info.rawData, "atm").equals("")) {
                Info.timestamp = AppUtils.currentTimeMillis();
            } else {
                Info.timestamp = Long.valueOf(AppUtils.getParam(Info.rawData, "atm"));
            }

            new StringBuilder().append("set:").append(Info.timestamp);
        }
        // Writes the timestamp into the record, so updates, which skip the new-order branch, keep
        // the same value.
        if (AppUtils.getParam(Info.rawData, "atm").equals(""))
            Info.rawData = Info.rawData + "|atm:" + Info.timestamp;
        new StringBuilder().append("report:").append(Info.rawData);

        // Without an order time, feedSeconds comes from data. With one, it is the seconds from
        // timestamp to the order time, parsed as "dd.MM.yyyy HH:mm" or else
        // "yyyy-MM-dd'T'HH:mm:ss"; a time in neither form counts as the one feedSeconds gives.
        if (Info.orderTime.equals("")) {

            if (AppUtils.getParam(Info.rawData, "feedseconds").equals("")) {
                Info.feedSeconds = 0;
            } else {
                Info.feedSeconds = Long.valueOf(AppUtils.getParam(Info.rawData, "feedseconds"));
            }

        } else {
            String pattern = "dd.MM.yyyy HH:mm";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            java.util.Date date = null;
            try {
                date = sdf.parse(Info.orderTime);
            } catch (Exception e100) {
                pattern = "yyyy-MM-dd'T'HH:mm:ss";
                sdf.applyPattern(pattern);
                try {
                    date = sdf.parse(Info.orderTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                    date = new java.util.Date(Info.timestamp + (long) AppUtils.toDouble(AppUtils.getParam(Info.rawData, "feedseconds")) * 1000);
                }
            }
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date);
            // An order time 15 minutes after timestamp gives 900; an order time in the past gives
            // a negative value.
            Info.feedSeconds = (cal1.getTimeInMillis() - Info.timestamp) / 1000;

            // An armed free wait (startMs above zero) is moved to the order time plus protectSec;
            // protectSec 300 adds 300000 ms.
            if (FreeWait.startMs > 0)
                FreeWait.startMs = cal1.getTimeInMillis() + (FreeWait.protectSec * 1000L);
        }

        //==Применять платежи и начисления==
        if (AppUtils.getParam(Info.rawData, "discont").equals(""))
            Info.setBalance(0);
        else
            Info.setBalance(AppUtils.toDouble(AppUtils.getParam(Info.rawData, "discont")));

        //==Применять сдвиги по координатам==
        if (AppUtils.getParam(Info.rawData, "shiftDistanc").equals("")) {
            Info.shiftDistance = 0;
        } else {
            // A positive value turns on the double counting between 999 and 3001 m in addDistance
            // and accrueFare; a non-integer text throws NumberFormatException.
            Info.shiftDistance = Integer.parseInt(AppUtils.getParam(Info.rawData, "shiftDistanc"));
        }

        //==Онлайн приветствие==
        if (AppUtils.getParam(Info.rawData, "greeting").equals("")) {
            Info.greeting = "";
        } else {
            Info.greeting = AppUtils.getParam(Info.rawData, "greeting");
        }

        if (AppUtils.getParam(Info.rawData, "costadd").equals("")) {
            anyCost.costAdd = 0;
        } else {
            // costadd is scaled by tariff power, while costaddminimal and costadd2distanc are
            // taken as given; costadd2distanc reaches Run.price only at the next applyRun.
            anyCost.costAdd = applyTariffPower(AppUtils.toDouble(AppUtils.getParam(Info.rawData, "costadd")));
        }

        if (AppUtils.getParam(Info.rawData, "costaddminimal").equals("")) {
            anyCost.costAddMinimal = 0;
        } else {
            anyCost.costAddMinimal = AppUtils.toDouble(AppUtils.getParam(Info.rawData, "costaddminimal"));
        }

        if (AppUtils.getParam(Info.rawData, "costadd2distanc").equals("")) {
            anyCost.costAddToDistance = 0;
        } else {
            anyCost.costAddToDistance = AppUtils.toDouble(AppUtils.getParam(Info.rawData, "costadd2distanc"));
        }

        new StringBuilder().append("Info.insidefromarray = ").append(Info.rawData);

        // The display texts are reset here and rebuilt from the parsed fields below, so an update
        // keeps no text from the previous record.
        Info.routeText = "";
        Info.routeLabel = "Маршрут:    ";
        Info.distanceLabel = "Дистанция:    ";
        Info.timeLabel = "Время:        ";
        Info.infoLabel = "Информация:    ";
        Info.summary = "";
        Info.shortText = "";


        // setSelfTime stores "" for a null value.
        Life.setSelfTime(AppUtils.getParam(Info.rawData, "selftime"));

        if (!Info.city.equals(""))
            Info.routeText = Info.routeText + Info.city + " "
                    + Info.addressFrom;
        else
            Info.routeText = Info.routeText + Info.addressFrom;

        if (!Info.addressMid.equals(""))
            Info.routeLabel = Info.routeLabel + Info.addressMid;
        else
            Info.routeLabel = "";

        if (!Info.distance.equals(""))
            Info.distanceLabel = Info.distanceLabel + Info.distance + " км";
        else
            Info.distanceLabel = "";


        // payFixed keeps its previous value (-1 after resetLists) when the field is absent;
        // accrueFare treats any value above -1 as a fixed price.
        if (!"".equals(AppUtils.getParam(Info.rawData, "payFiding"))) {
            Info.payFixed = AppUtils.toDouble(AppUtils.getParam(Info.rawData, "payFiding"));
        }


        if (!AppUtils.getParam(Info.rawData, "prePay").equals("")) {
            Info.prePay = AppUtils.getParam(Info.rawData, "prePay");

            // A range such as "200-500" gives prePayMin 200 and prePayMax 500. A single value sets
            // only the minimum and puts prePayMax at -1, which accrueFare reads as no upper bound.
            if (Info.prePay.indexOf("-") != -1) {

                String[] foundPrepay = Info.prePay.split("\\-");
                Info.prePayMin = AppUtils.toDouble(foundPrepay[0]);
                Info.prePayMax = AppUtils.toDouble(foundPrepay[1]);
            } else {
                Info.prePayMin = AppUtils.toDouble(AppUtils.getParam(Info.rawData, "prePay"));
                Info.prePayMax = -1;
            }
        }

        if (!Info.orderTime.equals("")) {
            String timeText = Info.orderTime;
            Info.timeLabel = Info.timeLabel + timeText;
            try {
                String pattern = "dd.MM.yyyy HH:mm";
                SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                java.util.Date date = null;
                try {
                    date = sdf.parse(Info.orderTime);
                } catch (Exception e) {
                    pattern = "yyyy-MM-dd'T'HH:mm:ss";
                    sdf.applyPattern(pattern);
                    date = sdf.parse(Info.orderTime);
                }
                // The time is shown as "HH:mm (dd.MM.yyyy)" after the same two input patterns as
                // above are tried; if both fail, the raw text is shown.
                pattern = "HH:mm (dd.MM.yyyy)";
                sdf.applyPattern(pattern);
                timeText = sdf.format(date);
            } catch (Exception ign) {

            }
            Info.routeText = "НА " + timeText + " " + Info.routeText;
        } else {
            Info.timeLabel = "";
        }

        if (!Info.info.equals(""))
            Info.infoLabel = Info.infoLabel + Info.info;
        else
            Info.infoLabel = "";
        Info.summary = Info.routeText;

        // When the record has preCalc and this is an update of an order that already had one, the
        // old amount is swapped for the new one in both sums. Otherwise the sums are set to
        // preCalc, overriding the minimum price, and a new order becomes ACCEPTED. The state is
        // assigned directly, without the save that changeState performs.
        if (!AppUtils.getParam(Info.rawData, "preCalc").equals("")) {
            //==Предварительный расчет==
            if (upd && !Info.preCalc.equals("")) {
                //==Убрать прежнюю сумму==
                Life.addSumm(-AppUtils.toDouble(Info.preCalc));
                Life.addPaid(-AppUtils.toDouble(Info.preCalc));

                Info.preCalc = AppUtils.getParam(Info.rawData, "preCalc");

                //==Добавить новую сумму==
                Life.addSumm(AppUtils.toDouble(Info.preCalc));
                Life.addPaid(AppUtils.toDouble(Info.preCalc));

            } else {
                if (!upd) {
                    Life.state = OrderState.ACCEPTED;
                }
                PreCalc.recalc = Boolean.FALSE;
                PreCalc.valid = Boolean.TRUE;
                Info.preCalc = AppUtils.getParam(Info.rawData, "preCalc");
                Life.setSumm(AppUtils.toDouble(Info.preCalc));
                Life.setPaid(AppUtils.toDouble(Info.preCalc));
            }
        } else {
            // With no preCalc, meter billing in accrueFare and MotionThread is enabled.
            Info.preCalc = "";

            if (!upd) {
                setState(OrderState.ACCEPTED);
                PreCalc.recalc = Boolean.FALSE;
                PreCalc.valid = Boolean.TRUE;
            }
        }


    }

    /**
     * Returns "|addId:" followed by the enabled markup ids, e.g. "|addId:3,7", or "" when none is
     * enabled.
     */
    public String getAddIdSuffix() {
        String val = buildIdList();
        if (!val.equals(""))
            val = "|addId:" + val;
        return val;
    }

    public void updateSpeed(float speedMeterPerSecond) {
        Gps.speed = speedMeterPerSecond;
        // The two speeds form a hysteresis: at or below speedOn a wait is requested, above
        // speedOff it ends, and between them the state is kept. With speedOn 5 and speedOff 10, a
        // speed of 7 km/h changes nothing.
        double speedKmPerHour = speedMeterPerSecond * 3.6;

        //==Постой==
        if (speedKmPerHour <= Wait.speedOn) {
            // startWait runs only when no wait is called yet, so repeated slow fixes do not
            // restart the WaitThread and its first interval.
            if (!Wait.isCalled()) {
                Wait.startWait(this);
            }
            return;
        }

        //==Выезжаем==
        if (speedKmPerHour > Wait.speedOff) {
            if (Wait.isCalled()) {
                Wait.resetWait();
                // Without accumulation, the protection period and the stopped time restart at each
                // stop. With accumulation, milliSec carries over, so protection can pass across
                // several short stops.
                if (Wait.accumulate == 0) {
                    Wait.protectPassed = Boolean.FALSE;
                    Wait.milliSec = 0;
                }
                Wait.isPaused = Boolean.FALSE;
            }
        }
    }


    /**
     * The band check runs after the first addition, so a hop that lifts the total from 950 to 1050
     * m is counted twice, giving 1150.
     */
    public double addDistance(double d) {
        Gps.distance = Gps.distance + d;

        //==Удвоение расстояния в диапазоне 1-3 км при сдвиге дистанции==
        if (Info.shiftDistance > 0 && Gps.distance > 999.0 && Gps.distance < 3001.0)
            Gps.distance = Gps.distance + d;

        return Gps.distance;
    }

    /**
     * Picks the minimum tariff for the pay group and zone, sets Tarif and the starting sums, then
     * reloads every tariff list for that group. Any exception skips the remaining loads without a
     * trace; Tarif.raw ends as the chosen row text, or "null" if no row was chosen before the
     * exception.
     */
    public String applyTariffGroup(Boolean upd, String locate) {

        String calculatedTariff = "null";
        try {
            // The session id fetched here is what every later TariffStore query receives.
            Life.session = AppUtils.session.sessionId();
            new StringBuilder().append("SetTariffGroup( update = ").append(upd).append(", locat = ").append(locate).append(")");
            new StringBuilder().append("SetTariffGroup( update = ").append(upd).append(", locat = ").append(locate).append(")");

            ArrayList<String> minTariffs = new ArrayList<>();

            minTariffs.addAll(filterByLocate(TariffStore.queryTariffs(Life.session, "tarifs_min", "group_t", Life.getPayGroup(), false), locate));

            if (minTariffs.size() == 1) {
                calculatedTariff = minTariffs.get(0).toString();
            } else {
                calculatedTariff = pickNearest(minTariffs).get(0).toString();
            }


            if (!"null".equals(calculatedTariff)) {
                Tarif.raw = calculatedTariff;
                Tarif.tariffId = AppUtils.getParam(calculatedTariff, "id");
                Tarif.name = AppUtils.getParam(calculatedTariff, "name");
                Tarif.group = AppUtils.getParam(calculatedTariff, "group");
                Tarif.timeFrom = AppUtils.getParam(calculatedTariff, "timeFrom");
                Tarif.distance = AppUtils.getParam(calculatedTariff, "distance");
                Tarif.price = AppUtils.getParam(calculatedTariff, "price");

                if (upd) {
                    // On an update the sums are only raised to the new minimum, never lowered.
                    if ((Life.getSumm() < applyTariffPower(AppUtils.toDouble(AppUtils.getParam(calculatedTariff, "price"))))) {
                        Life.setSumm(applyTariffPower(AppUtils.toDouble(AppUtils.getParam(calculatedTariff, "price"))));
                    }
                    if ((Life.getPaid() < applyTariffPower(AppUtils.toDouble(AppUtils.getParam(calculatedTariff, "price"))))) {
                        Life.setPaid(applyTariffPower(AppUtils.toDouble(AppUtils.getParam(calculatedTariff, "price"))));
                    }
                } else {
                    // A new order without preCalc starts at the minimum price with power applied;
                    // with preCalc it starts at the preCalc amount.
                    if (Info.preCalc.equals("")) {
                        Life.setSumm(applyTariffPower(AppUtils.toDouble(AppUtils.getParam(calculatedTariff, "price"))));
                        Life.setPaid(applyTariffPower(AppUtils.toDouble(AppUtils.getParam(calculatedTariff, "price"))));
                    } else {
                        Info.preCalc = AppUtils.getParam(Info.rawData, "preCalc");
                        Life.setSumm(AppUtils.toDouble(Info.preCalc));
                        Life.setPaid(AppUtils.toDouble(Info.preCalc));
                    }
                }


                // Order matters here. loadRunList's setLocate still picks the wait from the old
                // list, which loadWaitList then replaces and re-picks. loadTariffs receives the
                // ids enabled in the old table, so enabled markups survive the reload.
                loadRunList(locate);

                loadWaitList();

                loadFreeWaitList();

                loadTariffs(buildIdList());

                loadZones();

                loadRounds(locate);
            }

        } catch (Exception e) {
            new StringBuilder().append("Exception SetTariffGroup(update = ").append(upd).append("locat = ").append(locate).append(")");
            new StringBuilder().append("Exception SetTariffGroup on: ").append(Info.rawData);

        }


        Tarif.raw = calculatedTariff;
        return calculatedTariff;
    }


    /**
     * Stores data as Life.session for TariffStore queries and returns it unchanged;
     * applyTariffGroup replaces it with AppUtils.session's id.
     */
    public String setTariffsPacket(String data) {
        new StringBuilder().append("SetTarifsPacket:").append(data);
        Life.session = data;
        return data;
    }

    /**
     * Entry point for each fix. The first valid fix only seeds the start point, and a switch to or
     * from the "NMEA" provider reseeds it, so no hop is measured across sources. Any other fix at
     * new coordinates becomes endLocation and is measured; a fix at the same coordinates is
     * ignored.
     */
    public double onLocation(Location place) {
        //==Первая координата с GPS допускается сразу==
        if (Gps.firstFix){
            if (AppUtils.isValidLocation(place)){
                // The fix is copied, and later fixes replace this reference rather than modify it.
                Gps.startLocation = new Location(place);
                // HDOP is read from the fix's extras under the key "HDOP".
                setHdop(place.getExtras().getFloat("HDOP"));
                // A missing bearing becomes 0 so the turn test has a number to compare.
                if (!Gps.startLocation.hasBearing()) {
                    Gps.startLocation.setBearing(0);
                }
                updateSpeed(place.getSpeed());
                Gps.provider = place.getProvider();
                Gps.firstFix = Boolean.FALSE;

            }
            // An invalid first fix leaves firstFix set, so the next fix is tried as the seed.
            return getDistance();
        }
        //==При переходе на NMEA или с него точка отсчёта сбрасывается==
        if (!Gps.provider.equals(place.getProvider())
                && (place.getProvider().equals("NMEA")
                || Gps.provider.equals("NMEA"))){
            // The new source's fix becomes the start point; nothing is measured or billed for it.
            Gps.startLocation = new Location(place);
            setHdop(place.getExtras().getFloat("HDOP"));
            if (!Gps.startLocation.hasBearing()) {
                Gps.startLocation.setBearing(0f);
            }
            Gps.provider = place.getProvider();
        }
        else if (Gps.startLocation.getLatitude() != place.getLatitude() ||
                Gps.startLocation.getLongitude() != place.getLongitude()){
            //==Начинаем считать==
            Gps.endLocation = new Location(place);
            //Если нет направления, берём направление первичной точки
            if (!Gps.endLocation.hasBearing()) Gps.endLocation.setBearing(Gps.startLocation.getBearing());
            // The end point's HDOP goes to endHdop, and the filter sums it with the start HDOP.
            setEndHdop(place.getExtras().getFloat("HDOP"));
            // calcFromLocation still sees Gps.speed from the previous fix, because updateSpeed
            // runs only below.
            Life.lastCalc = calcFromLocation(place);
        }
        updateSpeed(place.getSpeed());
        return getDistance();
    }

    /**
     * Sorts the rows in place by the text of their distance and returns the same list. Each sort
     * key carries the row's original index under "index", which is read back to rebuild the order.
     * Lists of zero or one row are returned untouched.
     */
    ArrayList<String> sortByDistance(ArrayList<String> in) {
        if (in.size() <= 1) return in;

        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            list.add(AppUtils.getParam(in.get(i).toString(), "distance") + "_index:" + i);
        }
        Collections.sort(list);
        ArrayList<String> sorted = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            for (int j = 0; j < in.size(); j++) {
                if (Integer.parseInt(AppUtils.getParam(list.get(i).toString(), "index")) == j) {
                    sorted.add(in.get(j).toString());
                    break;
                }
            }
        }
        in.clear();
        for (int i = 0; i < sorted.size(); i++) {
            in.add(sorted.get(i).toString());
        }
        return in;
    }

    //==Доп сборы==
    public void updateExtraCosts() {

        // Each surcharge tops summ up to a floor instead of adding a fixed amount. base uses the
        // previous exCostLevel, because it is read before the level update. Level floor 500, summ
        // 300 and exCostLocate 50 give 150. Start floor 400 with base 300 gives 100. With both start
        // and stop prices, the larger one is taken (applyZones has applied tariff power to both).
        double base = Life.getSumm() + anyCost.exCostLevel;

        // exCostLevel (уровни)
        if (PayZones.exLevelPrice > 0) {
            // The level top-up uses the current summ plus the exCostLocate from the previous call.
            // When exLevelPrice is 0, exCostLevel keeps its previous value, unlike the bridge and
            // zone parts, which are zeroed.
            if (PayZones.exLevelPrice >= Life.getSumm() + anyCost.exCostLocate) {
                anyCost.exCostLevel = PayZones.exLevelPrice - Life.getSumm() - anyCost.exCostLocate;
            } else {
                anyCost.exCostLevel = 0;
            }
        }

        // exCostBridge (мосты)
        if (PayZones.exBridgePrice > 0) {
            if (PayZones.exBridgePrice > base) {
                anyCost.exCostBridge = PayZones.exBridgePrice - base;
            } else {
                anyCost.exCostBridge = 0;
            }
        } else {
            anyCost.exCostBridge = 0;
        }

        // exCostLocate (старт и остановка в рп)
        if (PayZones.exStartPrice > 0 &&
                PayZones.exStopPrice > 0) {

            double addAnyCost = Math.max(PayZones.exStartPrice, PayZones.exStopPrice);

            if (addAnyCost >= base) {
                anyCost.exCostLocate = addAnyCost - base;
            } else {
                anyCost.exCostLocate = 0;
            }
        } else {
            if (PayZones.exStartPrice > 0) {
                if (PayZones.exStartPrice >= base) {
                    anyCost.exCostLocate = PayZones.exStartPrice - base;
                } else {
                    anyCost.exCostLocate = 0;
                }
            }
            else {
                // With only a stop price the same floor rule applies: stop 400 and base 450 give
                // 0.
                if (PayZones.exStopPrice > 0) {
                    if (PayZones.exStopPrice >= base) {
                        anyCost.exCostLocate = PayZones.exStopPrice - base;
                    } else {
                        anyCost.exCostLocate = 0;
                    }
                } else {
                    anyCost.exCostLocate = 0;
                }
            }
        }

    }

    /**
     * Same text sort as sortByDistance, keyed on timeFrom, but without the shortcut for short
     * lists; every load method uses it before storing rows.
     */
    ArrayList<String> sortByTimeFrom(ArrayList<String> in) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            list.add(AppUtils.getParam(in.get(i).toString(), "timeFrom") + "_index:" + i);
        }
        Collections.sort(list);
        ArrayList<String> sorted = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            for (int j = 0; j < in.size(); j++) {
                if (Integer.parseInt(AppUtils.getParam(list.get(i).toString(), "index")) == j) {
                    sorted.add(in.get(j).toString());
                    break;
                }
            }
        }
        in.clear();
        for (int i = 0; i < sorted.size(); i++) {
            in.add(sorted.get(i).toString());
        }
        return in;
    }


    /**
     * Bills one accepted hop of deltaDist meters, and only when there is no preCalc. In the shift
     * band the delta is doubled here as well, on top of the doubling addDistance already applied
     * to the total.
     */
    public void accrueFare(double deltaDist) {
        double distanceStop = getDistance();
        if (this.Info.shiftDistance > 0) {
            if (getDistance() > 999.0 && getDistance() < 3001.0) {
                deltaDist = deltaDist + deltaDist;
            }
        }
        if (this.Info.preCalc.equals("")) {
            // Tarif.distance is the distance in km that the minimum price includes; 2 gives 2000
            // m.
            double freeDistance = AppUtils.toDouble(this.Tarif.distance) * 1000;
            double markedUpFare;
            double fare;
            if (distanceStop >= freeDistance) {
                // A hop that crosses that boundary is billed only beyond it: with 2000 m included,
                // a total of 2100 m and a 300 m hop bill 100 m.
                if (distanceStop - deltaDist < AppUtils.toDouble(Tarif.distance) * 1000)
                    deltaDist = getDistance() - AppUtils.toDouble(Tarif.distance) * 1000;
                selectRun(Life.locateId);
                // The fare is kilometres times the run price with tariff power: 250 m at price 20
                // gives 5. runCost gets the plain fare and paid gets the marked-up one.
                fare = (deltaDist / 1000) *
                        applyTariffPower(Run.price);
                anyCost.runCost += fare;
                markedUpFare = applyTariffPercent( fare );
                Life.addPaid(markedUpFare);

                if (Info.payFixed > -1 || Info.prePayMin > -1) {

                    // With a prepay range, summ stays pinned at prePayMin until the total passes
                    // prePayMax km and then grows by each fare. With only a minimum, summ is
                    // pinned while paid is below prePayMin.
                    if (Info.prePayMin > -1) {
                        if (Info.prePayMax > -1) {
                            if (getDistance() <= Info.prePayMax * 1000) {
                                Life.setSumm(applyTariffPower( Info.prePayMin ));
                            } else {
                                Life.addSumm(markedUpFare);
                            }
                        } else {
                            if (Life.getPaid() < applyTariffPower(Info.prePayMin))
                                Life.setSumm(applyTariffPower( Info.prePayMin));
                            else
                                Life.addSumm(markedUpFare);
                        }
                    }
                    // summ is set to payFixed with tariff power applied while paid is below it;
                    // after that the charge is added, unless the prepay block above added it.
                    if (Info.payFixed > -1) {
                        if ((Life.getPaid() < applyTariffPower( Info.payFixed))) {
                            Life.setSumm(applyTariffPower( Info.payFixed));
                        } else if (Info.prePayMin <= -1)
                            Life.addSumm(markedUpFare);
                    }
                } else {
                    Life.addSumm(markedUpFare);
                }

            } else {
                // Inside the included distance the minimum price already covers the base fare, so
                // summ gets only the markup part: a fare of 30 with a 10% markup adds 3, and paid
                // stays as it is.
                selectRun(Life.locateId);
                fare = (deltaDist / 1000) *
                        applyTariffPower( Run.price);
                markedUpFare = applyTariffPercent(fare);

                if (fare < markedUpFare) {
                    Life.addSumm(markedUpFare - fare);
                }
            }
            // The zone surcharges are recomputed against the new summ.
            updateExtraCosts();
        }
    }

    /**
     * The stack lookup only feeds the log text. startTime is set only on the first start, so a
     * restart after a pause keeps it. The trip goes (back) to INRUN, the wait starts at once, and
     * any running motion thread is replaced.
     */
    public void startOdometer(String newLocate) {
        String FullClass = Thread
                .currentThread().getStackTrace()[2].getClassName();
        String SubClass  =
                FullClass
                        .substring(FullClass.lastIndexOf(".") + 1);
        String call = Thread.currentThread().getStackTrace()[2]
                .getMethodName();
        int ln_now = Thread.currentThread().getStackTrace()[2]
                .getLineNumber();

        new StringBuilder().append("Odometr start call (")
                .append(SubClass).append(".").append(call)
                .append("():").append(ln_now).append(")");
        // The free-wait timer stops once the trip starts.
        cancelTimer();

        // roundFinal is set only by pauseTrip, so resuming drops the pause top-up.
        anyCost.roundFinal = 0;
        Life.locateId = newLocate;
        // selectRun picks the run row for the new zone before counting resumes.
        selectRun(newLocate);
        Gps.counting = Boolean.TRUE;
        if (Life.startTime == 0){
            Life.startTime = AppUtils.currentTimeMillis();
        }

        startRunning();
        changeState(OrderState.INRUN);
        // The wait started here ends at the first speed update above Wait.speedOff.
        Wait.startWait(this);
        startMotionThread();
    }

    /**
     * Стоп таймер ожидания и начать синхронизацию времени
     */
    public void stopWaitTimerAndSync() {
        // Charges the wait time between Wait.serverTime, read as UTC, and now. An unparseable
        // stamp clears needsSync without a charge; a gap of 5 s or less leaves needsSync set for a
        // later call.
        synchronized (this) {
            if (Wait.needsSync) {

                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date date = null;
                try {
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    date = df.parse(Wait.serverTime);
                } catch (Exception ignored) {
                    Wait.needsSync = Boolean.FALSE;
                    return;
                }
                Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal1.setTime(date);

                long gapMs = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis()
                        - cal1.getTimeInMillis();
                if (gapMs > (5 * 1000)) {

                    Wait.needsSync = Boolean.FALSE;
                    Wait.utilMs += gapMs;
                    Wait.milliSec += gapMs;
                    // The per-minute wait price is spread over the gap: price 10 and a 90000 ms
                    // gap give 60000 / 90000 = 0.667 gaps per minute and a charge of 15. This
                    // charge checks neither protectSec nor the order state.
                    double pricePerMinute = applyTariffPower( AppUtils.toDouble(Wait.price) );
                    //==Начисляем ожидание за пропущенное время==
                    double gapsPerMinute = (60000 / (double) gapMs);
                    double charge = (pricePerMinute / gapsPerMinute);
                    anyCost.waitCost += charge;
                    Life.addSumm(charge);
                    Life.addPaid(charge);
                    // The stamp moves to now, so the same gap cannot be charged twice.
                    Wait.serverTime = AppUtils.nowIso();
                }
            }
        }
    }

    /**
     * Clears the order completely. resetLists(false) runs last and repeats much of this work, so
     * its values win where the two differ; for example, Wait.calcSec ends at 0, not 1.
     */
    public void resetAll() {

        Life.state = OrderState.NULL;
        resetGps();

        //==Списки==
        PayZones.zoneList.clear();
        Run.runs.clear();
        Wait.waits.clear();

        Wait.milliSec = 0;
        Wait.resetWait();
        Wait.serverTime = "";
        Wait.needsSync = Boolean.FALSE;
        Wait.isPaused = Boolean.FALSE;
        Wait.protectPassed = Boolean.FALSE;
        Wait.utilMs = 0;
        Wait.calcSec = 1;

        FreeWait.items.clear();
        FreeWait.protectSec = 0;
        FreeWait.startMs = 0;
        FreeWait.price = 0;

        tTariffs.table = null;

        Wait.resetWait();
        cancelTimer();
        Periodity = 1000;
        Tarif.price = "null";
        Tarif.distance = "null";
        Tarif.timeFrom = "null";
        Tarif.group = "null";
        Tarif.name = "null";
        Tarif.tariffId = "null";
        Tarif.raw = "null";

        Life.session = "";
        Life.detail = "";

        Life.setSelfTime("");

        Life.endTime = 0;
        Life.startTime = 0;
        Life.setSumm(0);
        Life.setPaid(0);
        Info.shiftDistance = 0;
        Info.greeting = "";
        Life.locateId = "";

        Life.setPayGroup("null");

        Life.lastCalc = 0;
        setDistance(0.0);

        Info.shortText = "";
        Info.summary = "";
        Info.preCalcInfo = "";
        Info.preCalc = "";
        Info.checks = "";
        Info.info = "";
        Info.orderTime = "";
        Info.distance = "";
        Info.addressMid = "";
        Info.addressTo = "";
        Info.addressFrom = "";
        Info.phone = "";
        Info.city = "";
        Info.rawData = "";
        Info.orderId = "";
        Info.isConfirmed = Boolean.FALSE;
        PayZones.exBridgePrice = 0;
        PayZones.exLevelPrice = 0;
        PayZones.exStopPrice = 0;
        PayZones.exStartPrice = 0;

        // recycle frees the bitmap's pixels, and the field is then nulled so it is not recycled
        // twice.
        if (bitMapCarolla != null)
            bitMapCarolla.recycle();

        bitMapCarolla = null;

        resetLists(false);
    }

    /**
     * Определяет доплаты платных зон для текущего рп и запоминает их.
     *
     * @param isStart определяет, стартуем ли мы сейчас или стартовали ранее
     */
    public void applyZones(Boolean isStart) {
        // Holds the anyCost monitor so the CostBreakdown totals never see half-set zone prices.
        // Stop, bridge and level prices and finalLocate are cleared first; exStartPrice and
        // firstLocate keep their values unless a start-zone row sets them.
        synchronized (anyCost) {

            Boolean matched = false;
            new StringBuilder().append("Begin... for ").append(Life.locateId);
            PayZones.exStopPrice = 0;
            anyCost.finalLocate = 0;
            PayZones.exBridgePrice = 0;
            PayZones.exLevelPrice = 0;
            String locateFromPayment = "";
            String locateToPayment = "";
            if (!Life.locateId.equals("")) {
                // Rows are scanned in loadZones order, and the first row whose two zone fields are
                // both "null" ends the scan. A row matches when its LocatePay or LocatePay2 is the
                // current zone. Every matching row is applied, so later rows override earlier
                // ones, except for exLevelPrice, which keeps the highest.
                for (int i = 0; i < PayZones.zoneList.size(); i++) {
                    locateFromPayment = AppUtils.getParam(PayZones.zoneList.get(i).toString(), "LocatePay");
                    locateToPayment = AppUtils.getParam(PayZones.zoneList.get(i).toString(), "LocatePay2");

                    if ((locateFromPayment).equalsIgnoreCase("null") && (locateToPayment).equalsIgnoreCase("null")) {
                        break;
                    }
                    if (locateFromPayment.equals(Life.locateId) || (locateToPayment.equals(Life.locateId) && !locateToPayment.equalsIgnoreCase("null"))) {

                        new StringBuilder().append("finding equals ").append(PayZones.zoneList.get(i).toString());
                        String typeCalc = AppUtils.getParam(PayZones.zoneList.get(i).toString(), "typeCalc");
                        if (isStart) {
                            new StringBuilder().append("It is Start point. Type of Calc ").append(typeCalc);
                            new StringBuilder().append("LocatePay =  ").append(Life.locateId);
                            // At the start, each matching row's typeCalc goes into typeCalcs,
                            // which only resetLists clears. The start zone is remembered for the
                            // checks made on later calls.
                            if (!typeCalc.equals("") && !typeCalc.equalsIgnoreCase("null")) {
                                PayZones.typeCalcs.add(typeCalc);
                            }
                            PayZones.startLocate = Life.locateId;
                            // typeCalc must be an integer: Integer.parseInt throws
                            // NumberFormatException for an empty or "null" value, and the
                            // exception leaves this method (changeLocate swallows it).
                            int n = Integer.parseInt(typeCalc);
                            // Start codes: 0 sets firstLocate only, 1 and 3 set finalLocate only,
                            // and 2 sets both. 10 and 13 set the start price, 11 sets the stop
                            // price and clears the start price, and 12 sets both to the same
                            // amount. Every price goes through tariff power.
                            switch (n) {
                                case 0:
                                    anyCost.firstLocate = applyTariffPower(AppUtils.toDouble(AppUtils.getParam(PayZones.zoneList.get(i).toString(), "price")));
                                    anyCost.finalLocate = 0;
                                    break;
                                case 1:
                                    anyCost.firstLocate = 0;
                                    anyCost.finalLocate = applyTariffPower(AppUtils.toDouble(AppUtils.getParam(PayZones.zoneList.get(i).toString(), "price")));
                                    break;
                                case 2:
                                    anyCost.firstLocate = applyTariffPower(AppUtils.toDouble(AppUtils.getParam(PayZones.zoneList.get(i).toString(), "price")));
                                    anyCost.finalLocate = applyTariffPower(AppUtils.toDouble(AppUtils.getParam(PayZones.zoneList.get(i).toString(), "price")));
                                    break;
                                case 3:
                                    anyCost.firstLocate = 0;
                                    anyCost.finalLocate = applyTariffPower(AppUtils.toDouble(AppUtils.getParam(PayZones.zoneList.get(i).toString(), "price")));
                                    break;
                                case 10:
                                case 13:
                                    PayZones.exStartPrice = applyTariffPower(AppUtils.toDouble(AppUtils.getParam(PayZones.zoneList.get(i).toString(), "price")));
                                    break;
                                case 11:
                                    PayZones.exStopPrice = applyTariffPower(AppUtils.toDouble(AppUtils.getParam(PayZones.zoneList.get(i).toString(), "price")));
                                    PayZones.exStartPrice = 0;
                                    break;
                                case 12:
                                    PayZones.exStartPrice = PayZones.exStopPrice = applyTariffPower(AppUtils.toDouble(AppUtils.getParam(PayZones.zoneList.get(i).toString(), "price")));
                                    break;
                                default:
                                    break;
                            }

                        } else {
                            // Codes on later calls: 1 and 2 set finalLocate, 11 and 12 set the
                            // stop price, and 3, 13 and 22 depend on the start recorded above.
                            int n = Integer.parseInt(typeCalc);
                            switch (n) {
                                case 1:
                                case 2:
                                    anyCost.finalLocate = applyTariffPower(AppUtils.toDouble(AppUtils.getParam(PayZones.zoneList.get(i).toString(), "price")));
                                    break;
                                case 3:
                                    // Code 3 charges finalLocate only when the trip started with a
                                    // code-3 row and is back in the start zone.
                                    if (PayZones.typeCalcs.contains("3") && PayZones.startLocate.equals(Life.locateId)) {
                                        anyCost.finalLocate = applyTariffPower(AppUtils.toDouble(AppUtils.getParam(PayZones.zoneList.get(i).toString(), "price")));
                                    }
                                    break;
                                case 11:
                                case 12:
                                    PayZones.exStopPrice = applyTariffPower(AppUtils.toDouble(AppUtils.getParam(PayZones.zoneList.get(i).toString(), "price")));
                                    break;
                                case 13:
                                    if (!PayZones.startLocate.equals(Life.locateId)) {
                                        // Code 13 sets the level price outside the start zone,
                                        // keeping the highest among the matching rows.
                                        if (PayZones.exLevelPrice <= applyTariffPower(AppUtils.toDouble(AppUtils.getParam(PayZones.zoneList.get(i).toString(), "price")))) {
                                            PayZones.exLevelPrice = applyTariffPower(AppUtils.toDouble(AppUtils.getParam(PayZones.zoneList.get(i).toString(), "price")));
                                        }
                                    }
                                    break;
                                case 22:
                                    //==мост==
                                    if (!PayZones.startLocate.equals(Life.locateId)) {
                                        // Code 22 sets the bridge price outside the start zone,
                                        // provided the start saw a code-22 row and this row has
                                        // the start zone at one of its ends.
                                        if (PayZones.typeCalcs.contains("22")) {
                                            if ((PayZones.startLocate.equals(locateFromPayment) || PayZones.startLocate.equals(locateToPayment))) {
                                                PayZones.exBridgePrice = applyTariffPower(AppUtils.toDouble(AppUtils.getParam(PayZones.zoneList.get(i).toString(), "price")));
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        //==Тариф в массиве рп==
                        matched = true;
                    }
                }
            }

            // With no matching row, a start clears every zone price and surcharge. Later calls
            // clear only the final, bridge, stop and level prices and keep the start charges.
            if (!matched) {
                if (isStart) {
                    anyCost.firstLocate = 0;
                    anyCost.finalLocate = 0;
                    anyCost.exCostLocate = 0;
                    anyCost.exCostBridge = 0;
                    anyCost.exCostLevel = 0;

                    PayZones.exBridgePrice = 0;
                    PayZones.exLevelPrice = 0;
                    PayZones.exStopPrice = 0;
                    PayZones.exStartPrice = 0;
                } else {

                    anyCost.finalLocate = 0;

                    PayZones.exBridgePrice = 0;
                    PayZones.exStopPrice = 0;
                    PayZones.exLevelPrice = 0;
                }
            }

            new StringBuilder().append("PayZones.typeCalc_start = ").append(AppUtils.joinList(PayZones.typeCalcs, ", "));
            new StringBuilder().append("PayZones.Location_start = ").append(PayZones.startLocate);
            new StringBuilder().append("anyCost.price_FirstLocate = ").append(Double.toString(anyCost.firstLocate));
            new StringBuilder().append("anyCost.price_FinalLocate = ").append(Double.toString(anyCost.finalLocate));

            new StringBuilder().append("anyCost.price_exCostLocate = ").append(Double.toString(anyCost.exCostLocate));
            new StringBuilder().append("anyCost.price_exCostBridge = ").append(Double.toString(anyCost.exCostBridge));
            new StringBuilder().append("anyCost.price_exCostLevel = ").append(Double.toString(anyCost.exCostLevel));

            new StringBuilder().append("PayZones.exLevelPrice = ").append(Double.toString(PayZones.exLevelPrice));
            new StringBuilder().append("PayZones.exStopPrice = ").append(Double.toString(PayZones.exStopPrice));
            new StringBuilder().append("PayZones.exStartPrice = ").append(Double.toString(PayZones.exStartPrice));
            new StringBuilder().append("PayZones.exBridgePrice = ").append(Double.toString(PayZones.exBridgePrice));
        }
    }

    /**
     * endTime is stamped so getDurationSec measures up to this reset. Both HDOP values return to
     * 60 until fixes supply their own.
     */
    public void resetGps(){
        Life.endTime = AppUtils.currentTimeMillis();
        stopRunning();
        Wait.resetWait();
        stopMotionThread();

        Gps.counting = Boolean.FALSE;
        Gps.firstFix = Boolean.TRUE;
        Gps.hdop = 60;
        Gps.endHdop = 60;
        Gps.speed = 0;

    }

    /**
     * createNew true allocates new lists, as the constructor needs; false clears the existing
     * lists in place, so code holding a reference sees them empty. The method also returns the
     * wait, free-wait, zone, tariff, order and cost state to defaults, and ends with resetGps.
     */
    public void resetLists(boolean createNew) {
        if (createNew) PayZones.zoneList = new ArrayList<>();
        else PayZones.zoneList.clear();

        if (createNew) Run.runs = new ArrayList<>();
        else Run.runs.clear();

        if (createNew) Wait.waits = new ArrayList<>();
        else Wait.waits.clear();

        if (createNew) FreeWait.items = new ArrayList<>();
        else FreeWait.items.clear();

        if (createNew) TarifRound.rounds = new ArrayList<>();
        else TarifRound.rounds.clear();

        if (createNew) tTariffs.tariffs = new ArrayList<>();
        else tTariffs.tariffs.clear();

        tTariffs.table = null;

        FreeWait.protectSec = 0;
        FreeWait.startMs = 0;
        FreeWait.started = Boolean.FALSE;
        FreeWait.paused = Boolean.FALSE;

        PayZones.exBridgePrice = 0;
        PayZones.exLevelPrice = 0;
        PayZones.exStopPrice = 0;
        PayZones.exStartPrice = 0;

        PayZones.typeCalcs.clear();
        PayZones.startLocate = "";

        Wait.beepState = -1;
        Wait.milliSec = 0;
        Wait.resetWait();
        Wait.serverTime = "";
        Wait.needsSync = Boolean.FALSE;
        Wait.isPaused = Boolean.FALSE;
        Wait.protectPassed = Boolean.FALSE;
        Wait.utilMs = 0;
        Wait.calcSec = 0;
        Run.finished = Boolean.FALSE;
        cancelTimer();
        Tarif.price = "null";
        Tarif.distance = "null";
        Tarif.timeFrom = "null";
        Tarif.group = "null";
        Tarif.name = "null";
        Tarif.tariffId = "null";
        Tarif.raw = "null";

        Life.session = "";
        Life.setSumm(0);
        Life.setPaid(0);
        Info.shiftDistance = 0;
        Info.greeting = "";
        Life.locateId = "";
        Life.MovingMilliSeconds = 0;
        Life.setPayGroup("null");
        Life.state = OrderState.NULL;
        stopRunning();
        Life.pendingCalc = Boolean.FALSE;
        setDistance(0.0);

        resetGps();

        Info.shortText = "";
        Info.checks = "";
        Info.summary = "";
        Info.info = "";
        Info.orderTime = "";
        Info.preCalc = "";
        Info.preCalcInfo = "";
        Info.distance = "";
        Info.addressMid = "";
        Info.addressTo = "";
        Info.addressFrom = "";
        Info.phone = "";
        Info.city = "";
        Info.rawData = "";
        Info.orderId = "";
        // payFixed and prePayMin go to -1, which accrueFare reads as absent.
        Info.payFixed = -1;
        Info.prePayMin = -1;
        Info.feedSeconds = -1;

        Info.timestamp = 0;
        Info.isConfirmed = Boolean.FALSE;
        PreCalc.recalc = Boolean.FALSE;
        PreCalc.valid = Boolean.TRUE;
        PreCalc.active = Boolean.FALSE;
        PreCalc.stampMs = 0L;
        resetCosts();

    }



    /**
     * Touches only flags, the wait and the timer, which is why the constructor can call it before
     * the lists exist.
     */
    public void initDefaults() {
        Periodity = 1000;
        Wait.resetWait();
        stopRunning();
        cancelTimer();
        startLoop = 1000;

        Gps.counting = Boolean.FALSE;
        Gps.firstFix = Boolean.TRUE;
    }

    /**
     * Возвращает расстояние
     * @return расстояние
     */
    public double getDistance() {
        return Gps.distance;
    }

    /**
     * Clears the running cost parts. costAdd, costAddMinimal, costAddToDistance and otherCost are
     * kept; applyOrderInfo sets the first three.
     */
    public void resetCosts() {
        anyCost.adding_p = 0d;
        anyCost.adding_s = 0d;
        anyCost.runCost = 0d;
        anyCost.waitCost = 0d;
        anyCost.firstLocate = 0d;
        anyCost.finalLocate = 0d;
        anyCost.exCostLocate = 0d;
        anyCost.exCostBridge = 0d;
        anyCost.exCostLevel = 0d;
        anyCost.roundFinal = 0d;
        anyCost.motionCost = 0d;
    }

    /**
     * Timer.cancel drops the scheduled runs, and a run already in progress finishes. When no timer
     * exists yet, the exception is caught and ignored.
     */
    public void cancelTimer() {
        try {
            timerEnabled = false;
            timer.cancel();
        } catch (Exception ignored) {

        }
    }

    public OrderState getState() {
        return Life.state;
    }

    /**
     * Every startLoop ms, on the Timer's own thread, the task charges a share of the free-wait
     * price per minute: startLoop 1000 and price 6 give 0.1 per tick into waitCost, summ and paid.
     * serverTime is refreshed unless a sync is pending, so a pending gap is not overwritten.
     */
    public void startWaitTimer() {
        cancelTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               try {
                                   Wait.utilMs += startLoop;
                                   double price = applyTariffPower( FreeWait.price);
                                   double ticksPerMinute = 60000L / startLoop;
                                   double tickCharge = (price / ticksPerMinute);
                                   anyCost.waitCost += tickCharge;
                                   Life.addSumm(tickCharge);
                                   Life.addPaid(tickCharge);
                                   if (!Wait.needsSync)
                                       Wait.serverTime = AppUtils.nowIso();
                               } catch (Exception e) {
                                   e.printStackTrace();
                                   AppLogger.logException(tag, "FreeWaitPassengerTimerEnabledTrue " + e);
                               }

                           }
                       },

                startLoop,
                startLoop);
        // The first run comes startLoop ms after scheduling.
        timerEnabled = true;

    }

    /**
     * Assigns the state without saving it; changeState also saves.
     */
    public void setState(OrderState state) {
        Life.state = state;
    }

    /**
     * timeFrom of row i parsed to epoch milliseconds, the value pickNearest compares.
     */
    long getTimeFrom(ArrayList<String> list, int i) {
        return AppUtils.parseDate(AppUtils.getParam(list.get(i).toString(), "timeFrom")).getTime();
    }


    /**
     * Hands the whole odometer to TariffStore.saveOdometer after each state change made here.
     */
    public void changeState(OrderState input) {
        Life.state = input;
        TariffStore.saveOdometer(this);
    }

    /**
     * Список id включённых надбавок через запятую
     */
    public String buildIdList() {
        // Returns the ids of rows in state "on", "lockedON" or "null", joined by commas ("3,7").
        // The row text is lowercased before the id is read, so the ids come back in lowercase;
        // loadTariffs compares them ignoring case. Any exception, such as a row with no state,
        // returns "" and drops the ids gathered so far.
        String empty = "";
        if (tTariffs.table != null && tTariffs.count != 0) {
            String ids = "";
            int i = 0;
            while (true) {
                if (i > tTariffs.count - 1) {
                    return ids;
                }
                try {
                    if (tTariffs.table[i][0] != null && (tTariffs.table[i][1].equals("on")
                            || tTariffs.table[i][1].equals("lockedON")
                            || tTariffs.table[i][1].equals("null"))) {
                        String id = AppUtils.getParam(tTariffs.table[i][0].toLowerCase(), "id");
                        if (ids.equals("")) {
                            ids = ids + id;
                        } else {
                            ids = ids + "," + id;
                        }
                    }
                    i++;
                } catch (Exception e) {
                    return empty;
                }
            }
        }
        return empty;
    }

    /**
     * Списывает сумму с баланса заказа
     * @param sum сумма
     * @return остаток к оплате
     */
    public double payFromBalance(double sum) {
        // The sum is scaled by 100 into the unit of balance. Only remainingBalance is written;
        // balance itself is not changed. With balance 5000, a sum of 80 gives amount 8000,
        // remainingBalance 0 and a return of 30; a sum of 40 leaves 1000 and returns 0.
        double amount = sum * 100.0;
        new StringBuilder().append("sum = ").append(amount);
        new StringBuilder().append("GetAccountBalance() = ").append(Info.getBalance());
        double balance = Info.getBalance();
        double toPay = 0.0;
        if (amount > balance) {
            Info.setRemainingBalance(0.0);
            toPay = amount - Info.getBalance();
        } else {
            Info.setRemainingBalance(Info.getBalance() - amount);
        }
        new StringBuilder().append("toPay = ").append(toPay);
        return toPay / 100.0;
    }

    /**
     * Итоговая цена заказа с учётом минимальной цены и скруглений
     * @param scaled разделить результат на 100
     */
    public double computePrice(boolean scaled) {
        double summ = Life.getSumm();
        double remaining = anyCost.totalRemaining();
        // Without preCalc, the surcharges are added to summ, and the minimum price is used when
        // either the check value or the rounded total is within it; otherwise the rounded total is
        // used.
        if (Info.preCalc.equals("")) {
            double total = summ + remaining;
            // The check is the total less 50, rounded up to a multiple of 100: a total of 9960
            // gives round(9910) = 9910, a rest of 10 and a check of 10000.
            double check = Math.round(total - 50.0);
            double rest = check % 100.0;
            if (rest > 0.0) {
                check += 100.0 - rest;
            }
            if (check <= AppUtils.toDouble(Tarif.price)) {
                summ = AppUtils.toDouble(Tarif.price);
            } else if (applyRounding(total) <= AppUtils.toDouble(Tarif.price)) {
                summ = AppUtils.toDouble(Tarif.price);
            } else {
                summ = applyRounding(total);
            }
        } else if (AppUtils.toDouble(Info.preCalc) > AppUtils.toDouble(Tarif.price)) {
            // With preCalc the surcharges are not added, and the preCalc sum is rounded only when
            // it exceeds the minimum price.
            summ = applyRounding(summ);
        }
        // The result is rounded to a whole number and then up to the next multiple of 100: 12345.4
        // gives 12345, then 12400, and scaled divides that by 100 to give 124.
        double rounded = Math.round(summ);
        double rest = rounded % 100.0;
        if (rest > 0.0) {
            rounded += 100.0 - rest;
        }
        return scaled ? rounded / 100.0 : rounded;
    }

    /**
     * Same choice as the wait part of setLocate, but without its try/catch, so a failure in
     * applyWait reaches the caller.
     */
    public void refreshWait() {
        if (Wait.waits.size() == 1) {
            applyWait(Wait.waits.get(0).toString());
        } else {
            String byLocate = pickNearest(filterByLocate(Wait.waits, Life.locateId)).get(0).toString();
            String any = pickNearest(Wait.waits).get(0).toString();
            if (!byLocate.equals("")) {
                applyWait(byLocate);
            } else {
                applyWait(any);
            }
        }
    }

    /**
     * Zero is matched as text in three spellings, so "0.00" or " 0" do not match.
     */
    ArrayList<String> filterZeroDistance(ArrayList<String> in) {
        ArrayList<String> res = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            if (AppUtils.getParam(in.get(i).toString(), "distance").equals("0")
                    || AppUtils.getParam(in.get(i).toString(), "distance").equals("0.0")
                    || AppUtils.getParam(in.get(i).toString(), "distance").equals("0,0")) {
                res.add(in.get(i).toString());
            }
        }
        return res;
    }

    /**
     * Matching ignores case. If no row belongs to the zone, rows with LocatePay "null" are
     * returned; if there are none of those either, the list is empty.
     */
    ArrayList<String> filterByLocate(ArrayList<String> in, String locate) {
        ArrayList<String> res = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            if (AppUtils.getParam(in.get(i).toString(), "LocatePay").equalsIgnoreCase(locate)) {
                res.add(in.get(i).toString());
            }
        }
        //==Если для рп ничего нет - общие тарифы==
        if (res.size() == 0) {
            for (int i = 0; i < in.size(); i++) {
                if (AppUtils.getParam(in.get(i).toString(), "LocatePay").equalsIgnoreCase("null")) {
                    res.add(in.get(i).toString());
                }
            }
        }
        return res;
    }

    /**
     * A single row is returned without a time check. Otherwise the rows that have started are
     * returned, or, if none has, the future ones; the result is empty only for an empty input.
     */
    ArrayList<String> filterByNow(ArrayList<String> in) {
        ArrayList<String> res = new ArrayList<>();
        if (in.size() == 1) {
            res.add(in.get(0).toString());
        } else {
            for (int i = 0; i < in.size(); i++) {
                if (AppUtils.parseDate(AppUtils.getParam(in.get(i).toString(), "timeFrom")).getTime() <= AppUtils.nowDate().getTime()) {
                    res.add(in.get(i).toString());
                    new StringBuilder().append("").append(i).append("->").append(in.get(i).toString());
                }
            }
            if (res.size() == 0) {
                for (int i = 0; i < in.size(); i++) {
                    if (AppUtils.parseDate(AppUtils.getParam(in.get(i).toString(), "timeFrom")).getTime() > AppUtils.nowDate().getTime()) {
                        res.add(in.get(i).toString());
                    }
                }
            }
        }
        return res;
    }

    /**
     * Выбирает тариф с самым поздним уже наступившим временем начала,
     * иначе - с самым поздним из будущих
     */
    ArrayList<String> pickNearest(ArrayList<String> in) {
        // The list always holds one element, which is "" only for an empty input; a single row is
        // returned without parsing its time. Ties go to the later index, because only strictly
        // earlier times are skipped. At 12:00, rows from 06:00, 09:00 and 22:00 yield the 09:00
        // row.
        ArrayList<String> res = new ArrayList<>();
        long now = AppUtils.nowDate().getTime();
        String found;
        if (in.size() == 1) {
            found = in.get(0).toString();
        } else {
            found = "";
            int best = -1;
            for (int i = 0; i < in.size(); i++) {
                long time = getTimeFrom(in, i);
                if (time <= now) {
                    if (best != -1 && time < getTimeFrom(in, best)) {
                        continue;
                    }
                    found = in.get(i).toString();
                    best = i;
                }
            }
            if (found.equals("")) {
                for (int i = 0; i < in.size(); i++) {
                    if (getTimeFrom(in, i) >= now) {
                        if (best != -1 && getTimeFrom(in, i) < getTimeFrom(in, best)) {
                            continue;
                        }
                        found = in.get(i).toString();
                        best = i;
                    }
                }
            }
        }
        res.add(found);
        return res;
    }

    public void refreshFreeWait() {
        if (FreeWait.items.size() == 1) {
            applyFreeWait(FreeWait.items.get(0).toString());
        } else {
            applyFreeWait(pickNearest(FreeWait.items).get(0).toString());
        }
    }

    /**
     * Returns the name of the minimum tariff for a given group and zone without changing any
     * state, or "ОТСУТСТВУЕТ!" when there is no row for the zone or for "null".
     */
    public String getTariffName(String group, String locate) {
        ArrayList<String> minTariffs = new ArrayList<>();
        minTariffs.addAll(filterByLocate(TariffStore.queryTariffs(Life.session, "tarifs_min", "group_t", group, false), locate));
        if (minTariffs.size() == 0) {
            return "ОТСУТСТВУЕТ!";
        }
        String tariff;
        if (minTariffs.size() == 1) {
            tariff = minTariffs.get(0).toString();
        } else {
            tariff = pickNearest(minTariffs).get(0).toString();
        }
        return AppUtils.getParam(tariff, "name");
    }

    /**
     * Scales a price by the order's tariff power and rounds to a whole number with halves going
     * up: 12.5 at power 1 gives 13, and 100 at power 1.5 gives 150.
     */
    public double applyTariffPower(double price) {
        return Math.round(price * Info.tariffPower);
    }

    /**
     * With no rows, rounding is switched off (roundValue -1 fails the 0.9 test in applyRounding)
     * and pauseTrip's final price is 0.
     */
    public void refreshRounds() {
        if (TarifRound.rounds.size() == 1) {
            applyRounds(TarifRound.rounds.get(0).toString());
        } else if (TarifRound.rounds.size() > 1) {
            applyRounds(pickNearest(TarifRound.rounds).get(0).toString());
        } else {
            TarifRound.method = "";
            TarifRound.roundValue = -1.0;
            TarifRound.finalValue = 0.0;
        }
    }


    /**
     * Flags for the preCalc price, given values by resetLists and applyOrderInfo.
     */
    public class PreCalcState {
        public Boolean recalc;
        public Boolean valid;
        public Boolean active;
        public Long stampMs;
    }

    /**
     * distance is in meters. hdop belongs to the start point and endHdop to the end point.
     */
    public class GpsState {
        public Boolean counting; //идёт подсчёт
        /**
         * Written through addDistance and setDistance and read with getDistance.
         */
        private double distance; //пройденное расстояние
        public float hdop; //HDOP начальной точки
        public float speed; //скорость, м/с
        public float endHdop; //HDOP конечной точки
        public Boolean firstFix = Boolean.TRUE; //ожидается первая координата
        public String provider = "";//источник координат
        public Location startLocation;
        /**
         * Both fields start as the same empty Location. onLocation replaces startLocation on the
         * first fix and endLocation on the first movement, after which they no longer share an
         * object.
         */
        public Location endLocation = startLocation = new Location("");
    }

    /**
     * Order fields parsed by applyOrderInfo. prePayMin, prePayMax and payFixed use -1 for absent;
     * balance and remainingBalance are held at 100 times the unit of the sum passed to
     * payFromBalance.
     */
    public class OrderInfo {
        public String routeText;
        public String routeLabel;
        public String distanceLabel;
        public String timeLabel;
        public String infoLabel;
        public Boolean isConfirmed;
        public String orderId;
        public String rawData;
        public String phone;
        public String city;
        public String addressFrom;
        public String addressTo;
        public String addressMid;
        public String distance;
        public String orderTime;
        public String info;
        public String checks;
        public String preCalc;
        public String preCalcInfo;
        public String summary;
        public String shortText;
        private double balance;
        private double remainingBalance;
        public long timestamp;
        public String prePay;
        public double prePayMax;
        public double prePayMin;
        public double payFixed;
        /**
         * Multiplier used by applyTariffPower; 1.0 when the order gives none.
         */
        public double tariffPower;
        public long feedSeconds;
        public int shiftDistance = 0;
        public String greeting = ""; // Приветствие
        private boolean cashless = false;
        private boolean bankPayment = false;
        private boolean markupAllowed = true;

        public double getBalance() {
            return balance;
        }

        public double getRemainingBalance() {
            return remainingBalance;
        }

        public boolean isCashless() {
            return cashless;
        }

        public boolean isBankPayment() {
            return bankPayment;
        }

        public boolean isMarkupAllowed() {
            return markupAllowed;
        }

        public void setBalance(double balance) {
            this.balance = balance;
        }

        public void setRemainingBalance(double remainingBalance) {
            this.remainingBalance = remainingBalance;
        }

        public void setCashless(boolean cashless) {
            this.cashless = cashless;
        }

        public void setBankPayment(boolean bankPayment) {
            this.bankPayment = bankPayment;
        }

        public void setMarkupAllowed(boolean markupAllowed) {
            this.markupAllowed = markupAllowed;
        }
    }

    /**
     * summ and paidSum each have their own lock, so each add or read is atomic for that sum alone;
     * the two sums are not updated together as one step.
     */
    public class MeterState {
        public String session;
        private String payGroup;
        private OrderState state;
        private double summ;
        public long startTime;
        public long endTime;
        public long MovingMilliSeconds;
        public String locateId; //текущий рп
        public long runningSince;
        public double lastCalc;
        public String detail;
        private String selfTime;
        public Boolean pendingCalc;
        public double paidSum;
        private Boolean active = Boolean.FALSE;
        private Object summLock = new Object();
        private Object paidLock = new Object();


        /**
         * Returns the new total under the same lock, so charges from the timer, the worker threads
         * and GPS callbacks are not lost.
         */
        public double addSumm(double amount) {
            synchronized (summLock) {
                summ += amount;
                return summ;
            }

        }

        public double addPaid(double amount) {
            synchronized (paidLock) {
                paidSum += amount;
                return paidSum;
            }
        }

        public String getPayGroup() {
            return payGroup;
        }

        public Boolean isActive() {
            return active;
        }

        public double getSumm() {
            synchronized (summLock) {
                return summ;
            }
        }

        public double getPaid() {
            synchronized (paidLock) {
                return paidSum;
            }
        }

        public void setSumm(double summ) {
            synchronized (summLock) {
                this.summ = summ;
            }
        }


        public void setPayGroup(String payGroup) {
            this.payGroup = payGroup;
        }

        public void setActive(Boolean active) {
            this.active = active;
        }

        public void setPaid(double paid) {
            synchronized (paidLock) {
                paidSum = paid;
            }
        }


        /**
         * Whole seconds between startTime and endTime, whichever of the two is larger.
         */
        public int getDurationSec() {
            long dif = Math.abs(endTime - startTime);
            int sec = (int) dif / 1000;
            return sec;
        }

        public String getSelfTime() {
            if (selfTime == null) selfTime = "";
            return selfTime;
        }

        /**
         * An empty self time counts as none.
         */
        public boolean hasSelfTime() {
            return !"".equals(selfTime);
        }

        public void setSelfTime(String selfTime) {
            this.selfTime = (selfTime == null) ? "" : selfTime;
        }
    }

    public class TariffInfo {
        public String raw;
        public String tariffId;
        public String name;
        public String group;
        public String timeFrom;
        public String distance;
        public String price;
    }

    public class CostBreakdown {
        public double runCost; //начислено за пробег
        public double adding_p; // наценка в процентах
        public double adding_s; // наценка в рублях
        public double waitCost; // оплата ожидания
        public double roundFinal; // доплата до финальной цены скругления
        public double firstLocate; // в рп - зоне при старте
        public double finalLocate; // на остановке в рп
        public double exCostLocate; // доплата за старт/остановку в рп
        public double exCostLevel; // доплата за уровни
        public double exCostBridge; // доплата за мосты
        public double otherCost;
        public double costAdd = 0; // costadd
        public double costAddMinimal = 0; // costaddminimal
        public double costAddToDistance = 0; // costadd2distanc
        public double motionCost = 0; // оплата за время движения

        /**
         * Sum of the surcharges including the markup parts adding_p and adding_s, but without
         * costAddMinimal.
         */
        public double totalWithAdding() {
            synchronized (this) {
                new StringBuilder()
                        .append("summ = ").append(Life.getSumm())
                        .append(" adding = ").append(adding_p)
                        .append(" adding = ").append(adding_s)
                        .append(" costadd = ").append(costAdd)
                        .append(" add2minimal = ").append(costAddMinimal)
                        .append(" FirstLocate = ").append(firstLocate)
                        .append(" FinalLocate = ").append(finalLocate)
                        .append(" exCostLocate = ").append(exCostLocate)
                        .append(" exCostBridge = ").append(exCostBridge)
                        .append(" exCostLevel = ").append(exCostLevel)
                        .append(" RoundFinal = ").append(roundFinal);

                return adding_p + adding_s + costAdd + firstLocate + finalLocate + exCostLocate + exCostBridge + exCostLevel + roundFinal;
            }
        }

        /**
         * Surcharges that computePrice adds to summ. The markups are left out because accrueFare
         * has already put them into summ through applyTariffPercent.
         */
        public double totalRemaining() {
            synchronized (this) {
                new StringBuilder()
                        .append("summ = ").append(Life.getSumm())
                        .append(" adding_p = ").append(adding_p)
                        .append(" adding_s = ").append(adding_s)
                        .append(" costadd = ").append(costAdd)
                        .append(" add2minimal = ").append(costAddMinimal)
                        .append(" FirstLocate = ").append(firstLocate)
                        .append(" FinalLocate = ").append(finalLocate)
                        .append(" exCostLocate = ").append(exCostLocate)
                        .append(" exCostBridge = ").append(exCostBridge)
                        .append(" exCostLevel = ").append(exCostLevel)
                        .append(" RoundFinal = ").append(roundFinal);
                return costAdd + costAddMinimal + firstLocate + finalLocate + exCostLocate + exCostBridge + exCostLevel + roundFinal;
            }
        }
    }

    public class RunInfo {
        public ArrayList<String> runs;
        public String raw;
        public String runId;
        public String name;
        public String group;
        public String distance;
        public String locatePay;
        public double price;
        public String priceMotion;
        /**
         * elapsedRealtime in ms after which selectRun searches again within the same zone.
         */
        public long nextCheck; //время следующей проверки рейса
        public Boolean finished;
    }

    public class WaitInfo {
        public ArrayList<String> waits;
        public String raw;
        public String waitId;
        public String name;
        public String group;
        public String protectSec;
        public String locatePay;
        public String price;
        public double speedOn;
        public double speedOff;
        public int countRun;
        public int calcSec;
        /**
         * isCalled means a wait was requested (slow speed or trip start); started turns true on
         * the WaitThread's first tick. Both are read and written only under this object's monitor.
         */
        private boolean isCalled;
        private boolean started;
        public Boolean protectPassed;
        /**
         * utilMs counts billed wait time in ms; milliSec counts stopped time and drives the
         * protectSec check.
         */
        public long utilMs;
        public long lastTick;
        public int beepState;// -1,0,1
        public int accumulate;// накапливать ли ожидание между остановками
        public long milliSec;
        public Boolean isPaused;
        public String serverTime;
        public Boolean needsSync;
        public transient WaitThread waitThread = null;

        /**
         * interrupt wakes the thread from its sleep and cancel ends its loop. The field is cleared
         * in finally even if either call throws.
         */
        private void stopThread() {
            if (waitThread == null) return;

            try {
                waitThread.interrupt();
                waitThread.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                waitThread = null;
            }
        }

        /**
         * A thread that exists is stopped and replaced by a new one. Returns 0 on failure so
         * startWait can clear isCalled.
         */
        private int startThread(Odometer f) {
            try {
                if (waitThread != null) stopThread();

                waitThread = new WaitThread(f);

                waitThread.start();
            } catch (Exception e) {
                AppLogger.logException(tag, "call public void WaitTimerEnabledTrue(Order)" + e);
                return 0;
            }

            return 1;
        }

        /**
         * Seconds until the next wait tick, or 0 when no wait is called, no thread exists, or an
         * exception is caught.
         */
        public int getRemainingSec() {

            int i = 0;
            try {
                new StringBuilder().append("isWaitingCalled() == ").append(isCalled());
                if (isCalled()){
                    new StringBuilder().append("waitTimerThread == ").append(waitThread.toString());
                    if (waitThread != null){
                        new StringBuilder().append("waitTimerThread.DelayIntervalRemaining() == ").append(waitThread.getRemainingSec());
                        i = waitThread.getRemainingSec();
                    }
                }

            } catch (Exception ex) {ex.printStackTrace();
            }


            return i;

        }

        /**
         * Синхронизировано получить информацию, находится ли в состоянии ожидания
         * @return
         */
        public boolean isCalled() {
            synchronized (this) {
                return isCalled;
            }
        }


        /**
         * Синхронизированно получает информацию, начато ли ожидание
         * @return
         */
        public boolean isStarted() {
            synchronized (this) {
                return started;
            }
        }

        /**
         * Синхронизированно отмечает начало ожидания
         */
        public void markStarted() {
            synchronized (this) {
                started = true;
            }
        }

        /**
         * Синхронизированно сбрасывает ожидание
         */
        public void resetWait() {
            // The thread is stopped outside the monitor, and then both flags are cleared together
            // under it.
            stopThread();
            synchronized (this) {

                isCalled = false;
                started = false;
            }
        }

        /**
         * Синхронизированно начинает ожидание
         */
        public void startWait(Odometer f) {
            // The flags are set before the thread starts, so its first tick sees the wait as
            // called and marks it started. If startThread fails, isCalled is cleared again.
            synchronized (this) {

                isCalled = true;
                started = false;

            }

            if (startThread(f) != 1) {
                synchronized (this) {
                    isCalled = false;
                }
            }
        }

    }

    /**
     * count equals the size of tariffs at the last loadTariffs, and table rows follow the same
     * order.
     */
    public class TariffList {
        public ArrayList<String> tariffs;
        public String[][] table; //тариф, включение, isviewed
        public int count;
    }

    /**
     * Prices here already carry tariff power, because applyZones scales them before storing.
     */
    public class ZoneInfo {
        public ArrayList<String> zoneList;
        public double exStartPrice = 0; // за старт в рп
        public double exStopPrice = 0; // за остановку в рп
        public double exBridgePrice = 0; // за мосты
        HashSet<String> typeCalcs = new HashSet<>(); // типы расчёта при старте
        public String startLocate = ""; // рп старта
        public double exLevelPrice = 0; // уровни
    }

    /**
     * price is per minute and split into ticks by startWaitTimer; startMs is in epoch
     * milliseconds.
     */
    public class FreeWaitInfo {
        public ArrayList<String> items;
        public int protectSec;
        public double price;
        public long startMs;
        public Boolean paused;
        public Boolean started;
    }

    /**
     * roundValue is the step and method one of ">", "<", "=", "."; finalValue is the floor
     * pauseTrip tops up to.
     */
    public class RoundInfo {
        public ArrayList<String> rounds;
        public double roundValue;
        public String method;
        public double finalValue;
    }

    /**
     * Bills movement time once per second of elapsedRealtime. Each tick while counting, in INRUN,
     * with no wait started and no preCalc, it charges the motion price per minute divided by 60
     * (12 gives 0.2) to motionCost, summ and paid, and adds 1000 ms to MovingMilliSeconds.
     */
    class MotionThread extends Thread {

        Long nextTickMs = SystemClock.elapsedRealtime();
        Boolean active = Boolean.TRUE;
        Odometer owner;

        MotionThread(Odometer o) {
            this.owner = o;
        }

        /**
         * Only clears the flag, which the loop checks at the top and after each pass.
         */
        void cancel() {
            active = Boolean.FALSE;
        }

        @Override
        public void run() {

            try {
                nextTickMs = SystemClock.elapsedRealtime() + 1000;

                while (true) {

                    if (Thread.currentThread().isInterrupted() || !active) return;

                    // Between ticks the thread sleeps 500 ms, so a tick can fire up to about half
                    // a second late.
                    if (nextTickMs >= SystemClock.elapsedRealtime()) {
                        try {
                            Thread.yield();
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // Restoring the interrupt flag makes the check at the top of the loop
                            // end the thread.
                            Thread.currentThread().interrupt();
                        }
                    } else {
                        if ((owner.Gps.counting)&&(!owner.Wait.isStarted()) && (owner.getState() == OrderState.INRUN) && (owner.Info.preCalc.equals(""))) {
                            owner.Life.MovingMilliSeconds += 1000;

                            double price = owner.applyTariffPower(AppUtils.toDouble(owner.Run.priceMotion));
                            double ticksPerMinute = (60000 /  1000d );
                            double tickCharge = ( price / ticksPerMinute );

                            owner.anyCost.motionCost += tickCharge;
                            owner.Life.addSumm(tickCharge);
                            owner.Life.addPaid(tickCharge);

                        }

                        // The next tick is due 1000 ms after the previous due time, not after now,
                        // so after a 3.5 s stall three ticks run back to back to catch up.
                        nextTickMs = nextTickMs + 1000;
                    }

                    if (!active) return;
                }
            } catch (Exception e) {
                // Any exception ends the thread after logging; billing for motion resumes only
                // after another startMotionThread.
                AppLogger.logException(tag, "MotionTimerThread - что-то пошло не так");
                e.printStackTrace();

            }
        }

    }

    /**
     * Drives one wait. The first tick comes calcSec seconds after the start and then one per
     * second; each tick adds stopped time while counting, marks the wait started, checks
     * protection and, once protection has passed, bills the per-minute price pro rata. With
     * calcSec 30 and protectSec "60", the first tick brings milliSec to 30000 with no charge; 30
     * one-second ticks later it reaches 60000 and billing begins.
     */
    class WaitThread extends Thread {

        Long deadlineTime = SystemClock.elapsedRealtime();
        Boolean active = Boolean.TRUE;
        long intervalMs = 5000;
        Odometer owner;

        WaitThread(Odometer k) {
            this.owner = k;
            // A calcSec of 0, the value resetLists leaves, makes the first tick due at once.
            intervalMs = (k.Wait.calcSec * 1000);
        }

        public int getRemainingSec(){
            if (deadlineTime > SystemClock.elapsedRealtime()) {
                // Whole seconds left, truncated: 2999 ms gives 2.
                return Math.round((deadlineTime - SystemClock.elapsedRealtime()) / 1000L);
            }
            else return 0;
        }

        void cancel() {
            active = Boolean.FALSE;
        }

        @Override
        public void run() {
            try {
                deadlineTime = SystemClock.elapsedRealtime() + intervalMs;
                while (true) {

                    if (Thread.currentThread().isInterrupted() || !active) return;

                    if (deadlineTime < SystemClock.elapsedRealtime() && active) {

                        new StringBuilder()
                                .append("Wait.isWaitingStarted() = ").append((owner.Wait.isStarted()))
                                .append("\n").append(", Wait.isWaitingCalled() = ").append((owner.Wait.isCalled()))
                                .append("\n").append(", Wait.MilliSec = ").append(owner.Wait.milliSec)
                                .append("\n").append(", Wait.Accumulate = ").append((owner.Wait.accumulate))
                                .append("\n").append(", Wait.SpeedOn = ").append((owner.Wait.speedOn))
                                .append("\n").append(", Wait.SpeedOff = ").append((owner.Wait.speedOff))
                                .append("\n").append(", Wait.price = ").append((owner.Wait.price))
                                .append("\n").append(", Wait.MilliSec = ").append(owner.Wait.milliSec)
                                .append("\n").append(", Wait.protectSec = ").append((owner.Wait.protectSec))
                                .append("\n").append(", WaitTimerTicks = ").append(deadlineTime)
                                .append("\n").append(", Wait.MilliSecondsUtil = ").append((owner.Wait.utilMs))
                                .append("\n").append(", LastDelayInterval = ").append((intervalMs));

                        new StringBuilder().append("Считаем простой! запаздывание = ").append(SystemClock.elapsedRealtime()-deadlineTime);


                        // Stopped time grows only while counting, so protection cannot pass before
                        // the trip counts.
                        if (owner.Gps.counting) owner.Wait.milliSec += intervalMs;
                        if (!owner.Wait.needsSync) owner.Wait.serverTime = AppUtils.nowIso();
                        // The first tick marks the wait started. That stops MotionThread billing
                        // and changes how calcFromLocation gates distance.
                        if (owner.Wait.isCalled() && !owner.Wait.isStarted()) owner.Wait.markStarted();
                        if (!owner.Wait.protectPassed) {
                            // protectSec is parsed on every tick; a non-numeric value throws and
                            // ends the thread through the catch below.
                            if ((owner.Wait.milliSec / 1000) >= Long.parseLong(owner.Wait.protectSec))
                                owner.Wait.protectPassed = Boolean.TRUE;
                        }
                        if (owner.Wait.protectPassed) {

                            // Billing also requires INRUN and either no preCalc or a paused wait.
                            if ((owner.getState() == OrderState.INRUN) && (owner.Info.preCalc.equals("") || owner.Wait.isPaused)) {

                                owner.Wait.utilMs += intervalMs;
                                double price = owner.applyTariffPower(AppUtils.toDouble(owner.Wait.price));
                                // Price 10 at 1000 ms gives 60 ticks per minute and about 0.167
                                // per tick; a first tick of 30000 ms gives 2 ticks per minute and
                                // a charge of 5.
                                double ticksPerMinute = (60000 /  (double) intervalMs );
                                double tickCharge = ( price / ticksPerMinute );

                                owner.anyCost.waitCost += tickCharge;
                                owner.Life.addSumm(tickCharge);
                                owner.Life.addPaid(tickCharge);
                            }
                        }

                        // The surcharges are recomputed after every tick, whether or not anything
                        // was billed.
                        owner.updateExtraCosts();

                        intervalMs = 1000;
                        // The deadline advances from the previous deadline, so ticks missed during
                        // a stall run back to back until it catches up.
                        deadlineTime = deadlineTime + intervalMs;

                    } else {
                        try {
                            Thread.yield();
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception ends the thread after logging. isCalled stays set, so updateSpeed
                // does not start a new thread until the wait is reset.
                AppLogger.logException(tag, "Таймер ожиданий - что-то пошло не так " + e);
                new StringBuilder().append("Таймер ожиданий - что-то пошло не так ").append(e);
                new StringBuilder().append("Строка: ").append(owner.Wait.raw);
                e.printStackTrace();
            }
        }

    }
}
