/*
 * Stores a percent text value against an onlineid text key in one SQLite table in its own database
 * file. open() must run before any insert, delete, query or update, because it builds the helper
 * and fetches the writable handle those methods use. close() closes that helper. The table is made
 * in the helper's onOpen, not onCreate, so each open re-runs the create-if-not-exists statement.
 * Both query methods return cursors already moved to the first row.
 */
package fz.autrack.com.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/** 数据库 */
public class LocalCourseDBUtil {
	
	private final String KEY ="_id";
	private final String onlineID="onlineid";
	private final String percent="percent";
	
	private final String DABABASE_NAME = "dbForLocal.db";
	private final String TABLE_LOCAL = "localcourse";
	/**
	 * _id is the autoincrement key; onlineid may not be null, but percent may be. Both are stored
	 * as text.
	 */
	private final String USR_TABLE_CREATED = "create table if not exists "+TABLE_LOCAL+" ("+KEY+" integer primary key autoincrement,"
			+ onlineID+" text not null,"
			+ percent +" text"
			+ ");";
	
	private int DATABASE_VERSION = 1;
	
	private Context mContext = null;
	private DatabaseHelper mdbHelper;
	private SQLiteDatabase mdb;
	
	public String getOnlineID() {
		return onlineID;
	}


	public String getPercent() {
		return percent;
	}
	
	public String getKEY() {
		return KEY;
	}
	
	public  LocalCourseDBUtil(Context context){
		this.mContext = context;
	}
	
	/**
	 * Each call builds a new helper, and close() closes only the one from the latest call.
	 */
	public LocalCourseDBUtil open() throws SQLiteException {
		mdbHelper = new DatabaseHelper(mContext);
		mdb = mdbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mdbHelper.close();
	}

	//添加记录(本地)
	public long create(String onlineid,String percentage){
        ContentValues values = new ContentValues();
        values.put(onlineID, onlineid);
        values.put(percent, percentage);
        mdb.insert(TABLE_LOCAL, null, values);
        return 0;
	}
	
	// id 为 -1 时删除全部记录
	public boolean delete(int id) {
		if (id == -1) {
			mdb.delete(TABLE_LOCAL, null, null);
		} else {
			// The int is joined straight into the where clause. Any value other than -1 removes at
			// most the row with that _id, and true comes back whether or not a row matched.
			mdb.delete(TABLE_LOCAL, KEY+"=" + id , null);
		}
		return true;
	}
	
	public Cursor getCursor(String...strings) {
		// With no selection, every row is returned. moveToFirst does nothing useful on an empty
		// result, so callers still need to check the row count.
		Cursor mCursor = mdb.query(TABLE_LOCAL, strings, null, null, null, null, null);
		if (mCursor != null && !mCursor.isFirst()) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/** 按 onlineid 查询 */ 
	public Cursor getCursorArgs(String[] columns,String[] args) {
		// args must hold exactly one value, for the single ? placeholder.
		Cursor mCursor = mdb.query(TABLE_LOCAL, columns, onlineID+"=?", args, null, null, null);
		if (mCursor != null && !mCursor.isFirst()) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	//更新(本地)
	public boolean update(String onlineid,String percentage) {
		
		String where = onlineID+"= ?";
		String[] wherevalues = {onlineid};
		ContentValues cv = new ContentValues();
		cv.put(percent, percentage);
		// Changes every row whose onlineid matches. If none match, no row is added, and the method
		// still returns true.
		mdb.update(TABLE_LOCAL, cv, where, wherevalues);
		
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
				// Any exception from the create statement is swallowed, so a problem only shows
				// when a later query finds no table.
				db.execSQL(USR_TABLE_CREATED);
			} catch (Exception e) {
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// onCreate is empty, so a version change does nothing to the schema. onOpen still
			// makes sure the table exists.
			onCreate(db);
		}

	}

}
