/*
 * Keeps a time text value per onlineid in one SQLite table in a separate database file. The call
 * order is the same as its sister helpers: open() builds the helper and the writable handle, the
 * data methods use that handle, and close() releases the helper. The table is made with
 * create-if-not-exists each time the database opens. Deletes go by onlineid, while updates go by
 * the _id row key, so callers usually read _id from a cursor first.
 */
package fz.autrack.com.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/** 数据库 */
public class MaxtimeDBUtil {
	
	private final String KEY ="_id";
	private final String onlineID="onlineid";
	private final String time ="time";
	

	
	private final String DABABASE_NAME = "dbForMax.db";
	private final String TABLE_OVER = "maxtime";
	/**
	 * onlineid may not be null, but time may be. Both are text, so any seconds value is stored as
	 * a string.
	 */
	private final String USR_TABLE_CREATED = "create table if not exists "+TABLE_OVER+" ("+KEY+" integer primary key autoincrement,"
			+ onlineID+" text not null,"
			+ time+" text"
			+ ");";

	
	private int DATABASE_VERSION = 1;
	
	private Context mContext = null;
	private DatabaseHelper mdbHelper;
	private SQLiteDatabase mdb;
	
	public String getOnlineID() {
		return onlineID;
	}

	public String getTime() {
		return time;
	}
	
	public String getKEY() {
		return KEY;
	}
	
	public  MaxtimeDBUtil(Context context){
		this.mContext = context;
	}
	
	/**
	 * Each call replaces the helper, and close() closes only the newest one.
	 */
	public MaxtimeDBUtil open() throws SQLiteException {
		mdbHelper = new DatabaseHelper(mContext);
		mdb = mdbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mdbHelper.close();
	}

	//添加记录(本地)
	public long create(String onlineid,String secondTime){
        ContentValues values = new ContentValues();
        values.put(onlineID, onlineid);
        values.put(time, secondTime);
        mdb.insert(TABLE_OVER, null, values);
        return 0;
	}
	
	// classid 为 "-1" 时删除全部记录
	public boolean delete(String classid) {
		// A null classid throws NullPointerException here. The string "-1" empties the table.
		if (classid.equals("-1")) {
			mdb.delete(TABLE_OVER, null, null);
		} else {
			// Removes every row whose onlineid equals classid, bound as a parameter.
			mdb.delete(TABLE_OVER, onlineID+"=?" , new String[] { classid });
		}
		return true;
	}
	
	public Cursor getCursor(String...strings) {
		Cursor mCursor = mdb.query(TABLE_OVER, strings, null, null, null, null, null);
		if (mCursor != null && !mCursor.isFirst()) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/** 按 onlineid 查询 */ 
	public Cursor getCursorArgs(String[] resultCourses,String[] courseName) {
		// resultCourses are the columns to return. courseName must hold the single onlineid value
		// for the placeholder.
		Cursor mCursor = mdb.query(TABLE_OVER, resultCourses, onlineID+"=?", courseName, null, null, null);
		if (mCursor != null && !mCursor.isFirst()) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	//更新(本地)
	public boolean update(String id,String onlineid,String secondTime) {
		
		// Matches on _id, so it rewrites both onlineid and time of at most one row. True is
		// returned even when no row matches.
		String where = KEY+"= ?";
		String[] wherevalues = {id};
		ContentValues cv = new ContentValues();
		cv.put(onlineID, onlineid);
		cv.put(time, secondTime);
		mdb.update(TABLE_OVER, cv, where, wherevalues);
		
		return true;
		
	}
	

	public class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DABABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			try {
				// Create errors are swallowed.
				db.execSQL(USR_TABLE_CREATED);
			} catch (Exception e) {
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version bump calls the empty onCreate and leaves the schema as it is.
			onCreate(db);
		}

	}

}
