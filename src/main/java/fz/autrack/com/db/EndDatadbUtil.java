/*
 * Stores pairs of onlineid and a date string in its own SQLite file, one row per insert, each with
 * an autoincrement _id. open builds a new DatabaseHelper and writable handle that the other
 * methods use and close releases, so calls must fall between open and close. The table is created
 * on each open through onOpen rather than onCreate.
 */
package fz.autrack.com.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class EndDatadbUtil {
    private Context mContext;

    public EndDatadbUtil(Context context) {
        this.mContext = context;
    }

    /**
     * Inserts a new row on each call, so the same onlineid can appear many times; returns 0
     * whatever the insert does.
     */
    public long create(String onlineid, String data) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(getOnlineID(), onlineid);
        initialValues.put(getEndData(), data);
        mdb.insert(TABLE_END, null, initialValues);
        return 0;
    }

    /**
     * rowId -1 clears the whole table; any other value deletes the row with that _id, e.g. 5 gives
     * the clause "_id=5".
     */
    public boolean delete(int rowId) {
        if (rowId == -1) {
            mdb.delete(TABLE_END, null, null);
        } else {
            mdb.delete(TABLE_END, KEY + "=" + rowId, null);
        }

        return true;
    }

    /**
     * Queries all rows with the given projection and returns the cursor at its first row when
     * there is one; the caller closes it.
     */
    public Cursor getCursor(String[] columns) {
        Cursor recode = mdb.query(TABLE_END, columns, null, null, null,
                null, null);
        if (recode != null) {
            if (!recode.isFirst())
                recode.moveToFirst();
        }
        return recode;
    }

    /**
     * args must hold exactly one value, the onlineid bound to the single placeholder.
     */
    public Cursor getCursorArgs(String[] columns, String[] args) {
        Cursor recode = mdb.query(TABLE_END, columns, getOnlineID() + "=?",
                args, null, null, null);
        if (recode != null) {
            if (!recode.isFirst())
                recode.moveToFirst();
        }
        return recode;
    }

    /**
     * These getters return the same column names as the constants below; create, update and
     * getCursorArgs build their values through them.
     */
    public String getEndData() {
        return "date";
    }

    public String getKEY() {
        return "_id";
    }

    public String getOnlineID() {
        return "onlineid";
    }

    /**
     * Must come before any other method, since mdb is set only here.
     */
    public EndDatadbUtil open() throws SQLiteException {
        mdbHelper = new DatabaseHelper(mContext);
        mdb = mdbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Rewrites both columns of the row whose _id equals rowId; returns true whether or not a row
     * matched.
     */
    public boolean update(String rowId, String onlineid, String date) {
        String[] args = {rowId};
        ContentValues initialValues = new ContentValues();
        initialValues.put(getOnlineID(), onlineid);
        initialValues.put(getEndData(), date);
        mdb.update(TABLE_END, initialValues, KEY + "= ?", args);
        return true;
    }

    private static final String DABABASE_NAME = "dbForEndDate.db";
    private static int DATABASE_VERSION = 1;
    private static final String KEY = "_id";
    private static final String TABLE_END = "enddate";
    private static final String endDate = "date";
    private static final String onlineID = "onlineid";

    /**
     * Database creation sql statement
     */
    private static final String USR_TABLE_CREATED = "create table if not exists "
            + TABLE_END
            + " ("
            + KEY
            + " integer primary key autoincrement,"
            + onlineID + " text not null," + endDate + " text);";

    private SQLiteDatabase mdb;
    private DatabaseHelper mdbHelper;

    public class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DABABASE_NAME, null, DATABASE_VERSION);
        }

        // Method is called during creation of the database
        @Override
        public void onCreate(SQLiteDatabase database) {

        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            try {
                db.execSQL(USR_TABLE_CREATED);
            } catch (Exception e) {

            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion,
                              int newVersion) {
            onCreate(database);

        }
    }

    /**
     * Needs a prior open, since mdbHelper is set only there.
     */
    public void close() {
        mdbHelper.close();
    }
}
