/*
 * Creates, clears and migrates one local SQLite database through SQLiteOpenHelper. The constructor
 * can delete the file first and then opens it for writing. That open makes the helper call
 * onCreate for a file with no stored version, or onUpgrade for one stamped with a version from 1
 * to 19. onCreate builds the settings, telemat, seven tarifs_* tables and orders, and seeds only
 * settings and telemat, one row each, through the shared values buffer. onUpgrade adds columns
 * that onCreate also declares, running one self-contained ALTER TABLE list chosen by the stored
 * version. If the first open throws, the constructor falls back to creating an empty file
 * directly.
 */
package tools.taxi.indigo;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Building an instance already opens the database for writing, so a caller gets a helper whose
 * schema was just created or migrated, or, after a failed open, an empty file from the fallback
 * path. The class has no access modifier, so only code in tools.taxi.indigo can construct it.
 */
class IndigoDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The same value names the helper's file, the deleteDatabase target and the getDatabasePath
     * lookup, so all three refer to one file in the app's databases directory. It is read at each
     * construction, so assigning another value first points the next helper at a different file.
     */
    public static String databaseName = "indigoDatabase";
    /**
     * Scratch row buffer that onCreate reuses for the settings and telemat inserts. It must be
     * non-null before getWritableDatabase runs, because that call can reach onCreate. Field
     * initializers run only after super returns, which is early enough because SQLiteOpenHelper's
     * constructor opens nothing.
     */
    public ContentValues values = new ContentValues();

    /**
     * clearDatabase is compared only with 1. A value of 1 removes the existing file, so the open
     * below starts from nothing and runs onCreate. A value of 0, 2 or anything else keeps the
     * stored data and leaves the version check to choose between onCreate, onUpgrade or neither.
     */
    public IndigoDatabaseHelper(Context context, int clearDatabase) {
        // Version 20 is compared with the user version stored in the file: a stored 0 leads to
        // onCreate, 1 to 19 lead to onUpgrade, and 20 leads to neither. A stored value above 20
        // goes to SQLiteOpenHelper's default onDowngrade, which throws, and the catch below
        // receives that exception. The null factory gives standard cursors.
        super(context, databaseName, null, 20);
        // Deletion runs after super but before any open, so the helper holds no cached connection
        // to the removed file. Deleting after getWritableDatabase would leave that cached
        // connection tied to a file that no longer exists under the name.
        if (clearDatabase == 1)
            context.deleteDatabase(databaseName);
        values = new ContentValues();
        // The catch below receives failures to open the file and every exception from onUpgrade,
        // which has no catch of its own. Exceptions inside onCreate never reach it, because
        // onCreate catches them itself.
        try {
            // The returned database is discarded; the call is made for its side effects.
            // SQLiteOpenHelper runs onCreate or onUpgrade inside a transaction, stamps version 20
            // when that succeeds, and keeps the connection cached for later getWritableDatabase or
            // getReadableDatabase calls.
            this.getWritableDatabase();
        } catch (Exception e) {
            // The fallback builds the path from the same name the helper uses, so the file made
            // here is the one the next helper open will find.
            File databaseFile = context.getDatabasePath(databaseName);
            // SQLite cannot create a database file in a directory that does not exist, so the
            // directory is made first. The boolean from mkdirs is not checked; if the directory
            // still does not exist, the next line throws out of the constructor.
            if (!databaseFile.getParentFile().exists())
                databaseFile.getParentFile().mkdirs();
            // Opens or creates the file directly, bypassing the helper, so no tables are made and
            // no version is written. A new file reads as version 0, which SQLiteOpenHelper treats
            // as new and hands to onCreate at the helper's next open. If the failure came from
            // onUpgrade, its transaction rolled back and the file keeps its old version, so the
            // next helper open repeats that same upgrade.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
            // Closed at once because only the file itself is wanted. This handle is separate from
            // the helper's, and the helper is left with no open connection after the fallback.
            db.close();
        }
    }

    /**
     * SQLiteOpenHelper calls this only for a file whose stored version is 0, such as a new or
     * just-deleted one, and runs it inside its own transaction. Tables are built in a fixed order:
     * settings, telemat, the seven tarifs_* tables, then orders.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // An exception from any statement skips every statement after it and is caught at the end
        // without being rethrown. Tables listed after the failing statement are therefore not
        // created, while the helper still finishes its transaction normally.
        try {
            // Every settings column except id is text, so the defaults seeded below are strings
            // such as "0" and "true", not numbers or booleans.
            db.execSQL("create table settings (" +
                    "id integer primary key autoincrement," +
                    "distance text," +
                    "poz text," +
                    "pass text," +
                    "keyDev text," +
                    "buttonsIsPressed text," +
                    "buttonsIsSpeekOrder text," +
                    "selftarif text," +
                    "client_tarifHash text," +
                    "server_tarifHash text," +
                    "client_locatHash text," +
                    "server_locatHash text," +
                    "telemat text," +
                    "tariff_LoadTickAllow text," +
                    "locat_LoadTickAllow text," +
                    "fileApk_LoadTickAllow text" +
                    ");");
            // values is a public field that other code can fill, so it is cleared before the
            // settings insert. The same clear before the telemat insert matters more: telemat has
            // none of the settings columns, and an unknown column in the buffer makes the insert
            // fail.
            values.clear();
            // Seeds the single settings row, which gets id 1 as the first autoincrement value in
            // the empty table. Most text columns start as empty strings rather than NULL, while
            // distance starts at "0".
            values.put("distance", "0");
            values.put("poz", "");
            values.put("pass", "");
            values.put("keyDev", "");
            // Both button columns start as the string "true". A row created here differs from a
            // row that gained these columns through onUpgrade, where ALTER TABLE leaves them NULL.
            values.put("buttonsIsPressed", "true");
            values.put("buttonsIsSpeekOrder", "true");
            values.put("selftarif", "");
            values.put("client_tarifHash", "");
            values.put("server_tarifHash", "");
            values.put("client_locatHash", "");
            values.put("server_locatHash", "");
            values.put("telemat", "");
            // The three *_LoadTickAllow columns start at the string "0", like distance.
            values.put("tariff_LoadTickAllow", "0");
            values.put("locat_LoadTickAllow", "0");
            values.put("fileApk_LoadTickAllow", "0");
            // insert returns the new row id, or -1 on failure, instead of throwing. A failed seed
            // therefore does not reach the catch, and the table creation after it still runs.
            db.insert("settings", null, values);

            // telemat also gets one seeded row, but only deltatime and pcheck are set. speedlevel,
            // deltacourse and deltadist stay NULL rather than empty strings, unlike the defaults
            // in settings.
            db.execSQL("create table telemat (" +
                    "id integer primary key autoincrement," +
                    "speedlevel text," +
                    "deltatime text," +
                    "pcheck text," +
                    "deltacourse text," +
                    "deltadist text" +
                    ");");
            values.clear();
            values.put("deltatime", "60");
            values.put("pcheck", "1");
            // After this insert the buffer still holds deltatime and pcheck, so any insert added
            // later in onCreate must clear values first.
            db.insert("telemat", null, values);

            // The seven tarifs_* tables share the leading columns id, flag, realstring, id_serv,
            // startDate, name and group_t. flag is the only integer column besides id. onCreate
            // inserts no rows into any of them, so they start empty.
            db.execSQL("create table tarifs_min (" +
                    "id integer primary key autoincrement," +
                    "flag integer ," +
                    "realstring text," +
                    "id_serv text," +
                    "startDate text," +
                    "name text," +
                    "group_t text," +
                    "timeFrom text," +
                    "distance text," +
                    "price text" +
                    ");");
            // After the shared columns, tarifs_runs has timeFrom, distance, LocatePay, price and
            // priceMotion. priceMotion is also added by onUpgrade for stored versions 1 to 7.
            db.execSQL("create table tarifs_runs (" +
                    "id integer primary key autoincrement," +
                    "flag integer ," +
                    "realstring text," +
                    "id_serv text," +
                    "startDate text," +
                    "name text," +
                    "group_t text," +
                    "timeFrom text," +
                    "distance text," +
                    "LocatePay text," +
                    "price text," +
                    "priceMotion text" +
                    ");");
            // tarifs_wait has the most columns of the tarifs_* tables. Beyond the columns it
            // shares with tarifs_runs, it adds protectSec, SpeedOn, SpeedOff, CountRun, calcSec
            // and acum, and it has no priceMotion.
            db.execSQL("create table tarifs_wait (" +
                    "id integer primary key autoincrement," +
                    "flag integer ," +
                    "realstring text," +
                    "id_serv text," +
                    "startDate text," +
                    "name text," +
                    "group_t text," +
                    "timeFrom text," +
                    "distance text," +
                    "LocatePay text," +
                    "protectSec text," +
                    "SpeedOn text," +
                    "SpeedOff text," +
                    "CountRun text," +
                    "calcSec text," +
                    "acum text," +
                    "price text" +
                    ");");
            // Unlike the three tables above, tarifs_freewait has no distance or LocatePay column,
            // and protectSec comes before timeFrom here.
            db.execSQL("create table tarifs_freewait (" +
                    "id integer primary key autoincrement," +
                    "flag integer ," +
                    "realstring text," +
                    "id_serv text," +
                    "startDate text," +
                    "name text," +
                    "group_t text," +
                    "protectSec text," +
                    "timeFrom text," +
                    "price text" +
                    ");");
            // tarifs_locate has no timeFrom or distance column. LocatePay2 is added by onUpgrade
            // for stored versions 1 to 8.
            db.execSQL("create table tarifs_locate (" +
                    "id integer primary key autoincrement," +
                    "flag integer ," +
                    "realstring text," +
                    "id_serv text," +
                    "startDate text," +
                    "name text," +
                    "group_t text," +
                    "LocatePay text," +
                    "LocatePay2 text," +
                    "typeCalc text," +
                    "price text" +
                    ");");
            // tarifs_rounds has metod, value and final after the shared columns. final is added by
            // onUpgrade for stored versions 1 to 5.
            db.execSQL("create table tarifs_rounds (" +
                    "id integer primary key autoincrement," +
                    "flag integer ," +
                    "realstring text," +
                    "id_serv text," +
                    "startDate text," +
                    "name text," +
                    "group_t text," +
                    "metod text," +
                    "value text," +
                    "final text" +
                    ");");
            // tarifs_add shares metod and value with tarifs_rounds, but has LocatePay where
            // tarifs_rounds has final.
            db.execSQL("create table tarifs_add (" +
                    "id integer primary key autoincrement," +
                    "flag integer ," +
                    "realstring text," +
                    "id_serv text," +
                    "startDate text," +
                    "name text," +
                    "group_t text," +
                    "metod text," +
                    "LocatePay text," +
                    "value text" +
                    ");");

            // orders is created empty, and every column besides id is text. Column names are
            // grouped by prefix (Info_, FreeWait_, Zones_, Waiting_, AnyPrices_, OrderLife_,
            // Odometr_, ServerState_, Timers_, AddingsList_). A new column belongs with its group
            // here and also in every case of onUpgrade.
            db.execSQL("create table orders (" +
                    "id integer primary key autoincrement," +
                    "Info_id text," +
                    "Info_insidefromarray text," +
                    "Info_greeting text," +
                    "Info_koef text," +
                    "FreeWait_inicializeTick text," +
                    "FreeWait_hurryBeSend text," +
                    "FreeWait_hurred text," +
                    "Zones_exStartPrice text," +
                    "Zones_exStopPrice text," +
                    "Zones_exBridgePrice text," +
                    "Zones_typeCalc_start text," +
                    "Zones_Location_start text," +
                    "Zones_exLevelPrice text," +
                    "Waiting_state text," +
                    "Waiting_stateDate text," +
                    "Waiting_protectdead text," +
                    "Waiting_AllSeconds text," +
                    "Waiting_CurSeconds text," +
                    "Waiting_ChangeLabelTick text," +
                    "Waiting_BeepState text," +
                    "Waiting_Accumulate text," +
                    "Waiting_allsec text," +
                    "Waiting_handWait text," +
                    "AnyPrices_price_distance text," +
                    "AnyPrices_price_add_percent text," +
                    "AnyPrices_price_add_plus text," +
                    "AnyPrices_price_costadd text," +
                    "AnyPrices_price_add2minimal text," +
                    "AnyPrices_price_add2distancCost text," +
                    "AnyPrices_cost_motions text," +
                    "AnyPrices_price_waits text," +
                    "AnyPrices_price_FirstLocate text," +
                    "AnyPrices_price_FinalLocate text," +
                    "AnyPrices_price_FreeWaitsPassenger text," +
                    "OrderLife_GT_Switched text," +
                    "OrderLife_curpacket text," +
                    "OrderLife_GT text," +
                    "OrderLife_state text," +
                    "OrderLife_summ text," +
                    "OrderLife_RunS text," +
                    "OrderLife_Motion_ms text," +
                    "OrderLife_LocatePay text," +
                    "OrderLife_NeedSendOnDrive text," +
                    "OrderLife_distancerun text," +
                    "OrderLife_startTime text," +
                    "OrderLife_selfTime text," +
                    "Odometr_OdometrStart text," +
                    "Odometr_FirstStartLatLon text," +
                    "Odometr_distance text," +
                    "Odometr_currentPDOP text," +
                    "Odometr_currentspeed text," +
                    "Odometr_startLat text," +
                    "Odometr_startLong text," +
                    "Odometr_SigmaPDOP text," +
                    "Odometr_PDOP text," +
                    "Odometr_DeltaAngel text," +
                    "Odometr_angle text," +
                    "Odometr_currentangle text," +
                    "Odometr_endLat text," +
                    "Odometr_endLong text," +
                    "ServerState_a_order_ondrive_getted text," +
                    "ServerState_a_order_ondrive_needsend text," +
                    "ServerState_order_greeting text," +
                    "ServerState_r_order_complete_needsend_time text," +
                    "Timers_long_RunTimerInterval text," +
                    "Timers_long_FreeWaitPassengerTimerInterval text," +
                    "Timers_Boolean_RunTimerIsEnable text," +
                    "Timers_Boolean_WaitTimerIsEnable text," +
                    "Timers_Boolean_OnDriveTimerIsEnable text," +
                    "Timers_Boolean_reeWaitPassengerTimerIsEnable text," +
                    "AddingsList_id text" +
                    ");");

        } catch (Exception e) {

        }
    }

    /**
     * Runs only for stored versions 1 to 19, inside the helper's transaction. newVersion is not
     * read; with 20 passed to super it is always 20. Nothing here catches exceptions. An ALTER
     * that fails, for instance on a column the file already has, rolls back the whole upgrade,
     * keeps the old version and surfaces in the constructor's catch.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each old version runs only its own full list of missing columns
        switch (oldVersion) {
            // Longest list, at 35 statements. Compared with case 2, it also adds
            // Zones_typeCalc_start, Zones_Location_start and Zones_exLevelPrice to orders. Because
            // every case ends in break, a new column must be appended to this case and to every
            // other one, not only to the newest.
            case 1:
                // SQLite accepts ADD without the COLUMN keyword. No added column has a default, so
                // rows that already exist read NULL in it.
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_costadd text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2minimal text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2distancCost text");
                db.execSQL("ALTER TABLE orders ADD Zones_typeCalc_start text");
                db.execSQL("ALTER TABLE orders ADD Zones_Location_start text");
                db.execSQL("ALTER TABLE orders ADD Zones_exLevelPrice text");
                db.execSQL("ALTER TABLE orders ADD Zones_exBridgePrice text");
                db.execSQL("ALTER TABLE settings ADD client_locatHash text");
                db.execSQL("ALTER TABLE settings ADD server_locatHash text");
                db.execSQL("ALTER TABLE orders ADD Waiting_stateDate text");
                db.execSQL("ALTER TABLE orders ADD ServerState_r_order_complete_needsend_time text");
                db.execSQL("ALTER TABLE tarifs_rounds add final text");
                db.execSQL("ALTER TABLE tarifs_runs add priceMotion text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_Motion_ms text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_cost_motions text");
                db.execSQL("ALTER TABLE tarifs_locate add LocatePay2 text");
                db.execSQL("ALTER TABLE settings ADD tariff_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD locat_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD fileApk_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsPressed text");
                db.execSQL("ALTER TABLE orders ADD ServerState_order_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_koef text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_GT_Switched text");
                // The flag statements cover all seven tarifs_* tables, and each adds flag as
                // integer, matching the type onCreate gives it.
                db.execSQL("ALTER TABLE tarifs_min ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_runs ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_wait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_freewait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_locate ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_rounds ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_add ADD flag integer");
                db.execSQL("ALTER TABLE orders ADD AddingsList_id text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsSpeekOrder text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Adds client_locatHash and server_locatHash to settings on top of case 3's list.
            // Zones_exBridgePrice is still added here, later in the list than in case 1.
            case 2:
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_costadd text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2minimal text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2distancCost text");
                db.execSQL("ALTER TABLE settings ADD client_locatHash text");
                db.execSQL("ALTER TABLE settings ADD server_locatHash text");
                db.execSQL("ALTER TABLE orders ADD Waiting_stateDate text");
                db.execSQL("ALTER TABLE orders ADD ServerState_r_order_complete_needsend_time text");
                db.execSQL("ALTER TABLE tarifs_rounds add final text");
                db.execSQL("ALTER TABLE tarifs_runs add priceMotion text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_Motion_ms text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_cost_motions text");
                db.execSQL("ALTER TABLE tarifs_locate add LocatePay2 text");
                db.execSQL("ALTER TABLE settings ADD tariff_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD locat_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD fileApk_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsPressed text");
                db.execSQL("ALTER TABLE orders ADD Zones_exBridgePrice text");
                db.execSQL("ALTER TABLE orders ADD ServerState_order_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_koef text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_GT_Switched text");
                db.execSQL("ALTER TABLE tarifs_min ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_runs ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_wait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_freewait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_locate ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_rounds ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_add ADD flag integer");
                db.execSQL("ALTER TABLE orders ADD AddingsList_id text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsSpeekOrder text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Adds Waiting_stateDate to orders on top of case 4's list. The settings locatHash
            // columns are not in this list, so it relies on a file stored at 3 already having
            // them.
            case 3:
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_costadd text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2minimal text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2distancCost text");
                db.execSQL("ALTER TABLE orders ADD Waiting_stateDate text");
                db.execSQL("ALTER TABLE orders ADD ServerState_r_order_complete_needsend_time text");
                db.execSQL("ALTER TABLE tarifs_rounds add final text");
                db.execSQL("ALTER TABLE tarifs_runs add priceMotion text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_Motion_ms text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_cost_motions text");
                db.execSQL("ALTER TABLE tarifs_locate add LocatePay2 text");
                db.execSQL("ALTER TABLE settings ADD tariff_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD locat_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD fileApk_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsPressed text");
                db.execSQL("ALTER TABLE orders ADD Zones_exBridgePrice text");
                db.execSQL("ALTER TABLE orders ADD ServerState_order_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_koef text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_GT_Switched text");
                db.execSQL("ALTER TABLE tarifs_min ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_runs ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_wait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_freewait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_locate ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_rounds ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_add ADD flag integer");
                db.execSQL("ALTER TABLE orders ADD AddingsList_id text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsSpeekOrder text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Adds ServerState_r_order_complete_needsend_time to orders on top of case 5's list,
            // and relies on Waiting_stateDate already being present.
            case 4:
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_costadd text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2minimal text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2distancCost text");
                db.execSQL("ALTER TABLE orders ADD ServerState_r_order_complete_needsend_time text");
                db.execSQL("ALTER TABLE tarifs_rounds add final text");
                db.execSQL("ALTER TABLE tarifs_runs add priceMotion text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_Motion_ms text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_cost_motions text");
                db.execSQL("ALTER TABLE tarifs_locate add LocatePay2 text");
                db.execSQL("ALTER TABLE settings ADD tariff_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD locat_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD fileApk_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsPressed text");
                db.execSQL("ALTER TABLE orders ADD Zones_exBridgePrice text");
                db.execSQL("ALTER TABLE orders ADD ServerState_order_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_koef text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_GT_Switched text");
                db.execSQL("ALTER TABLE tarifs_min ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_runs ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_wait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_freewait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_locate ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_rounds ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_add ADD flag integer");
                db.execSQL("ALTER TABLE orders ADD AddingsList_id text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsSpeekOrder text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Adds the final column of tarifs_rounds on top of case 6's list.
            case 5:
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_costadd text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2minimal text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2distancCost text");
                db.execSQL("ALTER TABLE tarifs_rounds add final text");
                db.execSQL("ALTER TABLE tarifs_runs add priceMotion text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_Motion_ms text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_cost_motions text");
                db.execSQL("ALTER TABLE tarifs_locate add LocatePay2 text");
                db.execSQL("ALTER TABLE settings ADD tariff_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD locat_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD fileApk_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsPressed text");
                db.execSQL("ALTER TABLE orders ADD Zones_exBridgePrice text");
                db.execSQL("ALTER TABLE orders ADD ServerState_order_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_koef text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_GT_Switched text");
                db.execSQL("ALTER TABLE tarifs_min ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_runs ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_wait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_freewait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_locate ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_rounds ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_add ADD flag integer");
                db.execSQL("ALTER TABLE orders ADD AddingsList_id text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsSpeekOrder text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Adds AnyPrices_price_costadd to orders on top of case 7's list.
            case 6:
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_costadd text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2minimal text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2distancCost text");
                db.execSQL("ALTER TABLE tarifs_runs add priceMotion text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_Motion_ms text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_cost_motions text");
                db.execSQL("ALTER TABLE tarifs_locate add LocatePay2 text");
                db.execSQL("ALTER TABLE settings ADD tariff_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD locat_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD fileApk_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsPressed text");
                db.execSQL("ALTER TABLE orders ADD Zones_exBridgePrice text");
                db.execSQL("ALTER TABLE orders ADD ServerState_order_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_koef text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_GT_Switched text");
                db.execSQL("ALTER TABLE tarifs_min ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_runs ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_wait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_freewait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_locate ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_rounds ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_add ADD flag integer");
                db.execSQL("ALTER TABLE orders ADD AddingsList_id text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsSpeekOrder text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Adds priceMotion to tarifs_runs, plus OrderLife_Motion_ms and AnyPrices_cost_motions
            // to orders, on top of case 8's list. priceMotion is listed first here. Order within a
            // case does not matter, because no ADD depends on another.
            case 7:
                db.execSQL("ALTER TABLE tarifs_runs add priceMotion text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2minimal text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2distancCost text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_Motion_ms text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_cost_motions text");
                db.execSQL("ALTER TABLE tarifs_locate add LocatePay2 text");
                db.execSQL("ALTER TABLE settings ADD tariff_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD locat_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD fileApk_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsPressed text");
                db.execSQL("ALTER TABLE orders ADD Zones_exBridgePrice text");
                db.execSQL("ALTER TABLE orders ADD ServerState_order_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_koef text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_GT_Switched text");
                db.execSQL("ALTER TABLE tarifs_min ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_runs ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_wait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_freewait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_locate ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_rounds ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_add ADD flag integer");
                db.execSQL("ALTER TABLE orders ADD AddingsList_id text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsSpeekOrder text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Adds LocatePay2 to tarifs_locate, plus tariff_LoadTickAllow and locat_LoadTickAllow
            // to settings, on top of case 9's list.
            case 8:
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2minimal text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2distancCost text");
                db.execSQL("ALTER TABLE tarifs_locate add LocatePay2 text");
                db.execSQL("ALTER TABLE settings ADD tariff_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD locat_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD fileApk_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsPressed text");
                db.execSQL("ALTER TABLE orders ADD Zones_exBridgePrice text");
                db.execSQL("ALTER TABLE orders ADD ServerState_order_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_koef text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_GT_Switched text");
                db.execSQL("ALTER TABLE tarifs_min ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_runs ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_wait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_freewait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_locate ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_rounds ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_add ADD flag integer");
                db.execSQL("ALTER TABLE orders ADD AddingsList_id text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsSpeekOrder text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Adds fileApk_LoadTickAllow to settings on top of case 10's list.
            case 9:
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2minimal text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2distancCost text");
                db.execSQL("ALTER TABLE settings ADD fileApk_LoadTickAllow text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsPressed text");
                db.execSQL("ALTER TABLE orders ADD Zones_exBridgePrice text");
                db.execSQL("ALTER TABLE orders ADD ServerState_order_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_koef text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_GT_Switched text");
                db.execSQL("ALTER TABLE tarifs_min ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_runs ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_wait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_freewait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_locate ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_rounds ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_add ADD flag integer");
                db.execSQL("ALTER TABLE orders ADD AddingsList_id text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsSpeekOrder text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Adds buttonsIsPressed to settings on top of case 11's list. The existing settings
            // row reads NULL there, while onCreate seeds "true".
            case 10:
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2minimal text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2distancCost text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsPressed text");
                db.execSQL("ALTER TABLE orders ADD Zones_exBridgePrice text");
                db.execSQL("ALTER TABLE orders ADD ServerState_order_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_koef text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_GT_Switched text");
                db.execSQL("ALTER TABLE tarifs_min ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_runs ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_wait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_freewait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_locate ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_rounds ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_add ADD flag integer");
                db.execSQL("ALTER TABLE orders ADD AddingsList_id text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsSpeekOrder text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Adds Zones_exBridgePrice to orders on top of case 12's list.
            case 11:
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2minimal text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2distancCost text");
                db.execSQL("ALTER TABLE orders ADD Zones_exBridgePrice text");
                db.execSQL("ALTER TABLE orders ADD ServerState_order_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_koef text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_GT_Switched text");
                db.execSQL("ALTER TABLE tarifs_min ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_runs ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_wait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_freewait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_locate ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_rounds ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_add ADD flag integer");
                db.execSQL("ALTER TABLE orders ADD AddingsList_id text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsSpeekOrder text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Adds ServerState_order_greeting and Info_greeting to orders on top of case 13's
            // list.
            case 12:
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2minimal text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2distancCost text");
                db.execSQL("ALTER TABLE orders ADD ServerState_order_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_greeting text");
                db.execSQL("ALTER TABLE orders ADD Info_koef text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_GT_Switched text");
                db.execSQL("ALTER TABLE tarifs_min ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_runs ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_wait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_freewait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_locate ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_rounds ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_add ADD flag integer");
                db.execSQL("ALTER TABLE orders ADD AddingsList_id text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsSpeekOrder text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Adds AnyPrices_price_add2minimal and AnyPrices_price_add2distancCost on top of case
            // 14's list. These two appear in every case from 1 to 13.
            case 13:
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2minimal text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add2distancCost text");
                db.execSQL("ALTER TABLE orders ADD Info_koef text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_GT_Switched text");
                db.execSQL("ALTER TABLE tarifs_min ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_runs ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_wait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_freewait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_locate ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_rounds ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_add ADD flag integer");
                db.execSQL("ALTER TABLE orders ADD AddingsList_id text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsSpeekOrder text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Adds Info_koef to orders on top of case 15's list.
            case 14:
                db.execSQL("ALTER TABLE orders ADD Info_koef text");
                db.execSQL("ALTER TABLE orders ADD OrderLife_GT_Switched text");
                db.execSQL("ALTER TABLE tarifs_min ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_runs ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_wait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_freewait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_locate ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_rounds ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_add ADD flag integer");
                db.execSQL("ALTER TABLE orders ADD AddingsList_id text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsSpeekOrder text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Adds OrderLife_GT_Switched to orders on top of case 16's list.
            case 15:
                db.execSQL("ALTER TABLE orders ADD OrderLife_GT_Switched text");
                db.execSQL("ALTER TABLE tarifs_min ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_runs ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_wait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_freewait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_locate ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_rounds ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_add ADD flag integer");
                db.execSQL("ALTER TABLE orders ADD AddingsList_id text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsSpeekOrder text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Adds an integer flag column to each of the seven tarifs_* tables on top of case 17's
            // list. These are the only columns this method adds as integer rather than text.
            case 16:
                db.execSQL("ALTER TABLE tarifs_min ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_runs ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_wait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_freewait ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_locate ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_rounds ADD flag integer");
                db.execSQL("ALTER TABLE tarifs_add ADD flag integer");
                db.execSQL("ALTER TABLE orders ADD AddingsList_id text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsSpeekOrder text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Adds AddingsList_id to orders on top of case 18's list. The lowercase add in the
            // first statement behaves the same, since SQL keywords are case-insensitive.
            case 17:
                db.execSQL("ALTER TABLE orders add AddingsList_id text");
                db.execSQL("ALTER TABLE settings ADD buttonsIsSpeekOrder text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Adds buttonsIsSpeekOrder to settings on top of case 19's list. The existing settings
            // row reads NULL there, where a freshly created one holds "true".
            case 18:
                db.execSQL("ALTER TABLE settings ADD buttonsIsSpeekOrder text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Shortest list: the two AnyPrices columns that appear in every case. For example, a
            // file stored at 19 runs just these two statements, and a file at 17 runs four.
            case 19:
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_percent text");
                db.execSQL("ALTER TABLE orders ADD AnyPrices_price_add_plus text");
                break;
            // Reached by no stored version while the constructor passes 20, because versions 1 to
            // 19 all have cases. If that number were raised without a new case, files stamped with
            // the old number would be marked current with no columns added.
            default:
                break;
        }
    }
}
