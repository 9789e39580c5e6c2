/*
 * Records which onlineid values are marked, as bare rows in one SQLite table in its own database
 * file. open() must come first, since it sets up the helper and writable handle used by insert,
 * delete, query and update, and close() releases that helper. The table is ensured on each open. A
 * row's presence is the whole record.
 */
package fz.autrack.com.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/** 数据库 */
public class OverdbUtil {
	
	private final String KEY ="_id";
	private final String onlineID="onlineid";
	

	
	private final String DABABASE_NAME = "dbForOver.db";
	private final String TABLE_OVER = "over";
	/**
	 * The only data column is onlineid, which may not be null.
	 */
	private final String USR_TABLE_CREATED = "create table if not exists "+TABLE_OVER+" ("+KEY+" integer primary key autoincrement,"
			+ onlineID+" text not null"
			+ ");";
	
	private int DATABASE_VERSION = 1;
	
	private Context mContext = null;
	private DatabaseHelper mdbHelper;
	private SQLiteDatabase mdb;
	
	public String getOnlineID() {
		return onlineID;
	}

	
	public String getKEY() {
		return KEY;
	}
	
	public  OverdbUtil(Context context){
		this.mContext = context;
	}
	
	/**
	 * Calling open twice leaves the first helper unreferenced, and close() closes only the second.
	 */
	public OverdbUtil open() throws SQLiteException {
		mdbHelper = new DatabaseHelper(mContext);
		mdb = mdbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mdbHelper.close();
	}

	//添加记录(本地)
	public long create(String onlineid){
        ContentValues values = new ContentValues();
        values.put(onlineID, onlineid);
        mdb.insert(TABLE_OVER, null, values);
        return 0;
	}
	
	// classid 为 "-1" 时删除全部记录
	public boolean delete(String classid) {
		// "-1" clears every row. Otherwise every row with that onlineid goes, and a null classid
		// throws.
		if (classid.equals("-1")) {
			mdb.delete(TABLE_OVER, null, null);
		} else {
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
	public Cursor getCursorArgs(String[] columns,String[] args) {
		// A non-empty cursor means the onlineid is recorded. The cursor starts on its first row.
		Cursor mCursor = mdb.query(TABLE_OVER, columns, onlineID+"=?", args, null, null, null);
		if (mCursor != null && !mCursor.isFirst()) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	//更新(本地)
	public boolean update(String id,String onlineid) {
		
		// The row is picked by _id, and its onlineid is replaced.
		String where = KEY+"= ?";
		String[] wherevalues = {id};
		ContentValues cv = new ContentValues();
		cv.put(onlineID, onlineid);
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
				// Failures of the create statement are ignored.
				db.execSQL(USR_TABLE_CREATED);
			} catch (Exception e) {
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// onUpgrade only calls the empty onCreate.
			onCreate(db);
		}

	}

}
