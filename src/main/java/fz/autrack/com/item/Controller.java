/*
 * Keeps the in-memory table of courses, keyed by online id, and keeps it in step with the course
 * database and the torrent calls of WebServerManager. The constructor fills the table from the
 * database and then adds .wat files found on external storage, so it must run before anything
 * else. addCourse, startDownloading, reStartTorrent, pauseDownloading and deleteCourse change a
 * course's downloading and isCourseItemExists flags, register, start or stop its torrent, and
 * write the course back through updateCourse. refreshAll walks the courses and syncs each one's
 * learning record through ImsReader; it needs ctx to be an Activity.
 */
package fz.autrack.com.item;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.whatykt.CrashApplication;

import fz.autrack.com.db.CoursedbUtil;
import fz.autrack.com.db.EndDatadbUtil;
import fz.autrack.com.util.ImsReader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import treeview.InMemoryTreeStateManager;
import treeview.TreeStateManager;

public class Controller {

    /**
     * Courses keyed by onlineid; LinkedHashMap keeps insertion order, so database rows come first
     * and local files after them.
     */
    private LinkedHashMap<String, Course> Courses = new LinkedHashMap<String, Course>();
    Handler handler;
    Handler handler2;
    /**
     * Set to true by CoursesPut and CoursesDelete and never reset in this class.
     */
    boolean CoursesChanged = false;
    /**
     * Created on first use in refreshAll, then cleared and reused for each later course, so one
     * tree manager and level list serve all syncs.
     */
    private TreeStateManager<ImsItem> manager = null;
    private ArrayList<Integer> level = null;

    /**
     * Field initialisers run before the constructor body, so Whatyurls.info must already be set
     * when a Controller is created, or this line throws.
     */
    public String CommitURL = Whatyurls.info.getCommitUrl(0);
    public HashSet<String> freshMap = new HashSet<String>();

    /**
     * A local .wat file whose name equals a stored onlineid replaces that database entry, because
     * getLocalFiles runs second and put overwrites.
     */
    public Controller(Context context) {
        ctx = context;
        CoursedbUtil db = CoursedbUtil.getIntence(ctx);
        db.open();
        db.fetchAllCourses(Courses);
        db.close();
        getLocalFiles();
        Log.d("tag", "Controller init! " + Courses.size());
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Marks the table as changed and adds the entry for onlineid, or replaces it.
     */
    synchronized public void CoursesPut(String onlineid, Course temp) {
        CoursesChanged = true;
        Courses.put(onlineid, temp);
    }

    synchronized public void CoursesDelete(String onlineid) {
        CoursesChanged = true;
        Courses.remove(onlineid);
    }

    /**
     * Returns the controller's own map object, not a new one, so callers that iterate or change it
     * act on Courses directly.
     */
    public LinkedHashMap<String, Course> CoursesGetCopy() {
        return Courses;
    }

    /**
     * Iterates the courses of the global Whatyurls.myController, which need not be this instance.
     * It syncs every course except null entries, the course the application currently has open,
     * and courses that already have a .stu file. Any exception ends the whole loop and is only
     * logged.
     */
    public void refreshAll() {
        try {
            Controller test = Whatyurls.myController;
            if (test != null) {
                LinkedHashMap<String, Course> CoursesCopy = Whatyurls.myController
                        .CoursesGetCopy();
                Iterator<Map.Entry<String, Course>> itr = CoursesCopy
                        .entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<String, Course> tmp = itr.next();
                    Course myCourse = tmp.getValue();
                    // ctx is cast to Activity here; with any other context the cast throws and the
                    // catch below ends the refresh.
                    Course tmpc = ((CrashApplication) ((Activity) ctx).getApplication())
                            .getCourse();

                    // The currently open course is left alone, presumably so that its record is
                    // not synced while it is in use.
                    if (myCourse == null
                            || (tmpc != null && tmpc.onlineid
                                    .equals(myCourse.onlineid)))
                        continue;
                    // For student "s1" and course "c1" this is stuFilePath + "s1/" + JGID +
                    // "/c1.stu", the same path removeStuFile deletes.
                    String path = Whatyurls.stuFilePath + Whatyurls.info.studentId + "/"
                            + Whatyurls.info.getJGID(0) + "/" + myCourse.courseid
                            + ".stu";
                    File check = new File(path);
                    if (check.exists() && check.isFile())
                        continue;
                    // The manager and level list must be emptied before each course, otherwise the
                    // ImsReader would see the previous course's tree.
                    if (manager == null) {
                        manager = new InMemoryTreeStateManager<ImsItem>();
                        level = new ArrayList<Integer>();
                    } else {
                        manager.clear();
                        level.clear();
                    }
                    ImsReader reader = new ImsReader(manager, myCourse, level,
                            ctx);
                    // getRecord runs before sync so that the sync sends the record just loaded, to
                    // commit URL 0.
                    reader.getRecord();
                    reader.sync(Whatyurls.info.getCommitUrl(0));
                }
            }
        } catch (Exception e) {
            Log.e("tag", e.toString());
        }
    }

    public boolean CoursesContains(String onlineid) {
        return Courses.containsKey(onlineid);
    }

    /**
     * Registers course.url + ".torrent" with the course's file in the wats folder under SPATH,
     * inside the subfolder named by download when that is non-empty. For example, download "a"
     * with filename "b.wat" maps to ".../wats/a/b.wat". download must not be null, because
     * length() is called on it.
     */
    public void addTorrentUrl(Course course, String download) {
        String torName = course.url;
        Log.i("tag", "addurl " + torName + ".torrent");
        String path;
        if (download.length() > 0) {
            path = Whatyurls.SPATH + "html/jalnorioData/wats/" + download + "/"
                    + course.filename;
        } else {
            path = Whatyurls.SPATH + "html/jalnorioData/wats/"
                    + course.filename;
        }
        WebServerManager.addurl(torName + ".torrent", path);
    }

    /**
     * Same mapping as the Course overload, but built from an explicit name, year subfolder and
     * torrent url; a year of "" puts the file straight in wats.
     */
    public void addTorrentUrl(String cname, String year, String url) {
        String torName = url;
        Log.i("tag", "addurl " + torName + ".torrent");
        String path;
        if (year.length() > 0) {
            path = Whatyurls.SPATH + "html/jalnorioData/wats/" + year + "/" + cname;
        } else {
            path = Whatyurls.SPATH + "html/jalnorioData/wats/" + cname;
        }
        WebServerManager.addurl(torName + ".torrent", path);
    }

    private void startTorrent(String name) {
        WebServerManager.starttor(name);
    }

    public void stopTorrent(String name) {
        WebServerManager.stoptor(name);
    }

    public void removeTorrent(String name) {
        WebServerManager.removetor(name);
    }

    /**
     * The torrent is registered again only when no state is known and the course is flagged
     * "FALSE". The course is then marked as downloading and present, stored, persisted and
     * started, in that order. isCourseItemExists must not be null.
     */
    public void reStartTorrent(Course course, String path) {
        TorStat stat = getTorrentState(course.torname);

        if (stat == null && course.isCourseItemExists.equals("FALSE")) {
            addTorrentUrl(course, path);
        }
        course.downloading = true;
        course.isCourseItemExists = "TRUE";
        Courses.put(course.onlineid, course);
        updateCourse(course);
        startTorrent(course.torname);
    }

    /**
     * Opens the course database, updates the row for name and closes it; returns false instead of
     * throwing when any step fails.
     */
    private boolean updateCourse(String name, Course course) {
        try {
            CoursedbUtil dbUtil = CoursedbUtil.getIntence(ctx);
            dbUtil.open();
            dbUtil.updateCourse(name, course);
            dbUtil.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null for a null name without asking WebServerManager; otherwise returns the state it
     * reports, cast to TorStat.
     */
    public TorStat getTorrentState(String name) {
        TorStat stat = null;
        if (name == null)
            return null;
        stat = (TorStat) WebServerManager.gettorstat(name);

        return stat;
    }

    /**
     * Builds a Course from a local .wat file. The text before the first ".wat" becomes courseid,
     * filename, coursename and onlineid, so "lesson.wat" gives "lesson". local is set to true.
     */
    private void addLocalCourse(File file) {
        try {
            Course temp = new Course();
            String name = file.getName();
            name = name.substring(0, name.indexOf(".wat"));
            temp.courseid = name;
            temp.filename = name;
            temp.coursename = name;
            String newname = file.getAbsolutePath();
            // The picture beside the file, so "/x/a.wat" gives "/x/a.jpg".
            temp.pic = newname.substring(0, newname.lastIndexOf(".")) + ".jpg";
            // The file length in bytes, kept as a decimal string, so a 2048-byte file gives
            // "2048".
            temp.sizeWhenDone = "" + file.length();
            temp.onlineid = name;
            temp.teacher = "";
            temp.totalTime = "";
            temp.description = "";
            temp.roomid = "";
            temp.type = "";
            temp.local = true;
            Courses.put(temp.onlineid, temp);
        } catch (Exception e) {
        }
    }

    /**
     * Scans the wats folder under the external storage root, not under SPATH, one level deep; only
     * plain files ending in ".wat" are added.
     */
    private void getLocalFiles() {
        File sdPath = new File(Environment.getExternalStorageDirectory()
                .getAbsoluteFile() + "/jalnorioData/wats");
        // listFiles returns null for an unreadable directory, which counts as empty.
        if (!sdPath.exists() || !sdPath.isDirectory() || sdPath.listFiles() == null
                || sdPath.listFiles().length <= 0)
            return;
        File[] files = sdPath.listFiles();
        for (File file : files) {
            String name = file.getName().toString();
            if (file.isFile() && name.endsWith(".wat")) {
                addLocalCourse(file);
            }
        }
    }

    /**
     * Returns null for an onlineid that is not in the table.
     */
    public Course getCourse(String onlineid) {
        if (Courses.containsKey(onlineid)) {
            return Courses.get(onlineid);
        }
        return null;
    }

    /**
     * Stores course.end in the end-data table keyed by onlineid: if a row matches, it is updated
     * through the key read from the cursor; otherwise a new row is created.
     */
    private void addEndData(Course course) {
        EndDatadbUtil edb = new EndDatadbUtil(ctx);
        edb.open();
        Cursor mCursor = edb.getCursorArgs(new String[] { edb.getKEY() },
                new String[] { course.onlineid });
        if (mCursor.getCount() > 0) {
            int indexId = mCursor.getColumnIndexOrThrow(edb.getKEY());
            String id = mCursor.getString(indexId);
            edb.update(id, course.onlineid, course.end);
        } else {
            edb.create(course.onlineid, course.end);
        }
        Log.e("tag", "add end data " + course.onlineid + ", " + course.end);
        mCursor.close();
        edb.close();
    }

    /**
     * Returns null when temp is null. For a new onlineid it copies selected fields into a fresh
     * Course, registers its torrent, increments newDownload and inserts it into both databases.
     * For a known onlineid it reuses the stored object and registers the torrent only when the
     * course is flagged "FALSE".
     */
    public Course addCourse(Course temp, String year) {
        Course newCourse = null;
        if (temp != null) {
            if (!Courses.containsKey(temp.onlineid)) {
                // not existed
                newCourse = new Course();
                newCourse.onlineid = temp.onlineid;
                newCourse.downloading = true;
                newCourse.filename = temp.filename;
                newCourse.torname = temp.torname;
                newCourse.coursename = temp.coursename;
                newCourse.percent = temp.percent;
                newCourse.pic = temp.pic;
                newCourse.readpercent = temp.readpercent;
                newCourse.sizeWhenDone = temp.sizeWhenDone;
                newCourse.url = temp.url;
                newCourse.teacher = temp.teacher;
                newCourse.totalTime = temp.totalTime;
                newCourse.isCourseItemExists = "TRUE";
                newCourse.description = temp.description;
                newCourse.roomid = temp.roomid;
                newCourse.courseid = temp.courseid;
                // Joins date and time with a space, so end "x" with endtime "y" gives "x y"; a
                // null part appears as "null".
                newCourse.end = temp.end + " " + temp.endtime;

                Courses.put(temp.onlineid, newCourse);
                addTorrentUrl(newCourse, year);
                Controller.newDownload++;
                CoursedbUtil dbUtil = CoursedbUtil.getIntence(ctx);
                dbUtil.open();
                dbUtil.AddCourse(newCourse);
                dbUtil.close();
                addEndData(newCourse);
                Log.v("course", "add new course:" + temp.onlineid);
            } else {
                newCourse = Courses.get(temp.onlineid);
                newCourse.downloading = true;
                // "FALSE" is set by deleteCourse, which stops the torrent, so re-adding a deleted
                // course registers its torrent again.
                if (newCourse.isCourseItemExists.equals("FALSE")) {
                    addTorrentUrl(newCourse, year);
                    newCourse.isCourseItemExists = "TRUE";
                }
                Courses.put(temp.onlineid, newCourse);
                updateCourse(newCourse);
                Log.v("course", "update course:" + temp.onlineid);
            }
        }
        return newCourse;
    }

    /**
     * Soft delete: the course stays in the table and the database, flagged "FALSE" and not
     * downloading, and its torrent is stopped.
     */
    public void deleteCourse(String name) {
        if (Courses.containsKey(name)) {
            Course course = Courses.get(name);
            course.isCourseItemExists = "FALSE";
            course.downloading = false;
            updateCourse(course);
            stopTorrent(course.torname);
        }
    }

    /**
     * Removes the course's .stu files, its table entry and its database row. The dbUtil passed in
     * is used without being opened or closed, so the caller manages it.
     */
    public void deleteCourseFromDatabase(String name, CoursedbUtil dbUtil) {
        Course course = Courses.get(name);
        if (course != null) {
            removeStuFile(course.courseid);
            Courses.remove(course.onlineid);
            dbUtil.deleteCourse(course.onlineid);
        }
    }

    /**
     * Deletes both the .stu file and its companion ".stu.me" file, each only if it exists as a
     * plain file.
     */
    private void removeStuFile(String courseid) {
        String path = Whatyurls.stuFilePath + Whatyurls.info.studentId + "/"
                + Whatyurls.info.getJGID(0) + "/" + courseid + ".stu";
        File check = new File(path);
        Log.i("tag", "aim stu " + check.getAbsolutePath());
        if (check.exists() && check.isFile()) {
            check.delete();
        }
        File check2 = new File(path + ".me");
        if (check2.exists() && check2.isFile()) {
            check2.delete();
        }
    }

    /**
     * type is the download subfolder passed on to addTorrentUrl. The torrent is started in every
     * case. A course not flagged "TRUE" is flagged and, only when isFinish is true, stored and
     * persisted. The downloading flag is set last and only in memory.
     */
    public void startDownloading(Course course, String type, boolean isFinish) {
        TorStat stat = getTorrentState(course.torname);
        if (stat == null) {
            addTorrentUrl(course, type);
        }

        if (course.isCourseItemExists.equals("TRUE")) {
            startTorrent(course.torname);
        } else {
            course.isCourseItemExists = "TRUE";
            startTorrent(course.torname);
            if (isFinish) {
                Courses.put(course.onlineid, course);
                updateCourse(course.onlineid, course);
            }
        }
        course.downloading = true;
    }

    public void pauseDownloading(Course course) {
        course.downloading = false;
        stopTorrent(course.torname);
        // The course is put back only if it is already present, so pausing an unknown course does
        // not add it; nothing is written to the database.
        if (Courses != null && Courses.containsKey(course.onlineid))
            Courses.put(course.onlineid, course);
    }

    /**
     * Context from the constructor, used to open the database helpers and, in refreshAll, to reach
     * the Activity's application.
     */
    private Context ctx;

    /**
     * Returns false for an unknown onlineid; otherwise sets readpercent on the stored course and
     * returns the result of the database update.
     */
    public boolean updateCourse(String onlineid, String readpercent) {
        boolean flag = false;
        if (Courses.containsKey(onlineid)) {
            Course course = Courses.get(onlineid);
            course.readpercent = readpercent;
            flag = updateCourse(onlineid, course);
        }
        return flag;
    }

    /**
     * Updates a known course. An unknown course is inserted into the database with AddCourse but
     * is not added to Courses.
     */
    public boolean updateCourse(Course course) {
        boolean flag = true;
        if (Courses.containsKey(course.onlineid)) {
            flag = updateCourse(course.onlineid, course);
        } else {
            CoursedbUtil dbUtil = CoursedbUtil.getIntence(ctx);
            dbUtil.open();
            flag = dbUtil.AddCourse(course);
            dbUtil.close();
        }
        return flag;
    }

    /**
     * Same pattern as the readpercent overload, for the download percentage.
     */
    public boolean updateDownloadingPercentage(String onlineid, String pec) {
        boolean flag = false;
        if (Courses.containsKey(onlineid)) {
            Course course = Courses.get(onlineid);
            course.percent = pec;
            flag = updateCourse(onlineid, course);
        }
        return flag;
    }

    /**
     * Counts courses newly added through addCourse; it is static, so it is shared by all
     * controllers, and nothing here resets it.
     */
    public static volatile int newDownload = 0;
}
