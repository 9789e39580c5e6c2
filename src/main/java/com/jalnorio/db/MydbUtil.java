/*
 * Stores saved login accounts (user name, password, site code and a jg value) in a local SQLite
 * table. Callers open() first and close() afterwards, and the table is created by onOpen on every
 * open. Both query methods return cursors already moved to the first row.
 */
package com.jalnorio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class MydbUtil {
	private final String KEY = "_id";
	private final String USR_NAME = "usrname";
	private final String PASS = "pass";
	private final String DABABASE_NAME = "usr.db";
	private final String TABLE_USR = "usr";
	private final String USR_TABLE_CREATED = "create table if not exists "
			+ TABLE_USR + " (" + KEY + " integer primary key autoincrement,"
			+ USR_NAME + " text not null," + PASS + " text," + "image text,"
			+ "jg text," + "sitecode text);";
	private int DATABASE_VERSION = 1;

	private Context mContext;
	private DatabaseHelper mdbHelper;
	private SQLiteDatabase mdb;

	public String getUsr() {
		return USR_NAME;
	}

	public String getPass() {
		return PASS;
	}

	public String getKEY() {
		return KEY;
	}

	public String getSiteCode() {
		return "sitecode";
	}

	public MydbUtil(Context context) {
		mContext = context;
	}

	public MydbUtil open() throws SQLiteException {
		mdbHelper = new DatabaseHelper(mContext);
		mdb = mdbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mdbHelper.close();
	}

	/**
	 * Always returns 0 rather than the new row id; the image column is left null.
	 */
	public long create(String accounts, String pass, String sitecode, String jg) {
		ContentValues args = new ContentValues();
		args.put(USR_NAME, accounts);
		args.put(PASS, pass);
		args.put("sitecode", sitecode);
		args.put("jg", jg);
		mdb.insert(TABLE_USR, null, args);
		return 0;
	}

	// 删除
	public boolean delete(String rowId) {
		// Any value other than "-1" is bound as the _id parameter; a null rowId throws
		// NullPointerException.
		if (rowId.equals("-1"))
			mdb.delete(TABLE_USR, null, null);// -1 删除表中所有
		else
			mdb.delete(TABLE_USR, KEY + "=?", new String[] { rowId });
		return true;
	}

	/**
	 * args must hold the user name and then the site code, in that order, to fill the two
	 * placeholders.
	 */
	public Cursor getCursorArgs(String[] str, String[] args) {
		Cursor mCursor = mdb.query(TABLE_USR, str, "usrname=? and sitecode=?",
				args, null, null, null);
		if (mCursor != null && !mCursor.isFirst())
			mCursor.moveToFirst();
		return mCursor;
	}

	/**
	 * Rewrites the name, password and jg of the row with that _id and leaves the site code as it
	 * is; returns true even when no row matched.
	 */
	public boolean update(String rowId, String usr, String pass, String jg) {
		String where = KEY + "= ?";
		String[] wherevalues = { rowId };
		ContentValues cv = new ContentValues();
		cv.put(USR_NAME, usr);
		cv.put(PASS, pass);
		cv.put("jg", jg);
		mdb.update(TABLE_USR, cv, where, wherevalues);
		return true;
	}

	/**
	 * Unlike getCursorArgs, any exception here, including a call before open(), is swallowed and
	 * null is returned, so callers must check for null.
	 */
	public Cursor getCursor(String... str) {
		Cursor mCursor = null;
		try {
			mCursor = mdb.query(TABLE_USR, str, null, null, null, null, null);
			if (mCursor != null && !mCursor.isFirst())
				mCursor.moveToFirst();
		} catch (Exception e) {

		}
		return mCursor;
	}

	public class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DABABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {// 只在创建时用一次
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			try {
				db.execSQL(USR_TABLE_CREATED);
			} catch (Exception e) {
			}
		}

		/**
		 * Because onCreate is empty, the dropped table is recreated only on the next onOpen.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table if exists " + TABLE_USR);
			onCreate(db);
		}
	}
}
