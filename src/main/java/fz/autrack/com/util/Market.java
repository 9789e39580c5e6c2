/*
 * Loads a student's course categories and paged course lists from the server, and turns each JSON
 * course into a Course. Each Course is wrapped in a map with keys "course" and "select", and
 * outcomes go to the Handler given at construction as message codes. Every request posts the
 * student ID, site code, password hash and login token from Whatyurls.info. Each endpoint falls
 * back to a fixed path under Urls.yu when the configured one is empty. While getCourse builds each
 * course it calls checkLocalCourse, which, for courses already held locally, syncs the end-date,
 * over and max-time tables and may rewrite the stored Course. The EndDatadbUtil field is opened
 * lazily during that sync and closed by getCourseItem after its loop, so one open table serves all
 * courses of a page.
 */
package fz.autrack.com.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnorio.whatykt.items.Urls;
import com.jalnorio.whatykt.util.SendData;

import fz.autrack.com.adapter.MarketGridAdapter;
import fz.autrack.com.db.CoursedbUtil;
import fz.autrack.com.db.EndDatadbUtil;
import fz.autrack.com.db.MaxtimeDBUtil;
import fz.autrack.com.db.OverdbUtil;
import fz.autrack.com.item.Course;
import fz.autrack.com.item.MyCourseType;
import fz.autrack.com.item.Whatyurls;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Market {
	private Context context;
	/**
	 * End-date table shared by the sync helpers. It stays null until checkLocalCourse first needs
	 * it, and closeDB resets it to null so the next page reopens it.
	 */
	private EndDatadbUtil db = null;
	/**
	 * Fixed at construction. When true, getCourseItem uses the recommended-course endpoint and
	 * also sends category_id.
	 */
	private boolean recommend;
	private Handler handler;
	
	public Market(Context context, Handler handler, boolean recommend){
		this.context = context;
		this.handler = handler;
		this.recommend = recommend;
	}
	
	/**
	 * Fills both caller lists from one response: courseCategoryIds go into typelist and
	 * trainingClassIds into classlist, then 101 is sent. Any failure sends 102, and entries added
	 * before the failure stay in the lists. The lists are not cleared first, so repeated calls
	 * append.
	 */
	public void getMyCourseType(ArrayList<MyCourseType> typelist, ArrayList<MyCourseType> classlist) { 
		String url = Whatyurls.info.getSelectedCourseCategoryInfoAct(0);
		if(url.isEmpty()){
			url = Urls.yu+"/fzxxzx/courseInfo_getStudentCourseCategoryInfo.action";
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentID", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
		params.add(new BasicNameValuePair("passwdMD5", Whatyurls.info.password));
		params.add(new BasicNameValuePair("loginToken", Whatyurls.info.loginToken));
		try {
			String result = getData(url, params, true);
			Log.e("tag", "type get "+result);
			JSONObject obj = new JSONObject(result);
			JSONArray array = obj.getJSONArray("courseCategoryIds");
			int i=0;
			for(i=0;i<array.length();i++){
				JSONObject tmp = array.getJSONObject(i);
				MyCourseType item = new MyCourseType();
				item.id = tmp.getString("courseCategoryID");
				item.name = tmp.getString("courseCategoryName");
				typelist.add(item);
			}
			array = obj.getJSONArray("trainingClassIds");
			for(i=0;i<array.length();i++){
				JSONObject tmp = array.getJSONObject(i);
				MyCourseType item = new MyCourseType();
				item.id = tmp.getString("trainingClassId");
				item.name = tmp.getString("trainingClassName");
				classlist.add(item);
			}
			handler.sendEmptyMessage(101);
		} catch (Exception e) {
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(102);
		}
	}
	
	/**
	 * Only courses already in the controller's map are touched. The entry from the copy gets the
	 * new picture, is put back into the controller and is persisted through CoursedbUtil. Unknown
	 * ids are ignored.
	 */
	private void updatePicLocation(Course task){
		if(Whatyurls.myController.CoursesContains(task.onlineid)){
			Course course = Whatyurls.myController.CoursesGetCopy().get(task.onlineid);
			course.pic = task.pic;
			Whatyurls.myController.CoursesPut(task.onlineid, course);
			CoursedbUtil db = CoursedbUtil.getIntence(context);
			db.open();
			db.updateCourse(task.onlineid, course);
			db.close();
		}
	}
	
	/**
	 * Applies a picture URL delivered by message. The bundle's "position" picks the list entry and
	 * "bitmapURL" becomes its pic, which is then pushed to the stored course. Positions at or past
	 * the list end are dropped, and a null adapter skips the refresh.
	 */
	public void updatePadPic(Message msg, ArrayList<LinkedHashMap<String, Object>> list, MarketGridAdapter adapter){
		Bundle bundle = msg.getData();
		int position = bundle.getInt("position");
		if(position < list.size()){
			Course course = (Course)list.get(bundle.getInt("position")).get("course");
			course.pic = bundle.getString("bitmapURL");
			list.get(bundle.getInt("position")).put("course", course);
			updatePicLocation((Course)list.get(bundle.getInt("position")).get("course"));
			
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	private String getData(String url,List<NameValuePair> params, boolean isPost)
			throws Exception {
		return SendData.sendData(url, params, context, isPost);
	}
	
	/**
	 * Prefers a local picture named after the file. For ".../abc.wat" it returns
	 * SPATH+"html/jalnorioData/wats/abc.jpg" if that file exists, else ".../abc.jpg". A url without
	 * "." or "/" makes substring throw.
	 */
	private String getCoursePicURL(String url){
		String watfname = url.substring(url.lastIndexOf("/") + 1,
				url.lastIndexOf("."));
		String temp = url.substring(0, url.lastIndexOf("."));

		File f = new File(Whatyurls.SPATH+"html/jalnorioData/wats/"+watfname+".jpg");
		if(f.exists()){
			return f.getAbsolutePath();
		}
		return temp + ".jpg";
	}
	
	/**
	 * Maps one onlineCourses entry. getString and getInt throw on any absent key except
	 * coursewareCode and maxTime, which aborts the caller's whole page. With url ".../abc.wat",
	 * filename is "abc" and torname "abc.wat". An empty or null url gives "" and ".wat".
	 */
	private LinkedHashMap<String, Object> getCourse(JSONObject item, String url, LinkedHashMap<String, Course> CoursesCopy)
			throws Exception{
		String watfname = "";
		if (url!=null&&!"".equals(url))
			watfname = url.substring(url.lastIndexOf("/") + 1,
					url.lastIndexOf("."));

		Course temp = new Course();
		temp.onlineid = item.getString("opencourseId");
		if(item.has("coursewareCode"))
			temp.courseid = item.getString("coursewareCode");
		temp.filename = watfname;
		temp.torname = watfname + ".wat";
		temp.coursename = item.getString("courseName");
		String tmp = item.getString("iBookUrl");

		// The iBookUrl value is stored in percent exactly as received.
		temp.percent = tmp;
		tmp = item.getString("coursePic");
		temp.url = item.getString("downloadURL_android");
		// An empty coursePic falls back to a picture derived from the download URL, which is the
		// same string the callers pass as url. When url is empty, pic stays unset.
		if (tmp.length() > 0) {
			temp.pic = item.getString("coursePic");
		} else {
			if (url!=null&&!"".equals(url))
				temp.pic = getCoursePicURL(temp.url);
		}
		temp.readpercent = "0";
		temp.cid = item.getString("courseCategoryID");
		temp.cname = item.getString("courseCategoryName");
		temp.description = item.getString("teacherInfo") + "\n\n"
				+ item.getString("courseDetail");
		temp.teacher = item.getString("courseTeacher");
		temp.totalTime = item.getString("courseTime");
		temp.isCourseItemExists = "FALSE";
		temp.roomid = item.getString("videoroom");
		String str = item.getString("endDatetime");
		// A value containing a space splits into a date part (end) and a time part (endtime).
		// Without a space both stay empty, and checkLocalCourse later joins them into a single
		// space.
		if(str.contains(" ")){
			String[] stra = str.split(" ");
			temp.end = stra[0];
			temp.endtime = stra[1];
		}else{
			temp.end = "";
			temp.endtime = "";
		}
		temp.addTime = item.getString("addTime");
		// An empty downloadTime means no limit and becomes Integer.MAX_VALUE, while an empty
		// downloadedTime counts as 0. maxTime is likewise unlimited when it is empty or absent.
		if(item.getString("downloadTime").length()>0){
			temp.downloadTime = item.getInt("downloadTime");
		}else{
			temp.downloadTime = Integer.MAX_VALUE;
		}
		if(item.getString("downloadedTime").length()>0){
			temp.downloadedTime = item.getInt("downloadedTime");
		}else{
			temp.downloadedTime = 0;
		}
		if(item.has("maxTime")){
			if(item.getString("maxTime").length()>0){
				temp.maxTime = item.getInt("maxTime");
			}else{
				temp.maxTime = Integer.MAX_VALUE;
			}
		}else{
			temp.maxTime = Integer.MAX_VALUE;
		}
		// Must come after the assignments above, because the sync reads onlineid, end, endtime and
		// maxTime.
		checkLocalCourse(CoursesCopy, temp);
		
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("course", temp);
		// New entries always start unselected.
		map.put("select", "f");
		return map;
	}
	/**
	 * 提交课件下载次数
	 * @param id  课程id
	 */
	public void changeDownloadCount(String id) {
		String url = Whatyurls.info.getCommitDownloadTimeAct(0);
		if(url.length() == 0)
			url = Urls.yu+"/fzxxzx/update_downloadTime.action";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentID", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
		params.add(new BasicNameValuePair("passwdMD5", Whatyurls.info.password));
		params.add(new BasicNameValuePair("loginToken", Whatyurls.info.loginToken));
		params.add(new BasicNameValuePair("openCourseId", id));
		try {
			getData(url, params, true);
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}
	
	/**
	 * Fetches one page of the student's courses filtered by category and training class. Mapped
	 * courses are appended to list, and 103 is sent with arg1 set to the count. Failures send 104.
	 */
	public void getTypeCourseItem(int pageID, int eachPage, String courseCategoryId, String trainingClassId, LinkedHashMap<String, Course> CoursesCopy, ArrayList<LinkedHashMap<String, Object>> list){
        String uri = Whatyurls.info.getSelectedCourse(0);
        if(uri.length() == 0){
        	uri = Urls.yu+"/fzxxzx/courseInfo_getStudentCourse.action";
        }
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentID", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
		params.add(new BasicNameValuePair("passwdMD5", Whatyurls.info.password));
		params.add(new BasicNameValuePair("loginToken", Whatyurls.info.loginToken));
		params.add(new BasicNameValuePair("pageID", pageID+""));
        params.add(new BasicNameValuePair("pageNum", eachPage+""));
        params.add(new BasicNameValuePair("courseCategoryId", courseCategoryId));
        params.add(new BasicNameValuePair("trainingClassId", trainingClassId));
        Log.e("tagg", "classid is " + trainingClassId);
        try{
        	String str = getData(uri, params, true);
        	// Page 1 replaces the list, but only once the request has succeeded, so a failed
        	// refresh keeps the old entries.
        	if(pageID == 1){
        		list.clear();
        	}
        	JSONObject jsonObject = new JSONObject(str);
        	JSONArray ol_array = jsonObject.getJSONArray("onlineCourses");
        	for (int i = 0; i < ol_array.length(); i++) {
				JSONObject tmp = ol_array.getJSONObject(i);
				String url = tmp.getString("downloadURL_android");
				LinkedHashMap<String, Object> imap = getCourse(tmp, url, CoursesCopy);
				list.add(imap);
			}
			Message msg = handler.obtainMessage(103, ol_array.length(), 0);
        	handler.sendMessage(msg);
        }catch (Exception e) {
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(104);
		}
    }
	
	/**
	 * Loads one page of either recommended courses in category or the student's own courses,
	 * depending on recommend. It reports what 10 with arg1 equal to the number of courses added,
	 * which is 0 when the response has none. Timeouts send what 0 with a retry text in obj, and
	 * any other failure sends what 0 with a list-error text.
	 */
	public void getCourseItem(int pageID, int eachPage, ArrayList<LinkedHashMap<String, Object>> list, ArrayList<LinkedHashMap<String, Object>> listAll, LinkedHashMap<String, Course> CoursesCopy, String category) {
		String uri;
		if(recommend){
			uri = Whatyurls.info.getRecCoursesAct(0);
			if(uri.length() == 0)
				uri = Urls.yu+"/fzxxzx/courseInfo_getRecommendCourseAtCategoryID.action";
		}else{
			uri = Whatyurls.info.getSelectedCourse(0);
			if(uri.length() == 0)
				uri = Urls.yu+"/fzxxzx/courseInfo_getStudentCourse.action";
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("studentID", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
		params.add(new BasicNameValuePair("passwdMD5", Whatyurls.info.password));
		params.add(new BasicNameValuePair("loginToken", Whatyurls.info.loginToken));
		params.add(new BasicNameValuePair("pageID", pageID +""));
		params.add(new BasicNameValuePair("pageNum", eachPage + ""));
		if(recommend)
			params.add(new BasicNameValuePair("category_id", category));
		try {
			String strResult = getData(uri, params, true);
			int length = 0;
			if(strResult.contains("onlineCourses")){
				JSONObject jsonObject = new JSONObject(strResult);
				// An empty result can arrive as "{}" instead of an array. In that case nothing is
				// parsed or cleared, and length stays 0.
				if(!jsonObject.getString("onlineCourses").equals("{}")){
					JSONArray ol_array = jsonObject.getJSONArray("onlineCourses");
					length = ol_array.length();
					// Clearing waits for a non-empty first page, so the lists keep their old data
					// when page 1 returns nothing.
					if (pageID == 1) {
						list.clear();
						listAll.clear();
					}
					for (int i = 0;i < length; i++) {
						JSONObject item = ol_array.getJSONObject(i);
						String url = item.getString("downloadURL_android");
						LinkedHashMap<String, Object> imap = getCourse(item, url, CoursesCopy);
						list.add(imap);
						// Both lists receive the same map instance, so an edit made through one
						// shows in the other.
						listAll.add(imap);
					}
					// Closes the end-date table that checkLocalCourse opened while this page was
					// mapped.
					if(db != null)
						closeDB();
				}
			}
			Message msg = new Message();
			msg.what = 10;
			msg.arg1 = length;
			handler.sendMessage(msg);
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = "获取课程列表错误，请稍后重试";
			handler.sendMessage(msg);
		}
	}
	
	private void openDB(){
		db = new EndDatadbUtil(context);
		db.open();
	}
	
	private void closeDB(){
		if(db != null){
			db.close();
			db = null;
		}
	}
	
	// 当前时间未超过给定时间时返回true；无当前时间或解析失败时也返回true
	private boolean compareTime(String time){
		boolean ret = true;
		boolean result = false;
		String time1[] = Whatyurls.time;
		try{
			if(time1 != null){
				int mHour = Integer.parseInt(Whatyurls.time[0]);
				int mMinute = Integer.parseInt(Whatyurls.time[1]);
				int mMisecond = Integer.parseInt(Whatyurls.time[2]);
				String[] tmp = time.split(":");
				int value = Integer.parseInt(tmp[0]);
				if(mHour<value)
					result = true;
				else if(mHour==value){
					value = Integer.parseInt(tmp[1]);
					if(mMinute<value)
						result = true;
					else if(mMinute==value){
						value = Integer.parseInt(tmp[2]);
						if(mMisecond<=value)
							result = true;
					}
				}
				ret = result;
			}
		}catch (Exception e) {}
		return ret;
	}
	
	/**
	 * Deletes the course's OverdbUtil record when the end moment has not yet passed relative to
	 * Whatyurls.date (year, month and day strings). Nothing happens while that date is null. A
	 * blank date, such as the " " from a course with no end, counts as not passed. Parse errors
	 * are not caught here and propagate up through getCourse.
	 */
	private void updateOverData(String date, String onlineId){
		boolean result = false;
		if(Whatyurls.date != null){
			String str = date.trim();
			if(str.isEmpty())
				result = true;
			else{
				int mYear = Integer.parseInt(Whatyurls.date[0]);
				int mMonth = Integer.parseInt(Whatyurls.date[1]);
				int mDay = Integer.parseInt(Whatyurls.date[2]);
				String[] temp = date.split(" ");
				String[] tmp = temp[0].split("-");
				int year = Integer.parseInt(tmp[0]);
				if(mYear<year)
					result = true;
				else{
					if(mYear==year){
						int mon = Integer.parseInt(tmp[1]);
						if(mMonth<mon)
							result = true;
						else if(mMonth == mon){
							if(mDay<Integer.parseInt(tmp[2]))
								result = true;
							else if(mDay == Integer.parseInt(tmp[2])){
								// On the same day, the time part decides via compareTime. A date
								// with no time part counts as not passed.
								if(temp.length>1){
									if(compareTime(temp[1]))
										result = true;
								}else{
									result = true;
								}
							}
						}
					}
				}
			}
			if(result){
				OverdbUtil db = new OverdbUtil(context);
				db.open();
				db.delete(onlineId);
				db.close();
			}
		}
	}
	
	/**
	 * Returns true only when a stored row exists for id and the new time is larger than its stored
	 * value, and that row is then deleted. No row, a smaller or equal time, or a failure before
	 * the deletion gives false. Cursor and table are closed on both paths.
	 */
	private boolean updateMaxTime(String id, int time){
		boolean result = false;
		Cursor cursor = null;
		MaxtimeDBUtil db = null;
		try{
			db = new MaxtimeDBUtil(context);
			db.open();
			cursor = db.getCursorArgs(new String[]{db.getKEY(), db.getTime()}, new String[]{id});
			if(cursor.getCount()>0){
				int index = cursor.getColumnIndexOrThrow(db.getTime());
				String date = cursor.getString(index);
				int tmp = Integer.parseInt(date);
				if(time>tmp){
					db.delete(id);
					result = true;
				}
			}
			cursor.close();
			cursor = null;
			db.close();
		}catch (Exception e) {
			Log.e("tag", e.toString());
			if(cursor != null)
				cursor.close();
			if(db != null)
				db.close();
		}
		return result;
	}
	
	/**
	 * Requires db to be open, which checkLocalCourse ensures. Creates the end-date row when none
	 * exists; otherwise it rewrites the row through its stored key when the value changed. It then
	 * checks the over table.
	 */
	private void updateEndDate(String onlineId, String end){
		Cursor cursor = db.getCursorArgs(new String[]{db.getKEY(), db.getEndData()}, new String[]{onlineId});
		if(cursor.getCount()>0){
			int index = cursor.getColumnIndexOrThrow(db.getEndData());
			String date = cursor.getString(index);
			if(date == null || !date.equals(end)){
				index = cursor.getColumnIndexOrThrow(db.getKEY());
				String id = cursor.getString(index);
				db.update(id, onlineId, end);
			}
		}else{
			db.create(onlineId, end);
		}
		Log.e("tag", onlineId+", "+end);
		cursor.close();
		updateOverData(end, onlineId);
	}
	
	/**
	 * Only courses already stored locally are synced, and a null map falls back to the
	 * controller's copy. When maxTime grew, the locally held Course (not the freshly parsed one)
	 * is written back to CoursedbUtil.
	 */
	private void checkLocalCourse(LinkedHashMap<String, Course> CoursesCopy, Course course){
		String id = course.onlineid;
		String end = course.end+" "+course.endtime;
		int time = course.maxTime;
		if(CoursesCopy == null)
			CoursesCopy = Whatyurls.myController.CoursesGetCopy();
		if(CoursesCopy != null && CoursesCopy.get(id)!=null){
			if(db == null)
				openDB();
			updateEndDate(id, end);
			if(updateMaxTime(id, time)){
				CoursedbUtil db = CoursedbUtil.getIntence(context);
				db.open();
				db.updateCourse(id, CoursesCopy.get(id));
				db.close();
			}
		}
	}

}
