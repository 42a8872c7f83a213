/*
 * Keeps one SQLite helper per process, which stores log rows in the log_data table as a date
 * string plus a code string. The writable database is opened lazily on first use and cached for
 * later calls. save() inserts rows, getDates() lists each stored date, and getLogList() returns
 * the rows for one date, parsed into LogData objects.
 */
package com.teltedex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "teltedex.db";
    public static final int DB_VERSION = 1;
    
	private static final String LOGDATA_CREATE_TABLE_SQL = 
        "create table log_data(_id integer primary key autoincrement,"
            + "date varchar(20)," 
            + "code varchar(200)" + ");";

	public static final String TABLE_LOGDATA = "log_data";

	private SQLiteDatabase db;
	private static DBHelper instance = null;
	/**
	 * 单例方法，保证只有一个实例
	 * @param ctx
	 * @return
	 */
	public static DBHelper getInstance(Context ctx) {
		// Only the first caller's Context is kept; later calls return the same helper whatever
		// context they pass.
		if(instance == null) {
			synchronized (DBHelper.class) {
				if(instance == null) {
					instance = new DBHelper(ctx);
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Each public query calls this first, so the cached handle is never null when used.
	 */
	private void openDatabase() {
		if(db==null) {
			db = this.getWritableDatabase();
		}
	}

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(LOGDATA_CREATE_TABLE_SQL);
	}
	
	public long save(String mDate, String data) {
		openDatabase();
        ContentValues values = new ContentValues();
        values.put("date", mDate);
        values.put("code", data);
        // insert returns the new row id, or -1 when the row could not be stored.
        return db.insert(TABLE_LOGDATA, null, values);
	}
	
	public ArrayList<LogData> getLogList(String dateStr) {
        openDatabase();
		// Dates match as exact strings, and "code desc" sorts the stored text descending, not
		// numerically.
		Cursor cursor = db.query(TABLE_LOGDATA, null, "date=?", new String[]{dateStr}, null, null, "code desc");
		
		ArrayList<LogData> logList = new ArrayList<LogData>();
		
		while(cursor.moveToNext()) {
			LogData logData = new LogData();
			logData.Str2Data(cursor.getString(cursor.getColumnIndex("code")));
			logList.add(logData);
		}
		cursor.close();
		
		return logList;
	}
	
	public List<String> getDates() {

        openDatabase();

		// Grouping gives one row per distinct date string, in descending text order.
		Cursor cursor = db.rawQuery("select date from log_data group by date order by date desc", null);
		
		ArrayList<String> dateList = new ArrayList<String>();
		
		while(cursor.moveToNext()) {
			dateList.add(cursor.getString(cursor.getColumnIndex("date")));
		}
		cursor.close();

		return dateList;
	}
}
