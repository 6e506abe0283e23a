/*
 * Static helpers over the shared SQLite handle from AppUtils.database. queryTariffs reads the
 * stored tariff strings that the taximeter loads. saveOdometer writes the whole state of an
 * Odometer as one orders row, keyed by Info_id, either updating that row or inserting it. Each
 * database call runs inside synchronized on the SQLiteDatabase object, so it cannot interleave
 * with other code that locks the same handle. Every value is stored as text through put.
 */
package tools.taxi.indigo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Reads the stored tariff tables for the taximeter and keeps the taximeter's state in the orders
 * table, one row per order id.
 */
public class TariffStore {

    /**
     * The realstring of every row of table whose column equals value, in stored order; with
     * includeShared also the rows of group "null". session tags the tariff set the meter loaded;
     * rows always come from the tables as stored now.
     */
    public static ArrayList<String> queryTariffs(String session, String table, String column, String value, boolean includeShared) {
        ArrayList<String> out = new ArrayList<>();
        // The column name is pasted into the SQL and only the value is bound. For example,
        // "group_t", "3" with includeShared gives "group_t = ? OR group_t = ?" with args
        // {"3","null"}. "null" is the literal text, not SQL NULL.
        String where = column + " = ?" + (includeShared ? " OR group_t = ?" : "");
        // String.valueOf turns a null value into "null", so a null value matches rows stored with
        // that text.
        String[] args = includeShared ? new String[]{String.valueOf(value), "null"} : new String[]{String.valueOf(value)};
        SQLiteDatabase db = AppUtils.database.handle();
        synchronized (db) {
            // Selects only realstring, ordered by the id column.
            Cursor c = db.query(table, new String[]{"realstring"}, where, args, null, null, "id");
            try {
                while (c.moveToNext()) out.add(c.getString(0));
            } finally {
                c.close();
            }
        }
        return out;
    }

    /** Stores the meter's state in its order's row of the orders table. */
    public static void saveOdometer(Odometer o) {
        ContentValues cv = new ContentValues();
        // Info_id is also the key the update below matches on, so two Odometers with the same
        // orderId share one row.
        put(cv, "Info_id", o.Info.orderId);
        put(cv, "Info_greeting", o.Info.greeting);
        put(cv, "Info_koef", o.Info.tariffPower);
        put(cv, "FreeWait_inicializeTick", o.FreeWait.startMs);
        put(cv, "Zones_exStartPrice", o.PayZones.exStartPrice);
        put(cv, "Zones_exStopPrice", o.PayZones.exStopPrice);
        put(cv, "Zones_exBridgePrice", o.PayZones.exBridgePrice);
        put(cv, "Zones_exLevelPrice", o.PayZones.exLevelPrice);
        // The list of calculation types is stored as one comma-joined string.
        put(cv, "Zones_typeCalc_start", AppUtils.joinList(o.PayZones.typeCalcs, ","));
        put(cv, "Zones_Location_start", o.PayZones.startLocate);
        put(cv, "Waiting_state", o.Wait.isCalled());
        put(cv, "Waiting_stateDate", o.Wait.serverTime);
        put(cv, "Waiting_protectdead", o.Wait.protectPassed);
        put(cv, "Waiting_BeepState", o.Wait.beepState);
        put(cv, "Waiting_Accumulate", o.Wait.accumulate);
        put(cv, "Waiting_allsec", o.Wait.milliSec);
        put(cv, "AnyPrices_price_distance", o.anyCost.runCost);
        put(cv, "AnyPrices_price_add_percent", o.anyCost.adding_p);
        put(cv, "AnyPrices_price_add_plus", o.anyCost.adding_s);
        put(cv, "AnyPrices_price_costadd", o.anyCost.costAdd);
        put(cv, "AnyPrices_price_add2minimal", o.anyCost.costAddMinimal);
        put(cv, "AnyPrices_price_add2distancCost", o.anyCost.costAddToDistance);
        put(cv, "AnyPrices_cost_motions", o.anyCost.motionCost);
        put(cv, "AnyPrices_price_waits", o.anyCost.waitCost);
        put(cv, "AnyPrices_price_FirstLocate", o.anyCost.firstLocate);
        put(cv, "AnyPrices_price_FinalLocate", o.anyCost.finalLocate);
        put(cv, "OrderLife_curpacket", o.Life.session);
        put(cv, "OrderLife_GT", o.Life.getPayGroup());
        put(cv, "OrderLife_state", o.getState());
        put(cv, "OrderLife_summ", o.Life.getSumm());
        put(cv, "OrderLife_Motion_ms", o.Life.MovingMilliSeconds);
        put(cv, "OrderLife_LocatePay", o.Life.locateId);
        put(cv, "OrderLife_distancerun", o.getDistance());
        put(cv, "OrderLife_startTime", o.Life.startTime);
        put(cv, "OrderLife_selfTime", o.Life.getSelfTime());
        put(cv, "Odometr_OdometrStart", o.Gps.counting);
        put(cv, "Odometr_FirstStartLatLon", o.Gps.firstFix);
        put(cv, "Odometr_distance", o.getDistance());
        put(cv, "Odometr_currentspeed", o.Gps.speed);
        // startLocation and endLocation must be non-null here, or the method throws before
        // anything is written.
        put(cv, "Odometr_startLat", o.Gps.startLocation.getLatitude());
        put(cv, "Odometr_startLong", o.Gps.startLocation.getLongitude());
        put(cv, "Odometr_endLat", o.Gps.endLocation.getLatitude());
        put(cv, "Odometr_endLong", o.Gps.endLocation.getLongitude());
        put(cv, "Timers_long_RunTimerInterval", o.Periodity);
        put(cv, "Timers_Boolean_RunTimerIsEnable", o.timerEnabled);
        put(cv, "AddingsList_id", o.buildIdList());
        SQLiteDatabase db = AppUtils.database.handle();
        synchronized (db) {
            // update returns the number of rows changed. When 0 rows match, the order has no row
            // yet and one is inserted. Both steps hold the lock, so another save locking the same
            // handle cannot insert between them.
            if (db.update("orders", cv, "Info_id = ?", new String[]{cv.getAsString("Info_id")}) == 0)
                db.insert("orders", null, cv);
        }
    }

    private static void put(ContentValues cv, String column, Object value) {
        // Numbers, booleans and null are all stored as their text, such as "true" or "null", so
        // readers must parse the strings.
        cv.put(column, String.valueOf(value));
    }
}
