package tools.taxi.indigo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Settings kept as one row per table in the app's database (settings, telemat), and the live
 * values TelematSender reads: battery level and the server's address ("" = no server).
 */
public class AppSettings {

    public int batteryLevel = 0;
    public String serverAddress = "";

    /** One column of the table's one row; "" when there is no row or no value. */
    public static String getSetting(String table, String column) {
        SQLiteDatabase db = AppUtils.database.handle();
        synchronized (db) {
            Cursor c = db.query(table, new String[]{column}, null, null, null, null, "id", "1");
            try {
                return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
            } finally {
                c.close();
            }
        }
    }

    /** Writes one column of the table's one row, adding the row when there is none. */
    public static void putSetting(String table, String column, String value) {
        SQLiteDatabase db = AppUtils.database.handle();
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        synchronized (db) {
            if (db.update(table, cv, null, null) == 0) db.insert(table, null, cv);
        }
    }
}
