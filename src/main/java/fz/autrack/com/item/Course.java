/*
 * Mutable record for one course, passed between Controller, the database helpers and the torrent
 * calls. onlineid is its key in Controller's map, torname names its torrent, isCourseItemExists
 * holds "TRUE" or "FALSE" as text, and local marks courses built from storage files.
 */
package fz.autrack.com.item;

public class Course {
    public String courseid;
    public String onlineid;
    public String filename;
    public String torname;
    public String coursename;
    public String cid;
    public String cname;
    public String url;
    public String time;
    public String percent;// downloading percentage
    public String readpercent;// read percentage
    public String description;
    public String sizeWhenDone;
    public boolean downloading = false;
    public String teacher;
    public String totalTime;
    public String type;
    public String isCourseItemExists;
    public String end;
    public String endtime;
    public String pic;
    public float speed;
    public String roomid;
    public String addTime;
    public int downloadTime;
    public int downloadedTime;
    public boolean getRecord = false;
    public int maxTime;
    public boolean local = false;

}
