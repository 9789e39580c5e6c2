/*
 * Drives a tree list of course outline items: each row shows a leaf's study state or a branch's
 * completion percentage, and tapping a leaf opens its content. Opening runs as a chain: openCourse
 * picks a playable item, builds a URL on the local server and checks the torrent state, then a
 * background thread loads the SCORM config and probes files over HTTP. Each probe posts a numbered
 * Message to MyHandler, which either starts the next probe (4, 5) or launches a player activity or
 * toast and clears isOpening. The probes read per-open fields set earlier in the same open, such
 * as openItem, torName, download, isSingle and part.
 */
package fz.autrack.com.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;

import fz.autrack.com.db.CoursedbUtil;
import fz.autrack.com.db.EndDatadbUtil;
import fz.autrack.com.db.MaxtimeDBUtil;
import fz.autrack.com.db.OverdbUtil;
import fz.autrack.com.item.Course;
import fz.autrack.com.item.ImsItem;
import fz.autrack.com.item.ScormConfig;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.ui.NewWebActivity;
import fz.autrack.com.ui.PPTActivity;
import fz.autrack.com.ui.PageBigVideo;
import fz.autrack.com.ui.WtxActivity;
import fz.autrack.com.util.MySAXHandler;
import fz.autrack.com.util.NetUtil;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import treeview.AbstractTreeViewAdapter;
import treeview.TreeNodeInfo;
import treeview.TreeStateManager;

/**
 * Each node is an ImsItem. Nodes without children are openable units, and nodes with children only
 * expand and collapse. updateView rewrites status strings of non-leaf rows in place.
 */
public class ImsAdapter extends AbstractTreeViewAdapter<ImsItem> {

    private boolean download;
    private String  torName;
    /**
     * Share passed to every player activity as the 'part' extra; starts at 0.7 and is replaced by
     * the value read from scormconfig.xml when that load succeeds.
     */
    private double  part     = 0.7;
    /**
     * Set when the background probe chain starts and cleared when MyHandler gets a message that
     * ends it; while it is true, handleOpenItem ignores taps.
     */
    private boolean isOpening  = false;

    /**
     * Static, so each new adapter overwrites it with its own tree manager; parent and child hold
     * the branch and leaf of the last tapped item and are shared by all instances.
     */
    public static TreeStateManager<ImsItem> manager;
    public static ImsItem parent, child;

    private Course         course;
    /**
     * Seconds summed by reachToMaxTime; reset to zero at the start of each sum.
     */
    private float          totalTime = 0;
    private Handler        handler;

    private Context        context;
    /**
     * The item actually opened, which may be a later sibling of the tapped one; read again by
     * getWtxUrl and by message 7.
     */
    private ImsItem        openItem;

    /**
     * Content URL built by openCourse; tryPPT derives the media paths from it.
     */
    private String         url;
    private ScormConfig    sConfig;
    private boolean        isSingle;

    private boolean        autoNext;

    /**
     * Caches a positive max-time answer from the database so later checks return at once.
     */
    private boolean        reachMax  = false;

    private boolean        isPad;

    /**
     * context must be an Activity whose Application is CrashApplication, since both casts below
     * are unchecked. The course taken from it may be null, which handleOpenItem checks before
     * opening anything.
     */
    public ImsAdapter(Context context,
            TreeStateManager<ImsItem> treeStateManager, int numberOfLevels,
            boolean isPad) {
        super((Activity) context, treeStateManager, numberOfLevels);
        this.isPad = isPad;
        // A Handler built without a Looper binds to the Looper of the thread running this
        // constructor, so results posted from worker threads are handled there.
        this.handler = new MyHandler(this);
        this.context = context;
        manager = this.getManager();
        this.course = ((CrashApplication) (((Activity) context)
                .getApplication())).getCourse();
    }

    /**
     * A single view type means every recycled row can be handed back to updateView as is.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int id) {
        return 0;
    }

    /**
     * The pad layout also carries an image view; updateView looks it up and sets it only when
     * isPad is set.
     */
    @Override
    public View getNewChildView(TreeNodeInfo<ImsItem> treeNodeInfo) {
        RelativeLayout viewLayout = null;
        if (this.isPad)
            viewLayout = (RelativeLayout) this.getActivity()
                    .getLayoutInflater().inflate(R.layout.menuitem_pad, null);
        else {
            viewLayout = (RelativeLayout) this.getActivity()
                    .getLayoutInflater().inflate(R.layout.menuitem, null);
        }
        return updateView(viewLayout, treeNodeInfo);
    }

    /**
     * Parses hours, minutes and fractional seconds into seconds, e.g. '01:02:03.5' gives 3600 +
     * 120 + 3.5 = 3723.5. A parse error is logged and the sum so far is returned, so '01:02'
     * yields 3720; a null argument throws from trim before the try.
     */
    private float getSecond(String data) {
        data = data.trim();
        float v = 0;
        try {
            String[] tmp = data.split(":");
            int vv = Integer.parseInt(tmp[0]);
            v += vv * 3600;
            v += Integer.parseInt(tmp[1]) * 60;
            float f = Float.parseFloat(tmp[2]);
            v += f;
        }
        catch (Exception e) {
            Log.e("tag", e.toString());
        }
        return v;
    }

    /**
     * Leaf rows below the top level show a word status with a coloured badge; every other row
     * treats status as a completion fraction and shows it as a percentage.
     */
    @Override
    public RelativeLayout updateView(View view,
            final TreeNodeInfo<ImsItem> treeNodeInfo) {
        RelativeLayout viewLayout = (RelativeLayout) view;
        TextView descriptionView = (TextView) viewLayout
                .findViewById(R.id.name);
        ImsItem data = treeNodeInfo.getId();
        descriptionView.setText(data.title);
        ImageView image = null;
        if (this.isPad)
            image = ((ImageView) viewLayout.findViewById(R.id.image));
        TextView time = ((TextView) viewLayout.findViewById(R.id.time));
        TextView status = ((TextView) viewLayout.findViewById(R.id.status));
        // Any status other than the three recognised words is shown as it stands, and the badge
        // and image backgrounds keep whatever they had.
        if (!treeNodeInfo.isWithChildren() && treeNodeInfo.getLevel() != 0) {
            String state = data.status;
            if (state.equals("completed")) {
                state = "已完成";
                status.setBackgroundResource(R.drawable.bdkc_detail_xxjl_green);
                if (this.isPad)
                    image.setBackgroundResource(R.drawable.item_big_green);
            }
            else if (state.equals("incomplete")) {
                state = "未完成";
                status.setBackgroundResource(R.drawable.bdkc_detail_xxjl_red);
                if (this.isPad)
                    image.setBackgroundResource(R.drawable.item_big_red);
            }
            else if (state.contains("attempted")) {
                state = "未开始";
                status.setBackgroundResource(R.drawable.bdkc_detail_xxjl_grey);
                if (this.isPad)
                    image.setBackgroundResource(R.drawable.item_big_gray);
            }
            time.setText("已学习：" + data.total);
            status.setText(state);
            status.setTextColor(Color.WHITE);
        }
        else {
            // Words are mapped to fractions and written back into the item, so later binds of the
            // same row parse a number. 'completed' must match exactly, while the other two only
            // need to be contained.
            if (data.status.contains("attempted"))
                data.status = "0";
            else if ("completed".equals(data.status))
                data.status = "1";
            else if (data.status.contains("incomplete"))
                data.status = "0";

            float tmp = 0;
            // A value that still is not a number is logged and reset to '0' so the BigDecimal
            // below can be built; tmp stays 0, so the pad image goes red.
            try {
                tmp = Float.parseFloat(data.status);
            }
            catch (Exception e) {
                Log.e("tagg", data.title + " wrong state " + data.status);
                data.status = "0";
            }
            // Fractions above one are capped at '1', so the row shows at most 100.00%.
            if (tmp > 1.0)
                data.status = "1";
            if (this.isPad) {
                if (tmp >= 1) {
                    image.setBackgroundResource(R.drawable.item_big_green);
                }
                else {
                    image.setBackgroundResource(R.drawable.item_big_red);
                }
            }
            // Example: status '0.456' times 100 gives 45.600, formatted as '45.60%'; '0.05' gives
            // '05.00%' because the pattern pads to two integer digits.
            BigDecimal temp = new BigDecimal(data.status);
            temp = temp.multiply(new BigDecimal(100));
            DecimalFormat df = new DecimalFormat("00.00");// 格式化小数，0代表如果不存在由0补上
            String temp2 = df.format(temp);
            time.setText("已学习：" + data.total);
            status.setText(temp2 + "%");
            status.setTextColor(Color.BLACK);
            status.setBackgroundColor(Color.TRANSPARENT);
        }
        return viewLayout;
    }

    @Override
    public void handleItemClick(View view, Object id) {
        ImsItem item = (ImsItem) id;
        TreeNodeInfo<ImsItem> info = getManager().getNodeInfo(item);
        // Branches are expanded or collapsed by the base class; leaves open directly with autoNext
        // off.
        if (info.isWithChildren()) {
            super.handleItemClick(view, id);
        }
        else {
            handleOpenItem(info, false);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    // 检查课程是否已记录为结束
    private boolean checkOver() {
        // The course counts as over as soon as any row keyed by its onlineid exists; the row's
        // content is never read.
        boolean result = false;
        OverdbUtil db = new OverdbUtil(context);
        db.open();
        Cursor cursor = db.getCursorArgs(new String[] { db.getKEY() },
                new String[] { course.onlineid });
        if (cursor.getCount() > 0)
            result = true;
        cursor.close();
        db.close();
        return result;
    }

    // 记录当前课程已结束
    private void setOver(String id) {
        // Adds a row keyed by id; since checkOver only tests for existence, one row is enough.
        OverdbUtil db = new OverdbUtil(context);
        db.open();
        db.create(id);
        db.close();
    }

    // 当前时间不晚于结束时间(HH:mm:ss)时返回true
    private boolean compareTime(String time) {
        // z starts true, so a time string that fails to parse makes the method return true, as if
        // the end time had not passed.
        boolean z = true;
        boolean result = false;
        int hour, min, sec;
        // Whatyurls.time, when set, is used as the current hour, minute and second in place of the
        // device clock.
        if (Whatyurls.time != null) {
            hour = Integer.parseInt(Whatyurls.time[0]);
            min = Integer.parseInt(Whatyurls.time[1]);
            sec = Integer.parseInt(Whatyurls.time[2]);
        }
        else {
            Calendar c = Calendar.getInstance();
            hour = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
            sec = c.get(Calendar.SECOND);
        }
        try {
            // Fields are compared from hour down to second, and equal seconds still count as in
            // time. Example: now 14:30:00 against '14:29:59' has equal hours and 30 > 29 minutes,
            // so the result is false.
            String[] tmp = time.split(":");
            int value = Integer.parseInt(tmp[0]);
            if (hour < value)
                result = true;
            else if (hour == value) {
                value = Integer.parseInt(tmp[1]);
                if (min < value)
                    result = true;
                else if (min == value) {
                    if (sec <= Integer.parseInt(tmp[2]))
                        result = true;
                }
            }
            z = result;
        }
        catch (Exception e) {

        }
        
        return z;
    }

    // true有效，false无效
    private boolean checkEndData() {
        // Returns false at once when the course is already marked over, so an expired course stays
        // expired without reading the end date again.
        boolean result = false;
        try {
            if (this.checkOver())
                return false;
            int mYear, mMonth, mDay;
            // Whatyurls.date overrides the device date; Calendar.MONTH is zero-based, hence the +
            // 1 so both sides count months from 1 to 12.
            if (Whatyurls.date != null) {
                mYear = Integer.parseInt(Whatyurls.date[0]);
                mMonth = Integer.parseInt(Whatyurls.date[1]);
                mDay = Integer.parseInt(Whatyurls.date[2]);
            }
            else {
                Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH) + 1;
                mDay = c.get(Calendar.DAY_OF_MONTH);
            }
            Log.i("tag", "get date " + mYear + "-" + mMonth + "-" + mDay);
            EndDatadbUtil db = new EndDatadbUtil(context);
            db.open();
            Cursor cursor = db.getCursorArgs(new String[] { db.getKEY(),
                    db.getEndData() }, new String[] { course.onlineid });
            // No end-date row, or a stored value that is null or shorter than 10 characters, means
            // no limit and the course stays valid.
            if (cursor.getCount() > 0) {
                try {
                    int index = cursor.getColumnIndexOrThrow(db.getEndData());
                    String date = cursor.getString(index);
                    if (date != null && date.length() >= 10) {
                        // The stored value splits into a 'yyyy-MM-dd' part and an optional
                        // 'HH:mm:ss' part. On the last day the time part, when present, decides
                        // through compareTime; a date alone keeps that whole day valid.
                        String[] temp = date.split(" ");
                        String[] tmp = temp[0].split("-");
                        Log.i("tag", "end time " + temp[0]);
                        int year = Integer.parseInt(tmp[0]);
                        if (mYear < year)
                            result = true;
                        else if (mYear == year) {
                            int mon = Integer.parseInt(tmp[1]);
                            if (mMonth < mon)
                                result = true;
                            else if (mMonth == mon) {
                                if (mDay < Integer.parseInt(tmp[2]))
                                    result = true;
                                else if (mDay == Integer.parseInt(tmp[2])) {
                                    if (temp.length == 1)
                                        result = true;
                                    else {
                                        if (this.compareTime(temp[1]))
                                            result = true;
                                        else
                                            result = false;
                                    }
                                }
                                else
                                    result = false;
                            }
                            else
                                result = false;
                        }
                        else
                            result = false;
                    }
                    else
                        result = true;
                }
                catch (Exception e) {
                }
            }
            else
                result = true;
            cursor.close();
            db.close();
            // A false result is persisted through setOver, which is what makes the early checkOver
            // exit fire on later calls.
            if (!result)
                this.setOver(course.onlineid);
        }
        catch (SQLiteException e) {
            // A database error is treated as no limit, so the course stays valid.
            result = true;
        }
        return result;
    }

    private void addTime(String data) {
        try {
            // The catch here also covers a null total, which makes getSecond throw before its own
            // try.
            this.totalTime += getSecond(data);
        }
        catch (Exception e) {
            Log.e("tag", e.toString());
        }
    }

    // 最大学习时间
    private void setMaxTime(String onlineid, String time) {
        // time is stored as the decimal string of the summed seconds, e.g. '3723.5'.
        MaxtimeDBUtil db = new MaxtimeDBUtil(this.context);
        db.open();
        db.create(onlineid, time);
        db.close();
    }

    private boolean checkMaxtime() {
        boolean result = false;
        MaxtimeDBUtil db = new MaxtimeDBUtil(this.context);
        db.open();
        // Any row for this onlineid means the limit was already passed once.
        Cursor cursor = db.getCursorArgs(new String[] { db.getKEY() },
                new String[] { course.onlineid });
        if (cursor.getCount() > 0)
            result = true;
        cursor.close();
        db.close();
        return result;
    }

    private void updateStudyTime(int time) {
        // Seconds are formatted as a time of day in GMT so no zone offset is added: 3723 gives
        // '01:02:03'. HH wraps at 24 hours, so 90000 seconds also gives '01:00:00'.
        long ms = time * 1000;
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss",
                Locale.CHINA);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        course.totalTime = formatter.format(ms);
        CoursedbUtil db = CoursedbUtil.getIntence(context);
        db.open();
        db.updateCourseStudyTime(course.onlineid, course.totalTime);
        db.close();
    }

    private boolean reachToMaxTime(TreeNodeInfo<ImsItem> treeNodeInfo) {
        // Returns true when total study time is above course.maxTime. A stored row sets reachMax;
        // a fresh sum over the limit is written through setMaxTime, so the next call takes the
        // stored-row path.
        if (!this.reachMax) {
            if (this.checkMaxtime()) {
                this.reachMax = true;
                return true;
            }
            else {
                this.totalTime = 0;
                // Climbs to the top-level ancestor, then sums the totals of that node and of every
                // sibling before and after it, so the sum covers all top-level items.
                ImsItem record = treeNodeInfo.getId();
                ImsItem tmp = getManager().getParent(record);
                while (tmp != null) {
                    record = tmp;
                    tmp = getManager().getParent(record);
                }
                tmp = getManager().getPreviousSibling(record);
                while (tmp != null) {
                    this.addTime(tmp.total);
                    tmp = getManager().getPreviousSibling(tmp);
                }
                tmp = getManager().getNextSibling(record);
                while (tmp != null) {
                    this.addTime(tmp.total);
                    tmp = getManager().getNextSibling(tmp);
                }
                this.addTime(record.total);
                // The sum is written back as the course's study time before the limit check, even
                // when no limit applies.
                this.updateStudyTime((int) this.totalTime);
                Log.e("tag", this.totalTime + ", " + course.maxTime);
                // A maxTime of zero means no limit.
                if (course.maxTime == 0)
                    return false;
                if (this.totalTime > course.maxTime) {
                    this.setMaxTime(course.onlineid, this.totalTime + "");
                    return true;
                }
                else
                    return false;
            }
        }
        else
            return true;
    }

    public void handleOpenItem(TreeNodeInfo<ImsItem> treeNodeInfo,
            boolean autoNext) {
        // While an open is running, a second item is ignored, so the running one keeps its item.
        if (course != null && !isOpening) {
            // 在根节点上记录当前打开的章节
            this.getTreeId(0).location = treeNodeInfo.getId().sid;
            // A top-level item becomes parent, with its first child, or itself when childless, as
            // child; a deeper item becomes child under its tree parent. The root location above
            // takes the tapped item's sid, not that of any sibling openCourse may open instead.
            if (treeNodeInfo.getLevel() == 0) {
                parent = treeNodeInfo.getId();
                List<ImsItem> list = getManager().getChildren(parent);
                if (list.isEmpty()) {
                    child = parent;
                }
                else
                    child = list.get(0);
            }
            else {
                parent = getManager().getParent(treeNodeInfo.getId());
                child = treeNodeInfo.getId();
            }
            openCourse(treeNodeInfo, autoNext);
        }
    }

    private String getWtxUrl(String filename, boolean local) {
        // Builds '<base>/wats/<filename>/<first segment of openItem.href>/', e.g. href
        // 'ch1/index.html' ends in '/ch1/'; the base directory depends on whether the course
        // torname is 'local'. openItem must already be set by openCourse.
        StringBuffer sb = new StringBuffer();
        if (course.torname != null && course.torname.equals("local")) {
            sb.append("http://127.0.0.1:" + WebServerManager.getNginxPort()
                    + "/jalnorioData/wats/" + filename + "/");
        }
        else
            sb.append("http://127.0.0.1:" + WebServerManager.getNginxPort()
                    + "/WHATYP2PDATA/wats/" + filename + "/");
        int p = openItem.href.indexOf("/");
        if (p != -1)
            sb.append(openItem.href.substring(0, p));
        else
            sb.append(openItem.href);
        sb.append("/");
        return sb.toString();
    }

    private void tryWtx(Course course, final boolean autoNext,
            final String torName) {
        // Probes '<path>video.wtxsettings' on a worker thread: reachable leads to message 3 and
        // WtxActivity, a timeout to message 2, and any other failure to message 4, which falls
        // back to tryPPT.
        final String tmp = getWtxUrl(course.filename, course.local);
        Thread thread = new Thread() {
            public void run() {
                int value = ImsAdapter.this.tryWtx(tmp + "video.wtxsettings");
                Message msg = new Message();
                if (value == 2) { // 网络不通
                    msg.what = 2;
                    Bundle b = new Bundle();
                    b.putBoolean("auto", autoNext);
                    msg.setData(b);
                }
                else if (value == 1) {
                    Bundle bundle = new Bundle();
                    bundle.putString("torName", torName);
                    bundle.putString("path", tmp);
                    msg.setData(bundle);
                    msg.what = 3;
                }
                else if (value == 0)
                    msg.what = 4;
                handler.sendMessage(msg);
            }
        };
        thread.start();
    }

    private void tryPPT() {
        Log.e("tag", "ppt based " + url);
        // getUrl splits url into video, slide directory, media.xml and pic paths; only media.xml
        // is probed here, and all four travel to PPTActivity in msg.obj.
        final String[] str = getUrl(url);
        Thread thread = new Thread() {
            public void run() {
                int value = ImsAdapter.this.tryXml(str[2]);
                // SWF content opens the PPT player directly on phones. On a pad it is sent as
                // message 6 instead, which opens the same player.
                if (value == 1 || (value == 3 && !isPad)) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = value;
                    msg.obj = str;
                    Bundle bundle = new Bundle();
                    bundle.putString("torName", torName);
                    bundle.putBoolean("download", download);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
                else if (value == 0) {
                    // Value 0 means media.xml could not be read or named neither kind of content,
                    // so the item opens as a web course in PageBigVideo with download forced to
                    // true.
                    Message msg = new Message();
                    msg.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putString("onlineId", course.onlineid);
                    bundle.putString("url", url);
                    bundle.putString("torName", torName);
                    bundle.putBoolean("download", true);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
                else if (value == 2) { // 网络不通
                    Message msg = new Message();
                    msg.what = 2;
                    Bundle b = new Bundle();
                    b.putBoolean("auto", autoNext);
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
                else if (value == 3) {
                    Message msg = new Message();
                    msg.what = 6;
                    msg.arg1 = value;
                    msg.obj = str;
                    Bundle bundle = new Bundle();
                    bundle.putString("torName", torName);
                    bundle.putBoolean("download", download);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        };
        thread.start();
    }

    private void openCourse(TreeNodeInfo<ImsItem> treeNodeInfo, boolean autoNext) {
        // The toast shows before any check, so it also appears when no item is found or the
        // torrent is not yet known.
        Toast.makeText(context, "进入课程...", Toast.LENGTH_LONG).show();
        openItem = treeNodeInfo.getId();
        // Only next siblings are searched, never children or earlier siblings; if none has an
        // .html or .swf href, the method returns with nothing opened and isOpening untouched.
        while (true) {
            if (openItem.href.contains(".html")
                    || openItem.href.contains(".swf")) {
                break;
            }
            else {
                openItem = getManager().getNextSibling(openItem);
                if (openItem == null)
                    return;
            }
        }
        String childName = null;
        // For '_wats' courses each chapter has its own archive named after the first segment of
        // href, so href must contain '/' here; other courses use one archive named after filename.
        // Every URL form passes courseid, scoid, imspath and the course name as query parameters
        // and ends with an empty 'href='.
        if (course.filename.contains("_wats")) {
            childName = openItem.href.substring(0, openItem.href.indexOf("/"));
            torName = childName + ".wat";
            if (course.torname != null && course.torname.equals("local")) {
                url = "http://127.0.0.1:"
                        + WebServerManager.getNginxPort()
                        + "/jalnorioData/wats/"
                        + openItem.href
                        + "?courseid="
                        + course.courseid
                        + "&scoid="
                        + openItem.sid
                        + "&imspath=/jalnorioData/wats/"
                        + course.filename
                        + "/&courseNameOfPlatform="
                        + course.coursename
                        + "&href=";
            }
            else
                url = "http://127.0.0.1:"
                        + WebServerManager.getNginxPort()
                        + "/WHATYP2PDATA/wats/"
                        + openItem.href
                        + "?courseid="
                        + course.courseid
                        + "&scoid="
                        + openItem.sid
                        + "&imspath=/WHATYP2PDATA/wats/"
                        + course.filename
                        + "/&courseNameOfPlatform="
                        + course.coursename
                        + "&href=";
        }
        else {
            torName = course.filename + ".wat";
            if (course.torname != null && course.torname.equals("local")) {
                url = "http://127.0.0.1:"
                        + WebServerManager.getNginxPort()
                        + "/jalnorioData/wats/"
                        + course.filename
                        + "/"
                        + openItem.href
                        + "?courseid="
                        + course.courseid
                        + "&scoid="
                        + openItem.sid
                        + "&imspath=/jalnorioData/wats/"
                        + course.filename
                        + "/&courseNameOfPlatform="
                        + course.coursename
                        + "&href=";
            }
            else
                url = "http://127.0.0.1:"
                        + WebServerManager.getNginxPort()
                        + "/WHATYP2PDATA/wats/"
                        + course.filename
                        + "/"
                        + openItem.href
                        + "?courseid="
                        + course.courseid
                        + "&scoid="
                        + openItem.sid
                        + "&imspath=/WHATYP2PDATA/wats/"
                        + course.filename
                        + "/&courseNameOfPlatform="
                        + course.coursename
                        + "&href=";
        }
        // Local courses skip the torrent check; others need a known torrent state before opening,
        // and download is true only while it is still downloading and below 100%.
        if (course.torname != null && course.torname.equals("local"))
            download = false;
        else {
            TorStat torStat = Whatyurls.myController.getTorrentState(torName);
            if (torStat == null) {
                Log.i("tag", "tor " + torName);
                Toast.makeText(context, "该课程正在下载，请稍后再试！", Toast.LENGTH_LONG)
                        .show();
                // An unknown torrent is queued and the open stops here. A split course adds two:
                // the chapter archive and a model archive named from the text before the first
                // '_', e.g. childName 'abc_1' gives 'abc_model.wat'; both URLs come from
                // course.url with course.torname swapped.
                if (childName != null) {
                    String temp = course.url.replace(course.torname, torName);
                    Whatyurls.myController.addTorrentUrl(childName,
                            course.filename, temp);
                    String prex = childName.split("_")[0] + "_model.wat";
                    temp = course.url.replace(course.torname, prex);
                    Whatyurls.myController.addTorrentUrl(prex, course.filename,
                            temp);
                }
                else
                    Whatyurls.myController.addTorrentUrl(course.filename, "",
                            course.url);
                return;
            }
            else {
                boolean d = false;
                if (torStat.percentDone < 1 && torStat.activity == TorStat.TR_STATUS_DOWNLOAD)
                    d = true;
                download = d;
            }
        }

        // isOpening lets only one open sequence run at a time. It is cleared only when the handler
        // gets message 0, 1, 2, 3, 6 or 7, so each path through the probes must end in one of those.
        if (!isOpening) {
            // Config loading runs before the first probe, so isSingle and part are set before any
            // result reaches the handler; a failed load is only logged and leaves their previous
            // values in place.
            isOpening = true;
            new Thread() {
                public void run() {
                    try {
                        getScormConfig();
                    }
                    catch (Exception e) {
                        Log.e("tag", "get scorm config error\n" + e.toString());
                    }
                    tryUsc();
                }
            }.start();
        }
    }

    private String[] getUrl(String url) {
        // Cuts url after the first '.html', else '.htm', else '.swf', then takes the item
        // directory and its parent. Example: '.../wats/F/s1/index.html?x=1' gives
        // '.../wats/F/video.mp4', '.../wats/F/s1', '.../wats/F/media.xml' and '.../wats/F/pic'.
        String[] result = new String[4];
        String tmp1;
        if (url.contains(".html"))
            tmp1 = url.substring(0, url.indexOf(".html") + ".html".length());
        else if (url.contains(".htm"))
            tmp1 = url.substring(0, url.indexOf(".htm") + ".htm".length());
        else
            tmp1 = url.substring(0, url.indexOf(".swf") + ".swf".length());
        String tmp2 = tmp1.substring(0, tmp1.lastIndexOf("/"));
        String tmp3 = tmp2.substring(0, tmp2.lastIndexOf("/"));
        result[0] = tmp3 + "/video.mp4";
        result[1] = tmp2;
        result[2] = tmp3 + "/media.xml";
        result[3] = tmp3 + "/pic";
        return result;
    }

    private void getScormConfig() throws Exception {
        String tmp = course.filename;
        String pref;
        if (course.torname != null && course.torname.equals("local")) {
            pref = "http://127.0.0.1:" + WebServerManager.getNginxPort()
                    + "/jalnorioData/wats/";
        }
        else
            pref = "http://127.0.0.1:" + WebServerManager.getNginxPort()
                    + "/WHATYP2PDATA/wats/";
        String path;
        // Split courses read the config from a sibling '_model' directory: filename 'abc_wats'
        // gives '<base>abc_model/navigate/scormconfig.xml'; others use
        // '<base><filename>/navigate/scormconfig.xml'.
        if (tmp.contains("_wats")) {
            tmp = tmp.substring(0, tmp.indexOf("_wats"));
            path = pref + tmp + "_model/navigate/scormconfig.xml";
        }
        else
            path = pref + tmp + "/navigate/scormconfig.xml";
        Log.i("tag", path);
        String data = NetUtil.getHtml_data(path);
        sConfig = new ScormConfig();
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        SAXParser parser;
        parser = saxFactory.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        // 不解析外部实体
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXException e) {
            // A parser that rejects these features is only logged, and parsing goes on with its
            // defaults.
            Log.e("tag", e.toString());
        }
        MySAXHandler mhandler = new MySAXHandler(sConfig);
        reader.setContentHandler(mhandler);
        reader.parse(new InputSource(new ByteArrayInputStream(data.getBytes())));
        mhandler.getResult();
        // Type 'single' sets isSingle and any other type clears it; MyHandler reads isSingle and
        // part when building player intents.
        if (sConfig.getType().equals("single"))
            isSingle = true;
        else
            isSingle = false;
        part = sConfig.getPart();
    }

    private void tryUsc() {
        String tmp;
        // First probe of the chain, run on the config thread: type.xml present in the course
        // directory opens NewWebActivity through message 7, a timeout gives message 2, and other
        // failures move on to the wtx probe through message 5.
        if (course.torname != null && course.torname.equals("local"))
            tmp = "http://127.0.0.1:" + WebServerManager.getNginxPort()
                    + "/jalnorioData/wats/" + course.filename + "/";
        else
            tmp = "http://127.0.0.1:" + WebServerManager.getNginxPort()
                    + "/WHATYP2PDATA/wats/" + course.filename + "/";
        Message msg = new Message();
        int value = tryWtx(tmp + "type.xml");
        if (value == 2) // 网络不通
            msg.what = 2;
        else if (value == 0) // 是网络课程
            msg.what = 5;
        else if (value == 1) {
            msg.what = 7;
            Bundle data = new Bundle();
            data.putString("url", tmp);
            msg.setData(data);
        }
        handler.sendMessage(msg);
    }

    // 2：网络不通；1：是usc课程；0：是网络课程
    private int tryWtx(String url) {
        // Only opening the stream is tested and the body is never read. i starts at 1, so success
        // and an EOFException both report 1; a timeout gives 2 and any other exception, such as a
        // missing file, gives 0. Connect waits up to 10 s, reads up to 2 s.
        int i = 1;
        try {
            Log.i("tag", "xml path " + url);
            URL myURL = new URL(url);
            URLConnection conn = myURL.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(2000);
            conn.connect();
            InputStream is = conn.getInputStream();
            conn.getContentLength();
            is.close();
        }
        catch (SocketTimeoutException e) {
            i = 2;// 网络不通
        }
        catch (EOFException e) {

        }
        catch (Exception e) {
            i = 0;
        }
        return i;
    }

    // 2：网络不通；1：是htm课程；3：是swf课程；0：其他
    private int tryXml(String url) {

        // The fetched text is searched, not parsed: '.htm' is checked first and also matches
        // '.html', so text naming both kinds counts as htm. Errors other than a timeout leave 0.
        int i = 0;
        try {
            Log.i("tag", "xml path " + url);
            String tmp = NetUtil.getHtml_data_with_error(url);
            if (tmp.contains(".htm"))
                i = 1;
            else if (tmp.contains(".swf"))
                i = 3;
        }
        catch (SocketTimeoutException e) {
            i = 2; // 网络不通
        }
        catch (Exception e) {
            Log.e("tag", e.toString());
        }
        return i;
    }

    /**
     * Static, holding the adapter only weakly, so pending messages do not keep it, or its
     * Activity, alive; once the adapter is collected, messages are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ImsAdapter> mAdapter;

        MyHandler(ImsAdapter adapter) {
            mAdapter = new WeakReference<ImsAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            ImsAdapter adapter = mAdapter.get();
            if (adapter != null) {
                super.handleMessage(msg);
                // Messages 0 and 6 both open PPTActivity with request code 0; arg1 of 3 marks SWF
                // content. After the start, the message's torName is passed to
                // WebServerManager.starttor.
                if (msg.what == 0 || msg.what == 6) {
                    adapter.isOpening = false;
                    Intent intent = new Intent(adapter.context,
                            PPTActivity.class);
                    String[] str = (String[]) msg.obj;
                    if (msg.arg1 == 3)
                        intent.putExtra("isSWF", true);
                    else
                        intent.putExtra("isSWF", false);
                    intent.putExtra("video", str[0]);
                    intent.putExtra("slide", str[1]);
                    intent.putExtra("media", str[2]);
                    intent.putExtra("pic", str[3]);
                    intent.putExtra("single", adapter.isSingle);
                    intent.putExtra("download", msg.getData().getBoolean(
                            "download"));
                    intent.putExtra("part", adapter.part);
                    intent.putExtra("tor", msg.getData().getString("torName"));
                    ((Activity) adapter.context).startActivityForResult(intent,
                            0);
                    WebServerManager.starttor(msg.getData().getString("torName"));
                }
                else if (msg.what == 1) { // 打开网络课程
                    // Web course: PageBigVideo with request code 1, carrying the extras copied
                    // from the message bundle.
                    adapter.isOpening = false;
                    Intent intent = new Intent(adapter.context,
                            PageBigVideo.class);
                    Bundle bundle = new Bundle();
                    Bundle data = msg.getData();
                    bundle.putString("onlineId", data.getString("onlineId"));
                    bundle.putString("url", data.getString("url"));
                    bundle.putString("torName", data.getString("torName"));
                    bundle.putBoolean("download", data.getBoolean("download"));
                    intent.putExtra("part", adapter.part);
                    intent.putExtras(bundle);
                    intent.putExtra("isPad", adapter.isPad);
                    ((Activity) adapter.context).startActivityForResult(intent,
                            1);
                    WebServerManager.starttor(data.getString("torName"));
                }
                else if (msg.what == 2) {
                    // A timeout at any probe ends the open with a toast, and a new tap is accepted
                    // again.
                    adapter.isOpening = false;
                    Toast.makeText(adapter.context, "尚未下载到关键文件，请稍后重试",
                            Toast.LENGTH_LONG).show();
                }
                else if (msg.what == 3) {
                    // WtxActivity with request code 2 gets the directory probed by tryWtx.
                    adapter.isOpening = false;
                    Intent intent = new Intent(adapter.context,
                            WtxActivity.class);
                    intent.putExtra("path", msg.getData().getString("path"));
                    intent.putExtra("torName",
                            msg.getData().getString("torName"));
                    intent.putExtra("single", adapter.isSingle);
                    intent.putExtra("part", adapter.part);
                    ((Activity) adapter.context).startActivityForResult(intent,
                            2);
                    WebServerManager.starttor(msg.getData().getString("torName"));
                }
                else if (msg.what == 4)
                    adapter.tryPPT();
                else if (msg.what == 5)
                    adapter.tryWtx(adapter.course, adapter.autoNext,
                            adapter.torName);
                else if (msg.what == 7) {
                    // Message 7 reads openItem from the adapter, so it relies on openCourse having
                    // set it for this open; the activity starts without a request code.
                    adapter.isOpening = false;
                    Intent intent = new Intent(adapter.context,
                            NewWebActivity.class);
                    intent.putExtra("url", msg.getData().getString("url"));
                    intent.putExtra("sid", adapter.openItem.sid);
                    intent.putExtra("href", adapter.openItem.href);
                    intent.putExtra("isPad", adapter.isPad);
                    adapter.context.startActivity(intent);
                }
            }
        }
    }
}
