/*
 * Keeps a table of course records in a local SQLite file and maps its rows to and from Course
 * objects. A single shared instance from getIntence owns one DatabaseHelper. Callers must call
 * open before any query and close afterwards, since every other method uses the mdb handle that
 * open sets and close clears. Because open waits while another caller still holds the handle,
 * open/close pairs take turns. Most lookups, updates and deletes filter by onlineid together with
 * the username and getJGID(0) values read from Whatyurls.info at call time, while fetchAllFile,
 * getCursorArgs, updateCourse(String) and deleteUsrCourse span all users.
 */
package fz.autrack.com.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import fz.autrack.com.item.Course;
import fz.autrack.com.item.CourseItem;
import fz.autrack.com.item.Whatyurls;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class CoursedbUtil {
    /**
     * Only builds the helper; no database file is opened until open is called.
     */
    private CoursedbUtil(Context context) {
        mdbHelper = new DatabaseHelper(context);
    }

    /**
     * Lazily created shared instance; getIntence uses the Context of the first call only, and
     * later calls return the same object whatever Context they pass.
     */
    public static CoursedbUtil db = null;

    public static CoursedbUtil getIntence(Context context) {
        if (db == null) {
            db = new CoursedbUtil(context);
        }
        return db;
    }

    /**
     * True when at least one row matches the onlineid for the current username and site code; a
     * null cursor counts as no match.
     */
    public boolean ExistCourse(String onlineid) {
        Cursor mCur = mdb.query(DB_ULC_L_COURSES_TABLE, culomns, KEY_ONLINEID
                + "=? and " + KEY_USERNAME + "=? and " + KEY_SITECODE + "=?",
                new String[]{onlineid, Whatyurls.info.username, Whatyurls.info.getJGID(0)}, null, null, null);
        return (mCur == null || mCur.getCount() <= 0) ? false : true;
    }

    /**
     * Inserts only when fetchCourse finds no row with this onlineid for the current user and site,
     * so repeated calls with the same course add it once; the result says whether an insert was
     * made. time and type start as empty strings, and maxTime is stored as decimal text, e.g. 300
     * becomes "300", which fetchAllCourses parses back.
     */
    public boolean AddCourse(Course course) {
        boolean added = false;
        Cursor mCursor = fetchCourse(course.onlineid);
        if (mCursor.getCount() <= 0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_SITECODE, Whatyurls.info.getJGID(0));
            initialValues.put(KEY_USERNAME, Whatyurls.info.username);
            initialValues.put(KEY_COURSENAME, course.coursename);
            initialValues.put(KEY_FILENAME, course.filename);
            initialValues.put(KEY_TORRENT_NAME, course.torname);
            initialValues.put(KEY_DOWNLOADPERCENT, course.percent);
            initialValues.put(KEY_PICLOCATION, course.pic);
            initialValues.put(KEY_URL, course.url);
            initialValues.put(KEY_STUDYPERCENT, course.readpercent);
            initialValues.put(KEY_FILESIZE, course.sizeWhenDone);
            initialValues.put(KEY_ONLINEID, course.onlineid);
            initialValues.put(KEY_TEACHER, course.teacher);
            initialValues.put(KEY_TOTAL_TIME, course.totalTime);
            initialValues.put(KEY_IS_COURSE_EXISTS, course.isCourseItemExists);
            initialValues.put(KEY_COURSE_DESCRIPTION, course.description);
            initialValues.put(KEY_VIDEO_ROOM_ID, course.roomid);
            initialValues.put(KEY_COURSEID, course.courseid);
            initialValues.put(KEY_TIME, "");
            initialValues.put(KEY_TYPE, "");
            initialValues.put("addtime", course.addTime);
            initialValues.put("maxtime", course.maxTime + "");

            mdb.insert(DB_ULC_L_COURSES_TABLE, KEY_ID,
                    initialValues);
            added = true;
        }
        mCursor.close();
        return added;
    }

    /**
     * Removes the whole table for every user; DatabaseHelper.onOpen recreates it empty on the next
     * open.
     */
    public void DropTable() {
        mdb.execSQL("Drop Table " + DB_ULC_L_COURSES_TABLE);
    }

    /**
     * Synchronized with open, so clearing mdb here is what lets a waiting open go on; a second
     * call does nothing because of the null check.
     */
    public synchronized void close() {
        Log.e("course", "close course db");
        if (mdb != null) {
            mdb.close();
            mdb = null;
        }
    }

    /**
     * Deletes only the current user's rows at the current site; true when at least one row was
     * removed.
     */
    public boolean deleteAllCourse() {
        return mdb
                .delete(DB_ULC_L_COURSES_TABLE,
                        KEY_USERNAME + "=? and " + KEY_SITECODE + "=?",
                        new String[]{Whatyurls.info.username, Whatyurls.info.getJGID(0)}) > 0;
    }

    /**
     * Returns true whether or not any row matched.
     */
    public boolean deleteCourse(String onlineid) {
        mdb
                .delete(DB_ULC_L_COURSES_TABLE,
                        KEY_ONLINEID + "=? and " + KEY_USERNAME + "=? and " + KEY_SITECODE + "=?",
                        new String[]{onlineid, Whatyurls.info.username, Whatyurls.info.getJGID(0)});
        return true;
    }

    /**
     * Filters by onlineid and site code only, so rows of every username match; the cursor is
     * returned unpositioned and the caller must close it.
     */
    public Cursor fetchAllCourses(String courid) {
        return mdb.query(DB_ULC_L_COURSES_TABLE, culomns, KEY_ONLINEID + "=? and " + KEY_SITECODE + "=?", new String[]{courid, Whatyurls.info.getJGID(0)},
                null, null, null);
    }

    /**
     * Refills maps from every row of the current user and site, keyed by onlineid, so a later row
     * with the same onlineid replaces an earlier one.
     */
    public void fetchAllCourses(LinkedHashMap<String, Course> maps) {

        Cursor result = mdb
                .query(DB_ULC_L_COURSES_TABLE, culomns, KEY_USERNAME
                        + "=? and " + KEY_SITECODE + "=?", new String[]{Whatyurls.info.username, Whatyurls.info.getJGID(0)},
                        null, null, null);

        if (result.getCount() > 0) {
            Course course;
            // Column indexes are looked up once before the loop, since they are the same for every
            // row.
            int courseIDCO = result.getColumnIndex(KEY_COURSEID);
            int fileNameCo = result.getColumnIndex(KEY_FILENAME);
            int torNameCo = result.getColumnIndex(KEY_TORRENT_NAME);
            int courseNameCo = result.getColumnIndex(KEY_COURSENAME);
            int percentCo = result.getColumnIndex(KEY_DOWNLOADPERCENT);
            int picCO = result.getColumnIndex(KEY_PICLOCATION);
            int readCO = result.getColumnIndex(KEY_STUDYPERCENT);
            int sizeCO = result.getColumnIndex(KEY_FILESIZE);
            int urlCO = result.getColumnIndex(KEY_URL);
            int onlineCO = result.getColumnIndex(KEY_ONLINEID);
            int teaCO = result.getColumnIndex(KEY_TEACHER);
            int totalTimeCO = result.getColumnIndex(KEY_TOTAL_TIME);
            int existsCO = result
                    .getColumnIndex(KEY_IS_COURSE_EXISTS);
            int descriptionCO = result.getColumnIndex(KEY_COURSE_DESCRIPTION);
            int roomidCO = result.getColumnIndex(KEY_VIDEO_ROOM_ID);
            int typeCO = result.getColumnIndex(KEY_TYPE);
            int addTimeCO = result.getColumnIndex("addtime");
            int maxTimeCO = result.getColumnIndex("maxtime");

            // The map is cleared only when at least one row exists; with no rows its previous
            // contents stay.
            maps.clear();
            result.moveToFirst();
            do {
                try {
                    course = new Course();
                    course.courseid = result.getString(courseIDCO);
                    course.filename = result.getString(fileNameCo);
                    course.coursename = result.getString(courseNameCo);
                    course.percent = result.getString(percentCo);
                    course.pic = result.getString(picCO);
                    course.readpercent = result.getString(readCO);
                    course.sizeWhenDone = result.getString(sizeCO);
                    course.url = result.getString(urlCO);
                    course.onlineid = result.getString(onlineCO);
                    course.teacher = result.getString(teaCO);
                    course.torname = result.getString(torNameCo);
                    course.totalTime = result.getString(totalTimeCO);
                    course.isCourseItemExists = result
                            .getString(existsCO);
                    // downloading and local are not stored columns; every loaded course starts
                    // with both false.
                    course.downloading = false;
                    course.description = result.getString(descriptionCO);
                    course.roomid = result.getString(roomidCO);
                    course.type = result.getString(typeCO);
                    course.local = false;
                    course.addTime = result.getString(addTimeCO);
                    // maxtime is stored as text; a null or non-numeric value such as "" makes
                    // parseInt throw, and maxTime falls back to 0.
                    try {
                        course.maxTime = Integer.parseInt(result.getString(maxTimeCO));
                    } catch (Exception e) {
                        Log.e("tag", e.toString());
                        course.maxTime = 0;
                    }
                    maps.put(course.onlineid, course);
                } catch (Exception e) {
                    Log.e("tag", "all course error\n" + e.toString());
                }

            } while (result.moveToNext());
        }
        result.close();
    }

    /**
     * Removes this user's courses while keeping rows other users still hold: it gathers the user's
     * courseids from every site and hands them to getUsrs, which decides per courseid how much to
     * delete.
     */
    public void deleteUsrCourse(String usr) {
        ArrayList<String> array = new ArrayList<String>();
        String colunms[] = {KEY_COURSEID};
        Cursor result = mdb.query(DB_ULC_L_COURSES_TABLE, colunms, KEY_USERNAME
                        + "=?",
                new String[]{usr}, null, null, null);

        if (result.getCount() > 0) {
            int ids = result.getColumnIndex(KEY_COURSEID);
            result.moveToFirst();
            do {
                array.add(result.getString(ids));
            } while (result.moveToNext());
        }
        result.close();
        getUsrs(usr, array);
    }

    /**
     * For each courseid it counts rows across all users. Fewer than 2 rows means only this user
     * holds it, so every row with that courseid is deleted; 2 or more means other rows exist, so
     * only this user's rows are deleted. Example: courseid "c1" held by users a and b gives 2
     * rows, so deleting for a removes only a's row.
     */
    private void getUsrs(String usr, ArrayList<String> array) {
        ArrayList<String> deleteItems = new ArrayList<String>();
        ArrayList<String> deleteMyItems = new ArrayList<String>();
        for (int i = 0; i < array.size(); i++) {
            String[] co = {KEY_USERNAME};
            Cursor result = mdb.query(DB_ULC_L_COURSES_TABLE, co, KEY_COURSEID
                            + "=?",
                    new String[]{array.get(i)}, null, null, null);
            if (result.getCount() < 2) {
                deleteItems.add(array.get(i));
            } else {
                deleteMyItems.add(array.get(i));
            }
            result.close();
        }
        deleteItems(deleteItems);
        deleteMyItems(usr, deleteMyItems);
    }

    private void deleteItems(ArrayList<String> array) {
        for (int i = 0; i < array.size(); i++) {
            mdb.delete(DB_ULC_L_COURSES_TABLE, KEY_COURSEID + "=?",
                    new String[]{array.get(i)});
        }
    }

    private void deleteMyItems(String usr, ArrayList<String> array) {
        for (int i = 0; i < array.size(); i++) {
            mdb.delete(DB_ULC_L_COURSES_TABLE, KEY_USERNAME + "=? and "
                    + KEY_COURSEID + "=?", new String[]{usr, array.get(i)});
        }
    }

    /**
     * Adds the filename of every row, across all users and sites, to filterCourses; the set drops
     * duplicates and keeps any entries the caller already put in.
     */
    public void fetchAllFile(HashSet<String> filterCourses) throws Exception {
        String colunms[] = {KEY_FILENAME};
        Cursor result = mdb.query(DB_ULC_L_COURSES_TABLE, colunms, null, null,
                null, null, null);
        if (result.getCount() > 0) {
            int filename = result.getColumnIndex(KEY_FILENAME);
            result.moveToFirst();
            do {
                filterCourses.add(result.getString(filename));
            } while (result.moveToNext());
        }
        result.close();
    }

    /**
     * Returns a cursor already moved to its first row, when there is one, for the onlineid at the
     * current user and site; the caller must close it, as AddCourse does.
     */
    public Cursor fetchCourse(String lexian_id) throws SQLException {
        Cursor mCursor = mdb.query(DB_ULC_L_COURSES_TABLE, culomns,
                KEY_ONLINEID + "=? and " + KEY_USERNAME + "=? and " + KEY_SITECODE + "=?",
                new String[]{lexian_id, Whatyurls.info.username, Whatyurls.info.getJGID(0)}, null, null,
                null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Appends one CourseItem per row across all users, pairing torname with username; rows whose
     * torname was set to "local" by updateCourse(String) are left out.
     */
    public void getCursorArgs(List<CourseItem> list) {

        String colunms[] = {KEY_TORRENT_NAME, KEY_USERNAME};
        Cursor record = mdb.query(DB_ULC_L_COURSES_TABLE, colunms, null, null, null, null, null);
        if (record == null) {
            return;
        }
        if (record.isFirst()) {
            return;
        }
        record.moveToFirst();


        if (record.getCount() > 0) {
            do {
                int torid = record.getColumnIndex(KEY_TORRENT_NAME);
                int userid = record.getColumnIndex(KEY_USERNAME);
                String torname = record.getString(torid);

                if (!torname.equals("local")) {
                    list.add(new CourseItem(torname, record.getString(userid)));
                }
            } while (record.moveToNext());
        }

        record.close();
    }

    /**
     * Checks every 100 ms until the handle is null, then opens the writable database, which also
     * runs DatabaseHelper.onOpen. wait releases this object's monitor, so another thread can enter
     * the synchronized close and clear the handle meanwhile.
     */
    public synchronized CoursedbUtil open() throws SQLiteException {

        // wait until the previous holder has closed the shared database
        while (mdb != null) {
            try {
                wait(100);
            } catch (Exception e) {
            }
        }
        mdb = mdbHelper.getWritableDatabase();
        Log.e("course", "open course db");
        return this;
    }

    /**
     * Marks every row with this filename, for any user or site, by setting torname to "local",
     * which getCursorArgs then skips; always returns true.
     */
    public boolean updateCourse(String filename) {
        ContentValues args = new ContentValues();
        args.put(KEY_TORRENT_NAME, "local");
        mdb.update(DB_ULC_L_COURSES_TABLE, args, KEY_FILENAME + "=?",
                new String[]{filename});
        return true;
    }

    /**
     * Overwrites only total_time of the matching row for the current user and site.
     */
    public boolean updateCourseStudyTime(String onlineid, String time) {
        ContentValues args = new ContentValues();
        args.put(KEY_TOTAL_TIME, time);
        mdb.update(DB_ULC_L_COURSES_TABLE, args, KEY_ONLINEID + "=? and " + KEY_USERNAME + "=? and " + KEY_SITECODE + "=?",
                new String[]{onlineid, Whatyurls.info.username, Whatyurls.info.getJGID(0)});
        return true;
    }

    /**
     * Rewrites the stored fields from course for the row matching onlineID at the current user and
     * site. The onlineid column itself is set from course.onlineid, so a different value there
     * gives the row a new onlineid. username, sitecode, type and time are left as they are.
     */
    public boolean updateCourse(String onlineID, Course course) {
        ContentValues args = new ContentValues();
        args.put(KEY_COURSENAME, course.coursename);
        args.put(KEY_FILENAME, course.filename);
        args.put(KEY_TORRENT_NAME, course.torname);
        args.put(KEY_DOWNLOADPERCENT, course.percent);
        args.put(KEY_PICLOCATION, course.pic);
        args.put(KEY_URL, course.url);
        args.put(KEY_STUDYPERCENT, course.readpercent);
        args.put(KEY_FILESIZE, course.sizeWhenDone);
        args.put(KEY_ONLINEID, course.onlineid);
        args.put(KEY_TEACHER, course.teacher);
        args.put(KEY_TOTAL_TIME, course.totalTime);
        args.put(KEY_IS_COURSE_EXISTS, course.isCourseItemExists);
        args.put(KEY_COURSE_DESCRIPTION, course.description);
        args.put(KEY_COURSEID, course.courseid);
        args.put("addtime", course.addTime);
        args.put("maxtime", course.maxTime + "");
        // A null roomid leaves the stored room id unchanged rather than clearing it.
        if (course.roomid != null) {
            args.put(KEY_VIDEO_ROOM_ID, course.roomid);
        }
        mdb.update(DB_ULC_L_COURSES_TABLE, args, KEY_ONLINEID + "=? and " + KEY_USERNAME + "=? and " + KEY_SITECODE + "=?",
                new String[]{onlineID, Whatyurls.info.username, Whatyurls.info.getJGID(0)});
        return true;
    }

    /**
     * Changes only the type column of the matching row.
     */
    public void updateType(String onlineID, String type) {
        ContentValues args = new ContentValues();
        args.put(KEY_TYPE, type);
        mdb.update(DB_ULC_L_COURSES_TABLE, args, KEY_ONLINEID + "=? and " + KEY_USERNAME + "=? and " + KEY_SITECODE + "=?",
                new String[]{onlineID, Whatyurls.info.username, Whatyurls.info.getJGID(0)});
    }

    /**
     * The table is created in onOpen with CREATE TABLE IF NOT EXISTS, so every getWritableDatabase
     * call makes sure it exists, for a new file as well as an old one.
     */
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
            // Any error from the create statement is ignored.
            try {
                db.execSQL(DB_CREATE_COURSES_TABLE);
            } catch (Exception e) {

            }
        }

        /**
         * SQLiteOpenHelper runs this only when DATABASE_VERSION is above the version stored in the
         * file. Each ALTER is in its own try, so a column that already exists skips only that one
         * statement. maxtime defaults to Integer.MAX_VALUE, 2147483647, which fetchAllCourses
         * parses back to that int.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion,
                              int newVersion) {
            try {
                database.execSQL("ALTER TABLE " + DB_ULC_L_COURSES_TABLE + " ADD COLUMN " + KEY_TYPE + " text DEFAULT \"\";");
            } catch (Exception e) {

            }

            try {
                database.execSQL("ALTER TABLE " + DB_ULC_L_COURSES_TABLE + " ADD COLUMN " + "addtime" + " text DEFAULT \"\";");
            } catch (Exception e) {

            }
            try {
                database.execSQL("ALTER TABLE " + DB_ULC_L_COURSES_TABLE + " ADD COLUMN " + "maxtime" + " text DEFAULT " + Integer.MAX_VALUE + ";");
            } catch (Exception e) {

            }
            try {
                database.execSQL("ALTER TABLE " + DB_ULC_L_COURSES_TABLE + " ADD COLUMN " + "time" + " text DEFAULT \"\";");
            } catch (Exception e) {

            }
            onCreate(database);
        }
    }

    // //////////////Columns////////////////////////////////////

    // The index (key) column name for use in where clauses.
    private static final String KEY_ID = "id";

    // The name of each column in the database.
    private static final String KEY_COURSENAME = "coursename";
    private static final String KEY_COURSE_DESCRIPTION = "description";
    private static final String KEY_FILENAME = "filename";
    private static final String KEY_TORRENT_NAME = "torname";
    private static final String KEY_DOWNLOADPERCENT = "downloadpercent";
    private static final String KEY_PICLOCATION = "piclocation";
    private static final String KEY_URL = "url";
    private static final String KEY_STUDYPERCENT = "studypercent";
    private static final String KEY_FILESIZE = "filesize";
    private static final String KEY_ONLINEID = "onlineid";
    private static final String KEY_TEACHER = "teacher";
    private static final String KEY_TOTAL_TIME = "total_time";
    /**
     * The stored column is spelled "is_course_exits", matching the CREATE statement; both must
     * stay the same.
     */
    private static final String KEY_IS_COURSE_EXISTS = "is_course_exits";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_SITECODE = "sitecode";
    private static final String KEY_COURSEID = "courseid";
    private static final String KEY_VIDEO_ROOM_ID = "roomid";
    private static final String KEY_TIME = "time";
    private static final String KEY_TYPE = "type";
    // //////////////database////////////////////////////////////////
    private static final String DABABASE_NAME = "dbForFzxx.db";
    /**
     * Passed to SQLiteOpenHelper; raising it makes onUpgrade run once for files created at a lower
     * version.
     */
    private static int DATABASE_VERSION = 1;
    /**
     * The column list must agree with the KEY_ constants, culomns and the ALTER statements in
     * onUpgrade; a new column has to be added in each.
     */
    private static final String DB_CREATE_COURSES_TABLE = "CREATE TABLE  if not exists ULC_CourseTable (id INTEGER PRIMARY KEY,"
            + "username TEXT,"
            + "sitecode TEXT,"
            + "courseid TEXT,"
            + "coursename TEXT,"
            + "filename TEXT,"
            + "torname TEXT,"
            + "downloadpercent TEXT,"
            + "piclocation TEXT,"
            + "url TEXT,"
            + "studypercent TEXT,"
            + "filesize TEXT,"
            + "onlineid TEXT,"
            + "teacher TEXT,"
            + "total_time TEXT,"
            + "is_course_exits TEXT,"
            + "description TEXT,"
            + "roomid TEXT," + "time TEXT," + "type TEXT," + "addtime TEXT," + "maxtime TEXT)";
    private static final String DB_ULC_L_COURSES_TABLE = "ULC_CourseTable";
    /**
     * Projection used by ExistCourse, fetchCourse and both fetchAllCourses methods; every name
     * here must exist in the table or those queries fail.
     */
    private String culomns[] = {KEY_ID, KEY_SITECODE, KEY_USERNAME, KEY_COURSEID, KEY_COURSENAME, KEY_FILENAME,
            KEY_TORRENT_NAME, KEY_DOWNLOADPERCENT, KEY_PICLOCATION, KEY_URL,
            KEY_STUDYPERCENT, KEY_FILESIZE, KEY_ONLINEID, KEY_TEACHER,
            KEY_TOTAL_TIME, KEY_IS_COURSE_EXISTS, KEY_COURSE_DESCRIPTION,
            KEY_VIDEO_ROOM_ID, KEY_TIME, KEY_TYPE, "addtime", "maxtime"};
    /**
     * Null until open and again after close; every query method reads it, so they only work
     * between those two calls.
     */
    private SQLiteDatabase mdb;
    private DatabaseHelper mdbHelper;
}
