/*
 * Keeps seven local SQLite tariff tables in step with text received from a server and reads values
 * back. saveTariffs picks one table by type name, marks its rows with flag 1, inserts every data
 * line with flag 0, and then deletes the rows still flagged. getTariffHash folds the contents of
 * all seven tables into one hash string. queryColumn reads one column from the first or last row
 * of a query. Each database access here synchronizes on the shared SQLiteDatabase handle.
 */
package tools.taxi.indigo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * класс для работы с таблицами тарифов в локальной базе данных
 */
public class OrdersRepository {
	/**
	 * Shared handle that also serves as the lock object for every query and write in this class.
	 */
	private SQLiteDatabase dbhandle;

	/**
	 * Reusable row buffer for saveTariffs, cleared before each insert and only touched while
	 * holding the dbhandle lock.
	 */
	private ContentValues cv = new ContentValues();

	public OrdersRepository(SQLiteDatabase pdbhandle) {
		dbhandle=pdbhandle;
		cv = new ContentValues();
	}
	/*Сброс флагов*/
	public void resetFlags() {

		// Marks every row of all seven tables as flag 1. An exception is printed and swallowed, so
		// a failure midway leaves earlier tables flagged and later ones unchanged.
		try{
			synchronized (dbhandle) {
				dbhandle.execSQL("UPDATE tarifs_min set flag = 1;");
				dbhandle.execSQL("UPDATE tarifs_runs set flag = 1;");
				dbhandle.execSQL("UPDATE tarifs_wait set flag = 1;");
				dbhandle.execSQL("UPDATE tarifs_freewait set flag = 1;");
				dbhandle.execSQL("UPDATE tarifs_locate set flag = 1;");
				dbhandle.execSQL("UPDATE tarifs_rounds set flag = 1;");
				dbhandle.execSQL("UPDATE tarifs_add set flag = 1;");
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}



/*Получить самую раннюю дату старта минимальных тарифов
* */
	public String getFirstStartDate(){
		// Ordering by startDate and taking the first row gives the smallest startDate under SQLite
		// ordering. With no rows, the result is the string "null".
		String minDate= queryColumn("tarifs_min", 1,"startDate", null, null, null, null, null,"startDate");


		return minDate;
	}
/*Получить хеш таблицы
* */
	int getTableHash(String nameTable){
		// Sums String.hashCode of every column value in every row. The int sum wraps on overflow
		// and does not depend on row or column order, e.g. values "a" and "b" give 97+98=195
		// either way. A null value throws inside the loop, and then the partial sum reached so far
		// is returned.
		int hbTable=0;
		try{
			synchronized (dbhandle) {
				Cursor tblCursor = dbhandle.query(nameTable,
						null,null,null,null, null, null);

				if(tblCursor!=null) {
					try {
						if(tblCursor.moveToFirst()) {
							do {
								String[] cols = tblCursor.getColumnNames();
								for(String s:cols){
									int val=tblCursor.getString(tblCursor.getColumnIndex(s)).hashCode();
									hbTable+=val;
								}
							}
							while(tblCursor.moveToNext());
						}
					} finally {
						if(tblCursor != null) tblCursor.close();
					}
				}
			}

		} catch (Exception e){
			e.printStackTrace();
		}


		return hbTable;
	}

	/*Получить хеш тарифов
	* */
	public String getTariffHash(){
		// Concatenates the seven decimal sums in a fixed order, e.g. sums 12 and -5 give
		// "12-5...". It returns the decimal hashCode of that string, so identical table contents
		// always give identical text.
		String out="";
		out+=getTableHash("tarifs_min");
		out+=getTableHash("tarifs_runs");
		out+=getTableHash("tarifs_wait");
		out+=getTableHash("tarifs_freewait");
		out+=getTableHash("tarifs_locate");
		out+=getTableHash("tarifs_rounds");
		out+=getTableHash("tarifs_add");

		int dut=out.hashCode();
		return  ""+dut;
	}

	/*
	 * Получить значение столбца из первой (fromS==1) или последней строки выборки
	 */
	public String queryColumn(String table,int fromS,String column, final String[] columns, String selection, String[] selectionArgs, String groupBy, String having,String pOrderBy){
		// Returns the literal text "null" when the query yields no rows, so callers must compare
		// against that string.
		String value = "null";
		Cursor c ;
		synchronized (dbhandle) {
			c = dbhandle.query(table, columns, selection, selectionArgs, groupBy, having, pOrderBy);
			try{
				if (c != null ) {
					if  (c.getCount() > 0) {
						// fromS 1 reads the first row; any other value reads the last.
						if (fromS==1) c.moveToFirst();
						else c.moveToLast();
						value = c.getString(c.getColumnIndex(column));
					}
				}
			}
			finally{
				if (c != null) { c.close();
				}
			}
		}
		return value;
	}


	
	/**
	 * сохраняем полученные тарифы
	 */
	public void saveTariffs(String tariffsText, String pTypeTariffs){


	/*Минимальная стоимость*/
	if(pTypeTariffs.equals("Minimals")){
		String values[] =(tariffsText).split("\\n");
		synchronized (dbhandle){
	// Existing rows become flag 1 and new rows are inserted with 0, so the closing DELETE removes
	// only the old ones. Input with a single line therefore empties the table. An exception before
	// the DELETE leaves old and new rows together.
	dbhandle.execSQL("UPDATE tarifs_min set flag = 1;");
	for(int i = 1;i<values.length;i++){
		cv.clear();					
			cv.put("flag", 0);
		cv.put("realstring", values[i]);			
		cv.put("id_serv", AppUtils.extractField(values[i], "id"));	
		cv.put("startDate", AppUtils.extractField(values[i], "startDate"));
		cv.put("name", AppUtils.extractField(values[i], "name"));
		cv.put("group_t", AppUtils.extractField(values[i], "group"));	
		cv.put("timeFrom", AppUtils.extractField(values[i], "timeFrom"));	
		cv.put("distance", AppUtils.extractField(values[i], "distance"));	
		cv.put("price", AppUtils.extractField(values[i], "price"));

		dbhandle.insert("tarifs_min", null, cv);
		
	}
	dbhandle.execSQL("DELETE FROM tarifs_min where flag = 1;");
		}
	}
	/*Погонный*/
	else if(pTypeTariffs.equals("Run")){
		// Same replace cycle as Minimals for tarifs_runs, adding LocatePay and priceMotion.
		String values[] =(tariffsText).split("\\n");
		synchronized (dbhandle) {
	dbhandle.execSQL("UPDATE tarifs_runs set flag = 1;");
	for(int i = 1;i<values.length;i++){
		cv.clear();			
			cv.put("flag",0);
		cv.put("realstring", values[i]);			
		cv.put("id_serv", AppUtils.extractField(values[i],"id"));	
		cv.put("startDate", AppUtils.extractField(values[i], "startDate"));
		cv.put("name", AppUtils.extractField(values[i], "name"));	
		cv.put("group_t", AppUtils.extractField(values[i], "group"));	
		cv.put("timeFrom", AppUtils.extractField(values[i],"timeFrom"));	
		cv.put("distance", AppUtils.extractField(values[i],"distance"));	
		cv.put("LocatePay", AppUtils.extractField(values[i],"LocatePay"));
		cv.put("price", AppUtils.extractField(values[i],"price"));
		cv.put("priceMotion", AppUtils.extractField(values[i],"priceMotion"));
		dbhandle.insert("tarifs_runs", null, cv);			
		}
	dbhandle.execSQL("DELETE FROM tarifs_runs where flag = 1;");
				}
	}
	/*Wait*/
	else if(pTypeTariffs.equals("Wait")){
		// Same cycle for tarifs_wait, adding the protection, speed, run count, calculation and
		// accumulation fields.
		String values[] =(tariffsText).split("\\n");
		synchronized (dbhandle) {
	dbhandle.execSQL("UPDATE tarifs_wait set flag = 1;");
	for(int i = 1;i<values.length;i++){	
		cv.clear();					
			cv.put("flag", 0);			
		cv.put("realstring", values[i]);			
		cv.put("id_serv", AppUtils.extractField(values[i], "id"));	
		cv.put("startDate", AppUtils.extractField(values[i], "startDate"));
		cv.put("name", AppUtils.extractField(values[i], "name"));
		cv.put("group_t", AppUtils.extractField(values[i], "group"));	
		cv.put("timeFrom", AppUtils.extractField(values[i], "timeFrom"));	
		cv.put("distance", AppUtils.extractField(values[i], "distance"));	
		cv.put("LocatePay", AppUtils.extractField(values[i], "LocatePay"));
		cv.put("protectSec", AppUtils.extractField(values[i], "protectSec"));
		cv.put("SpeedOn", AppUtils.extractField(values[i], "SpeedOn"));
		cv.put("SpeedOff", AppUtils.extractField(values[i], "SpeedOff"));
		cv.put("CountRun", AppUtils.extractField(values[i], "CountRun"));
		cv.put("calcSec", AppUtils.extractField(values[i], "calcSec"));
		cv.put("acum", AppUtils.extractField(values[i], "acum"));
		cv.put("price", AppUtils.extractField(values[i], "price"));					

		dbhandle.insert("tarifs_wait", null, cv);
		
	}
	dbhandle.execSQL("DELETE FROM tarifs_wait where flag = 1;");
				}
	}
	/*First Wait*/
	else if(pTypeTariffs.equals("FirstWait")){
		// Same cycle for tarifs_freewait, with protectSec and timeFrom but no distance.
		String values[] =(tariffsText).split("\\n");
		synchronized (dbhandle) {
	dbhandle.execSQL("UPDATE tarifs_freewait set flag = 1;");
	for(int i = 1;i<values.length;i++){	
		cv.clear();					
			cv.put("flag", 0);			
		cv.put("realstring", values[i]);			
		cv.put("id_serv", AppUtils.extractField(values[i], "id"));	
		cv.put("startDate", AppUtils.extractField(values[i], "startDate"));
		cv.put("name", AppUtils.extractField(values[i], "name"));
		cv.put("group_t", AppUtils.extractField(values[i], "group"));	
		cv.put("protectSec", AppUtils.extractField(values[i], "protectSec"));	
		cv.put("timeFrom", AppUtils.extractField(values[i], "timeFrom"));	

		cv.put("price", AppUtils.extractField(values[i], "price"));	
		dbhandle.insert("tarifs_freewait", null, cv);					
	}
	dbhandle.execSQL("DELETE FROM tarifs_freewait where flag = 1;");
		}
	}
	/*Position*/
	else if(pTypeTariffs.equals("Locate")){
		// Same cycle for tarifs_locate, storing both LocatePay values and typeCalc.
		String values[] =(tariffsText).split("\\n");
					
		synchronized (dbhandle) {
	dbhandle.execSQL("UPDATE tarifs_locate set flag = 1;");

	for(int i = 1;i<values.length;i++){	
		cv.clear();					
			cv.put("flag", 0);
		cv.put("realstring", values[i]);			
		cv.put("id_serv", AppUtils.extractField(values[i], "id"));	
		cv.put("startDate", AppUtils.extractField(values[i], "startDate"));
		cv.put("name", AppUtils.extractField(values[i], "name"));
		cv.put("group_t", AppUtils.extractField(values[i], "group"));	
		cv.put("LocatePay", AppUtils.extractField(values[i], "LocatePay"));	
		cv.put("LocatePay2", AppUtils.extractField(values[i], "LocatePay2"));	
		cv.put("typeCalc", AppUtils.extractField(values[i], "typeCalc"));	
		cv.put("price", AppUtils.extractField(values[i], "price"));

		dbhandle.insert("tarifs_locate", null, cv);				
	}
	dbhandle.execSQL("DELETE FROM tarifs_locate where flag = 1;");
		}
	}
	/*Rounds*/
	else if(pTypeTariffs.equals("Rounds")){
		// Same cycle for tarifs_rounds, storing metod, value and final.
		String values[] =(tariffsText).split("\\n");	
		synchronized (dbhandle) {

		dbhandle.execSQL("UPDATE tarifs_rounds set flag = 1;");
	for(int i = 1;i<values.length;i++){	
		cv.clear();					
			cv.put("flag", 0);			
		cv.put("realstring", values[i]);			
		cv.put("id_serv", AppUtils.extractField(values[i], "id"));	
		cv.put("startDate", AppUtils.extractField(values[i], "startDate"));
		cv.put("name", AppUtils.extractField(values[i], "name"));
		cv.put("group_t", AppUtils.extractField(values[i], "group"));	
		cv.put("metod", AppUtils.extractField(values[i], "metod"));	
		cv.put("value", AppUtils.extractField(values[i], "value"));
		cv.put("final", AppUtils.extractField(values[i], "final"));

		dbhandle.insert("tarifs_rounds", null, cv);
		
	}
	dbhandle.execSQL("DELETE FROM tarifs_rounds where flag = 1;");
		}
	}
	/*Add*/
	else if(pTypeTariffs.equals("Add")){
		// Same cycle for tarifs_add, storing metod, LocatePay and value.
		String values[] =(tariffsText).split("\\n");	
		synchronized (dbhandle) {
	dbhandle.execSQL("UPDATE tarifs_add set flag = 1;");
	for(int i = 1;i<values.length;i++){	
		cv.clear();					
			cv.put("flag", 0);			
		cv.put("realstring", values[i]);			
		cv.put("id_serv", AppUtils.extractField(values[i], "id"));	
		cv.put("startDate", AppUtils.extractField(values[i], "startDate"));
		cv.put("name", AppUtils.extractField(values[i], "name"));
		cv.put("group_t", AppUtils.extractField(values[i], "group"));
		cv.put("metod", AppUtils.extractField(values[i], "metod"));	
		cv.put("LocatePay", AppUtils.extractField(values[i], "LocatePay"));	
		cv.put("value", AppUtils.extractField(values[i], "value"));

		dbhandle.insert("tarifs_add", null, cv);
		
	}
	dbhandle.execSQL("DELETE FROM tarifs_add where flag = 1;");
		}
	}
	}
	
}
