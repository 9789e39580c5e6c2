/*
 * Keeps a set of child torrent names in a one-table SQLite database behind a single shared
 * instance. Callers get the instance from getIntence, call open before any query or write, and
 * call close afterwards. Every data method uses the database handle that open sets and close
 * clears. create adds names without duplicates, fetchAllChild reads them all into a HashSet, and
 * delete removes one name or clears the table.
 */
package fz.autrack.com.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashSet;

public class ChildTordbUtil {
	private static ChildTordbUtil db;
	private final String KEY = "_id";
	private final String torName = "torname";

	public String getTorName() {
		return torName;
	}

	public String getKEY() {
		return KEY;
	}

	private final String DABABASE_NAME = "dbForChildTor.db";
	private final String TABLE_CHILD = "child";
	private final String USR_TABLE_CREATED = "create table if not exists "
			+ TABLE_CHILD + " (" + KEY + " integer primary key autoincrement,"
			+ torName + " text not null);";
	private SQLiteDatabase mdb = null;
	private int DATABASE_VERSION = 1;
	private DatabaseHelper mdbHelper;

	private ChildTordbUtil(Context paramContext) {
		this.mdbHelper = new DatabaseHelper(paramContext);
	}

	/**
	 * The context from the first call builds the helper; contexts passed in later calls are not
	 * used.
	 */
	public static ChildTordbUtil getIntence(Context paramContext) {
		if (db == null) {
			db = new ChildTordbUtil(paramContext);
		}
		return db;
	}

	public synchronized ChildTordbUtil open() throws SQLiteException {

		// Blocks until close() clears mdb, so a second open waits for the first user to close.
		// wait gives up this object's lock meanwhile, so close can run.
		while (mdb != null) {
			try {
				wait(100);
			} catch (Exception e) {
			}
		}
		mdb = mdbHelper.getWritableDatabase();
		return this;
	}

	public synchronized void close() {
		this.mdbHelper.close();
		mdb = null;
	}

	public long create(String id) {
		// When the name already exists, nothing is inserted, so repeated calls with the same id
		// leave one row; the method returns 0 in both cases.
		Cursor c = getCursorArgs(null, new String[] { id });
		if (c.getCount() > 0) {
			c.close();
		} else {
			c.close();
			ContentValues initialValue = new ContentValues();
			initialValue.put(torName, id);
			mdb.insert(TABLE_CHILD, null, initialValue);
			Log.e("tag", "insert child torrent " + id);
		}
		return 0;
	}

	public void fetchAllChild(HashSet<String> set) throws Exception {
		Cursor mCursor = mdb.query(TABLE_CHILD, new String[] { torName }, null,
				null, null, null, null);
		// The count check comes first because the do-while reads a row before it tests moveToNext.
		if (mCursor.getCount() > 0) {
			int index = mCursor.getColumnIndex(torName);
			mCursor.moveToFirst();
			do {
				set.add(mCursor.getString(index));
			} while (mCursor.moveToNext());
		}
		mCursor.close();
	}

	public boolean delete(String id) {
		int value;
		// An id of "-1" empties the whole table, while any other id removes the rows with that
		// name. The method returns true whether or not a row matched.
		if (id.equals("-1")) {
			value = mdb.delete(TABLE_CHILD, null, null);
		} else {
			value = mdb.delete(TABLE_CHILD, torName + "=?", new String[] { id });
		}
		if (value > 0) {
			Log.e("tag", "delete child torrent " + id);
		} else {
			Log.e("tag", "not found child torrent " + id);
		}
		return true;
	}

	public Cursor getCursor(String... column) {
		Cursor mCursor = mdb.query(TABLE_CHILD, column, null, null, null, null,
				null);

		// The cursor is moved to its first row before it is returned, so callers can read from it
		// at once when it has rows.
		if ((mCursor != null) && (!mCursor.isFirst())) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getCursorArgs(String[] column, String[] arg) {
		Cursor mCursor = mdb.query(TABLE_CHILD, column, torName + "=?", arg,
				null, null, null);

		if ((mCursor != null) && (!mCursor.isFirst())) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public boolean update(String dfString, String typeString) {
		// dfString is matched against the _id key, not the name, and typeString becomes the row's
		// new name.
		String where = KEY + "= ?";
		String[] wherevalues = { dfString };

		ContentValues cv = new ContentValues();
		cv.put(torName, typeString);
		mdb.update(TABLE_CHILD, cv, where, wherevalues);
		return true;
	}

	public class DatabaseHelper extends SQLiteOpenHelper {

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}

		public DatabaseHelper(Context context) {
			super(context, DABABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * The table is created here with "if not exists" instead of in onCreate, so it is in place
		 * on every open, even when the database file already existed.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			try {
				db.execSQL(USR_TABLE_CREATED);
			} catch (Exception e) {
			}
		}

	}

}
