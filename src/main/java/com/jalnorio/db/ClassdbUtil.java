/*
 * Keeps a per-user, per-site list of courses (class id and name) in a local SQLite table and
 * mirrors it into the shared list Urls.list. Callers must open() before any query and close()
 * afterwards. The table is created in onOpen, so every open re-runs a create-if-not-exists
 * statement. insert() appends to Urls.list only for a new row, while fetchAllCourses() rebuilds
 * Urls.list from the rows of the current student and site.
 */
package com.jalnorio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalnorio.whatykt.items.Urls;

import fz.autrack.com.item.MyCourseType;
import fz.autrack.com.item.Whatyurls;

public class ClassdbUtil{
	private final String KEY = "_id";
	private final String SITE_CODE = "sitecode";
	private final String USRID = "usrid";
	private final String CLASSID = "classid";
	private final String CLASS_NAME = "classname";
	private final String DABABASE_NAME = "dbForClass.db";
	private final String TABLE_USR = "class_table";
	/**
	 * The schema has no unique constraint on (class id, user id, site code); only insert() keeps
	 * that triple to one row.
	 */
	private final String USR_TABLE_CREATED = "create table if not exists " + TABLE_USR 
			+ " (" + KEY + " integer primary key autoincrement," 
			+ SITE_CODE + " text,"
			+ USRID + " text,"
			+ CLASSID + " text,"
			+ CLASS_NAME + " text);";
	private int DATABASE_VERSION = 1;

	private Context mContext;
	private DatabaseHelper mdbHelper;
	private SQLiteDatabase mdb;
	
	public String getClassId(){
		return CLASSID;
	}
	
	public String getKEY() {
		return KEY;
	}
	
	public String getClassName(){
		return CLASS_NAME;
	}
	
	public ClassdbUtil(Context context) {
		mContext = context;
	}

	public ClassdbUtil open() throws SQLiteException {
		mdbHelper = new DatabaseHelper(mContext);
		mdb = mdbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mdbHelper.close();
	}
	
	private void Insert(String site, String user, String id, String name){
		ContentValues args = new ContentValues();
		args.put(SITE_CODE, site);
		args.put(USRID, user);	
		args.put(CLASSID, id);	
		args.put(CLASS_NAME, name);
		mdb.insert(TABLE_USR, null, args);
	}

	private void update(String site, String user, String id, String name) {
		String where = CLASSID+"=? and "+USRID+"=? and "+SITE_CODE+"=?";
		String[] wherevalues = { id, user, site };
		ContentValues cv = new ContentValues();
		cv.put(CLASS_NAME, name);	
		mdb.update(TABLE_USR, cv, where, wherevalues);	
	}

	/**
	 * Works as an upsert keyed on the (class id, user, site) triple. With no matching row, a row
	 * is inserted and a MyCourseType is appended to Urls.list. With a matching row, only the name
	 * is rewritten, and only when it differs, and Urls.list is left unchanged.
	 */
	public void insert(String site, String user, String id, String name) {
		String[] columns = { CLASS_NAME };
		String where = CLASSID + "=? and " + USRID + "=? and " + SITE_CODE + "=?";
		String[] wherevalue = { id, user, site };
		Cursor c = mdb.query(TABLE_USR, columns, where, wherevalue, null, null,null);
		if (c == null || c.getCount() <= 0) {
			Insert(site, user, id, name);	
			MyCourseType item=new MyCourseType();
			item.id=id;
			item.name=name;
			Urls.list.add(item);
		}else{
			c.moveToFirst();
			int nameIndex = c.getColumnIndex(CLASS_NAME);
			String storedName=c.getString(nameIndex);
			if(!storedName.equals(name)){
				update(site, user, id, name);
			}
		}
		if (c != null)
			c.close();
	}
	
	/**
	 * Returns true in every case, even when no row matched.
	 */
	public boolean delete(int rowId) {
		if (rowId == -1)
			mdb.delete(TABLE_USR, null, null);// -1 删除表中所有
		else
			mdb.delete(TABLE_USR, KEY + "=" + rowId, null);
		return true;
	}

	/**
	 * The cursor is returned already on its first row; the caller owns it and must close it.
	 */
	public Cursor getCursor(String... str) {
		Cursor mCursor = mdb.query(TABLE_USR, str, null, null, null, null, null);
		if (mCursor != null && !mCursor.isFirst())
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Urls.list is cleared first, so with no matching rows the list ends up empty. A row that
	 * fails to read is logged and skipped, and the rebuild goes on.
	 */
	public void fetchAllCourses() {
		String[] columns = { CLASSID, CLASS_NAME };
		// The filter values come from Whatyurls.info: the student id and the value of getJGID(0).
		String[] args = {Whatyurls.info.studentId, Whatyurls.info.getJGID(0) };
		String where = USRID + "=? and " + SITE_CODE + "=?";
		Cursor c = mdb.query(TABLE_USR, columns, where, args, null, null,null);
		Urls.list.clear();
		if (c.getCount() > 0) {
			int idIndex=c.getColumnIndex(CLASSID);
			int nameIndex=c.getColumnIndex(CLASS_NAME);
			c.moveToFirst();
			do {
				try {
					MyCourseType item = new MyCourseType();
					item.id=c.getString(idIndex);
					item.name=c.getString(nameIndex);
					Urls.list.add(item);
				} catch (Exception e) {
					Log.e("tag", "all course error\n" + e.toString());
				}
			} while (c.moveToNext());
		}
		c.close();
	}
	

	public class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DABABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		/**
		 * Creating the table here also covers a database file that already exists at version 1;
		 * any error from it is swallowed.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			try {
				db.execSQL(USR_TABLE_CREATED);
			} catch (Exception e) {
			}
		}

		/**
		 * onCreate is empty, so after the drop the table comes back only on the next onOpen.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table if exists " + TABLE_USR);
			onCreate(db);
		}
	}
}
