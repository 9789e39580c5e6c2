/*
 * Loads, saves and uploads one learner's progress record for one course, held as a tree of ImsItem
 * nodes in a TreeStateManager. getRecord first reads the local record (the .stu file, or else its
 * .stu.me copy) and rebuilds the tree from that JSON. If that fails for any reason, it parses the
 * course's imsmanifest.xml from a local web server instead. refresh recomputes completion counts
 * and summed study time, writes the tree with org.json to the .stu.me file and deletes the .stu
 * file. sync posts the tree as hand-built JSON and, on success, stores the reply as the .stu file
 * and deletes the .stu.me copy, so the next getRecord reads whichever side was written last.
 */
package fz.autrack.com.util;

import android.content.Context;
import android.util.Log;

import com.jalnorio.WebServerManager;
import com.jalnorio.urlencode.UrlEncode;
import com.jalnorio.whatykt.util.SendData;

import fz.autrack.com.item.Course;
import fz.autrack.com.item.ImsItem;
import fz.autrack.com.item.Whatyurls;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import treeview.TreeBuilder;
import treeview.TreeNodeInfo;
import treeview.TreeStateManager;

/**
 * Per-course state shared by all methods: the tree manager filled by both parsers, the level list
 * that receives the tree depth, the record path fixed in the constructor, and the totals cached by
 * readIms and refresh.
 */
public class ImsReader {

	/**
	 * Largest nesting index seen by getTree, 0 for a flat list; only getTree assigns it and it is
	 * never reset, so it only grows over the object's life.
	 */
	private int deep = 0;

	private TreeStateManager<ImsItem> manager;
	private TreeBuilder<ImsItem> treeBuilder;
	
	private Course course;
	
	/**
	 * The caller's own list, stored by reference; readIms clears it and refills it with the one
	 * value deep, and the manifest parser receives it too.
	 */
	private ArrayList<Integer> level;
	
	private Context context;

	private String path;
	
	public ImsReader(TreeStateManager<ImsItem> manager,Course course,ArrayList<Integer> level,Context context) 
	{
		this.manager = manager;
		this.course = course;
		this.level = level;
		this.context = context;
		
		// The directory is made before the file name is appended, so mkdirs creates only the
		// folders and not a folder named after the record.
		path = Whatyurls.stuFilePath + Whatyurls.info.studentId + "/" + Whatyurls.info.getJGID(0) + "/";
		File file = new File(path);
		if(!(file.exists()&&file.isDirectory()))
		{
			file.mkdirs();
		}
		// path keeps the .stu name; writeJson and readStu append ".me" to reach the locally
		// written copy.
		path = Whatyurls.stuFilePath + Whatyurls.info.studentId + "/" + Whatyurls.info.getJGID(0) + "/" + course.courseid + ".stu";
	}

	/**
	 * ImsSAXHandler gets the manager and level list and fills them as the manifest is parsed, so
	 * callers must clear both first, as getImsFromWat does.
	 */
	private void readIms(byte[]buf)throws Exception,SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();

		SAXParser parser = factory.newSAXParser(); 
		XMLReader reader = parser.getXMLReader();
		// do not resolve external entities from the manifest
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		ImsSAXHandler mhandler = new ImsSAXHandler(manager,level);
		reader.setContentHandler(mhandler);
		reader.parse(new InputSource(new ByteArrayInputStream(buf)));
		mhandler.getResult();

	}
	
	/**
	 * Any exception from the local record, such as no file, a missing key or a short core array,
	 * switches to the manifest; exceptions from that path reach the caller.
	 */
	public void getRecord()throws Exception
	{
		try{
			JSONObject obj = new JSONObject(readStu());
			readIms(obj);
		}catch(Exception e)
		{
			// getTree may have left a partial tree in the manager; getImsFromWat clears it before
			// parsing.
			getImsFromWat();
		}
	}
	private void getImsFromWat()throws Exception,Exception
	{
		String Filename = course.filename;
		
		String uri;
		
		// Both addresses point at the same local server port; course.local only picks which
		// directory holds the unpacked course named by filename.
		if(course.local)
			uri = "http://127.0.0.1:" + WebServerManager.getNginxPort() + "/wats/jalnorioWats/" + Filename + "/imsmanifest.xml";
		else
		    uri = "http://127.0.0.1:" + WebServerManager.getNginxPort() + "/WHATYP2PDATA/wats/" + Filename + "/imsmanifest.xml";
		String str = NetUtil.getHtml_data(uri);
		manager.clear();
		level.clear();
		readIms(str.getBytes());
	}
	/**
	 * Unlike getJson, values here go through org.json, so it escapes them; the root's RTData is
	 * the string "null" rather than a JSON null.
	 */
	private void writeJson()
	{
		try{
			JSONObject obj = new JSONObject();
			
			obj.put("rid", "");
			obj.put("studentID", Whatyurls.info.studentId);
			obj.put("courseName", course.coursename);
			obj.put("parseJSON", "");
			obj.put("scoType", "null");
			obj.put("courseID", course.courseid);
			
			obj.put("sid", "T0C0");
			obj.put("RTData", "null");
			
			obj.put("visible", "true");
			obj.put("title", course.coursename);
			obj.put("toJSONString", "");
			
			obj.put("href", "#");
			
			obj.put("items", getItems());
			
			String str = obj.toString();
			File f = new File(path);
			// With the .stu file gone, readStu falls back to the .me copy written below on the
			// next getRecord.
			if(f.exists()&&f.isFile()) f.delete();
			
			 f = new File(path + ".me");
			
		     FileOutputStream fout = new FileOutputStream(f); 
		     FileChannel fcout = fout.getChannel(); 
		     // tryLock returns null while another process holds a lock on the file, so this
		     // retries every 500 ms until it gets one; the write happens only while the lock is
		     // held.
		     while(true)
		     {
		    	 FileLock flout = fcout.tryLock(); 
		    	 if(flout != null)
		    	 {
		             fout.write(str.getBytes());        
		             flout.release();
		             fcout.close();
		             fout.close();
		             break;
		    	 }
		    	 else Thread.sleep(500);
		     } 
		     
		}catch(Exception e)
		{
			Log.e("tag", "write json: "+e.toString());
		}
	}

	private JSONObject getScoreObj(String value,String id,String io)throws Exception
	{
		JSONObject obj = new JSONObject();
		
		obj.put("type", "");
		obj.put("toJSONString", "null");
		obj.put("parseJSON", "null");
		obj.put("value", value);
		obj.put("id", id);
		obj.put("io", io);
		
		return obj;
	}
	
	/**
	 * Builds one element of a core list; for id "score" the value argument is ignored and replaced
	 * by raw, min and max objects, with raw set to "0.0".
	 */
	private JSONObject getObj(String value,String id,String io)throws Exception
	{
		JSONObject obj = new JSONObject();
		
		obj.put("type", "");
		obj.put("toJSONString", "null");
		obj.put("parseJSON", "null");
		
		if("score".equals(id))
		{
			JSONArray array = new JSONArray();
			JSONObject tmp = getScoreObj("0.0", "raw", "rw");
			array.put(tmp);
			tmp = getScoreObj("", "min", "rw");
			array.put(tmp);
			tmp = getScoreObj("", "max", "rw");
			array.put(tmp);
			
			obj.put("value", array);
		}
		else
		{
			obj.put("value", value);
		}
		
		obj.put("id", id);
		obj.put("io", io);
		
		return obj;
	}
	
	/**
	 * The element order is fixed because getTree reads back by index: 2 lesson_location, 4
	 * lesson_status, 7 total_time, 9 session_time, 10 uncommit_time.
	 */
	private JSONArray getCore(ImsItem item)throws Exception
	{
		JSONArray array = new JSONArray();
		
		JSONObject obj = getObj(Whatyurls.info.studentId, "student_id", "r");
		array.put(obj);
		obj = getObj("", "student_name", "r");
		array.put(obj);
		obj = getObj(item.location, "lesson_location", "rw");
		array.put(obj);
		obj = getObj("", "credit", "r");
		array.put(obj);
		
		TreeNodeInfo<ImsItem> info = manager.getNodeInfo(item);
		// Any node with children is written as "completed" with total "00:00:00"; the fraction and
		// summed time computed for it stay only in memory.
		if(info.isWithChildren())
		{
			obj = getObj("completed", "lesson_status", "rw");
		}
		else 
		{
			obj = getObj(item.status, "lesson_status", "rw");
		}
		array.put(obj);
		
		obj = getObj("", "entry", "r");
		array.put(obj);
		
		obj = getObj("", "score", "null");
		array.put(obj);
		
		if(info.isWithChildren())
		{
			obj = getObj("00:00:00", "total_time", "r");
		}
		else
		{
			obj = getObj(item.total, "total_time", "r");
		}
		array.put(obj);
		
		obj = getObj("", "exit", "w");
		array.put(obj);
		
		obj = getObj(item.session, "session_time", "w");
		array.put(obj);
		
		obj = getObj(item.uncommit, "uncommit_time", "rw");
		array.put(obj);
		
		obj = getObj("", "lesson_mode", "r");
		array.put(obj);
		
		return array;
	}
	
	/**
	 * comments is stored as JSON text, the same text getJson writes literally and setcomments
	 * makes from server replies.
	 */
	private JSONObject getRTData(ImsItem item)throws Exception
	{
		JSONObject obj = new JSONObject();
		
		obj.put("core", getCore(item));
		
		JSONArray array = new JSONArray();
		array.put("suspend_data");
		array.put("launch_data");
		array.put("comments");
		obj.put("cmiParL1", array);
		
		JSONArray cmiParL2 = new JSONArray();
		cmiParL2.put("core");
		cmiParL2.put("student_data");
		obj.put("cmiParL2", cmiParL2);
		obj.put("launch_data", "");
		obj.put("launchData", "");
		
		JSONObject masteryScore = getObj("0", "mastery_score", "r");
		JSONArray studentData = new JSONArray();
		studentData.put(masteryScore);
		obj.put("student_data", studentData);
		obj.put("suspend_data","");
		obj.put("suspendData","");
		
		if(item.sco) obj.put("scoType", "sco");
		else obj.put("scoType", "");
		
		JSONObject comments = new JSONObject();
		comments.put("quiz", new JSONArray());
		comments.put("lastStudyTime", "");
		obj.put("comments", comments.toString());
		
		obj.put("scoID", item.rid);
		
		obj.put("toJSONString", "null");
		obj.put("parseJSON", "null");
		
		return obj;
	}
	
	private JSONArray getItems()throws Exception
	{
		JSONArray array = new JSONArray();
		
		visit(null,array);
		
		return array;
	}
	
	/**
	 * Recursively serialises the children of parent into array, with null meaning the root. Each
	 * entry's "items" array is attached before it is filled.
	 */
	private void visit(ImsItem parent,JSONArray array)throws Exception
	{
		List<ImsItem>list = manager.getChildren(parent);
		int len = list.size();
		for (int i=0;i<len;i++) 
		{
			ImsItem item = list.get(i);
			JSONObject obj = new JSONObject();
			obj.put("rid", item.rid);
			obj.put("studentID", Whatyurls.info.studentId);
			obj.put("courseName", course.coursename);
			obj.put("parseJSON", "");
			obj.put("scoType", "null");
			obj.put("courseID", course.courseid);
			
			obj.put("sid", item.sid);
			
			obj.put("visible", "true");
			obj.put("title", item.title);
			obj.put("toJSONString", "");
			
			obj.put("href", item.href);
			
			obj.put("RTData", getRTData(item));
			
			array.put(obj);
			
			JSONArray child = new JSONArray();
			obj.put("items", child);
			
			// Leaves still get an empty items array, which getTree needs when it reads the record
			// back.
			if(!manager.getChildren(item).isEmpty())
				visit(item, child);
		}
	}

	/**
	 * Prefers the .stu file and falls back to the .me copy; if neither exists, FileInputStream
	 * throws and getRecord switches to the manifest. Bytes are decoded with the platform charset.
	 */
	private String readStu()throws Exception
	{
		File f = new File(path);
		if(!(f.exists()&&f.isFile()))
		  f = new File(path + ".me");
		FileInputStream fin = new FileInputStream(f);
		byte[] buf = new byte[(int)f.length()];
		fin.read(buf);
		fin.close();
		return new String(buf);
	}
	/**
	 * The statistics walk manager.getChildren, so they can run only after the whole tree has been
	 * added.
	 */
	public void readIms(JSONObject obj)throws Exception
	{

		manager.clear();
		
		treeBuilder = new TreeBuilder<ImsItem>(manager);

		// Only the root's items array is read, starting at depth 0; the root's own fields are
		// ignored.
		getTree(obj,0);

		CalStudyStatus(null);
		
		total = CalStudyTotalTime(null);
		time = DoubleNumberToTime(total);
		
		level.clear();
		// The list ends up holding one value, the deepest index, for example 1 when chapters
		// contain lessons.
		level.add(deep);
	}
	
	/**
	 * Recomputes from the leaves up and saves locally; nothing is sent to the server here.
	 */
	public void refresh()
	{
		CalStudyStatus(null);
		total = CalStudyTotalTime(null);
		time = DoubleNumberToTime(total);
		writeJson();
	}
	private String time = "";
	
	public String getTime()
	{
		return time;
	}

	/**
	 * The int parameter hides the level list field, so this never touches the list. Every entry
	 * needs sid, title, RTData with scoType, a core array of at least 11 elements and an items
	 * array, or a JSONException is thrown. Example: A with items [B] adds A at 0, raises level to
	 * 1 and deep to 1, adds B at 1, then returns level to 0.
	 */
	private void getTree(JSONObject obj,int level)throws Exception
	{
		
		JSONArray array = obj.getJSONArray("items");
		
		for(int i=0;i<array.length();i++)
		{
			JSONObject entry = array.getJSONObject(i);

			ImsItem item = new ImsItem();
			
			// A chapter has no resource: its rid and href are null, which writeJson leaves out.
			item.rid = entry.optString("rid", null);
			item.sid = entry.getString("sid");
			
			item.title = entry.getString("title");
			item.href = entry.optString("href", null);
			item.visible = true;
			
			JSONObject rtData = entry.getJSONObject("RTData");
			String str = rtData.getString("scoType");
			if("sco".equals(str)) item.sco = true;
			else item.sco = false;
			
			JSONArray core = rtData.getJSONArray("core");
			// Indexes match the element order written by getCore and getJson.
			item.location = core.getJSONObject(2).getString("value");
			item.session = core.getJSONObject(9).getString("value");
			item.uncommit = core.getJSONObject(10).getString("value");
			item.total = core.getJSONObject(7).getString("value");
			item.status = core.getJSONObject(4).getString("value");
			
			treeBuilder.sequentiallyAddNextNode(item, level);
			
			if(entry.getJSONArray("items").length()>0)
			{
				// Raised before the recursive call and lowered after it, so the next sibling is
				// added at its own depth.
				level++;
				if(level>deep) deep = level;
				getTree(entry,level);
				level--;
			}
		}
	
	}
	/**
	 * Example: 3725 s gives hour 1, minute 3725 % 3600 / 60 = 2, second 5, so "01:02:05". Values
	 * above 356400 (99 × 3600) or at most 0 give "00:00:00", and fractions are dropped by the int
	 * casts.
	 */
	private String DoubleNumberToTime(double secondNumber) {
		String empty = "00:00:00";
		int hour=0,minute=0,second=0;
		if(secondNumber>356400) return empty;
		if(secondNumber<=0) return empty;
		if (secondNumber >= 3600) {
			hour = (int) secondNumber / 3600;
		}
		if (secondNumber >= 60) {
			minute = (int) secondNumber % 3600 /60;
		}
		if(secondNumber >= 1)
			second = (int) secondNumber % 60;
		
		String hourstr = getTimeString(hour);
		String minutestr = getTimeString(minute);
		String secondstr = getTimeString(second);
		return hourstr + ":" + minutestr + ":" + secondstr;
	}
	
	/**
	 * Serialises the whole tree from the root, posts it with command "updatescorm", and on success
	 * replaces the local record with the first row of the reply.
	 */
	public void sync(String url)throws Exception
	{
		String str = getJson(null);
		str = str.replace("\n", "");
		// Each run of ""null"" in the text becomes "null" before encoding.
		byte[]tmp = str.replace("\"\"null\"\"", "\"null\"").getBytes();
		tmp = UrlEncode.urlEncode(tmp, tmp.length, 0);
		str = null;
		System.gc();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("command","updatescorm"));
		params.add(new BasicNameValuePair("website",Whatyurls.info.getJGID(0)));
		params.add(new BasicNameValuePair("studentid",Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("courseid",course.courseid));
		// The encoded record is sent as a one-element list by wrapping it in brackets.
		params.add(new BasicNameValuePair("message","[" + new String(tmp) + "]"));
		tmp = null;
		System.gc();
        String strResult =  SendData.sendData(url, params, context, true);
        strResult = strResult.replace("\n", "");
        // The reply must be a JSON object; a parse error reaches the caller.
        final JSONObject returnJsonObject = new JSONObject(strResult);
        // A missing failure key is ignored. failure "true" throws errorInfo as a RuntimeException,
        // but if errorInfo is missing its JSONException is swallowed and the success check
        // decides.
        try{
        	String failure=returnJsonObject.getString("failure");
        		if (failure.equals("true")){
        			String ErrorInfo = returnJsonObject.getString("errorInfo");
        			throw new RuntimeException(ErrorInfo);
        			}
        }catch(JSONException  e){}
        
        
        // A missing success key throws to the caller; any value other than "true" leaves both
        // local files untouched.
        String success = returnJsonObject.getString("success");
        if(success.equals("true"))
        { 
        	
		JSONObject JsonResult = returnJsonObject.getJSONArray("rows").getJSONObject(0);

		// Turns comments objects into text so the stored record has the same shape writeJson
		// produces.
		setcomments(JsonResult);
     byte[]buffer = JsonResult.toString().getBytes();
		
		int i = 0;
		// Writes in 1024-byte blocks: for 2500 bytes, len is 2, blocks go at 0 and 1024, then the
		// last 452 bytes at 2048.
		int len = buffer.length/1024;
		
		FileOutputStream fout = new FileOutputStream(path); 
		
		for(i=0;i<len;i++)
			fout.write(buffer, i*1024, 1024);
		len = buffer.length-i*1024;
		if(len>0) fout.write(buffer, i*1024, len);
		fout.flush();
		fout.close();
		
		buffer = null;
		System.gc();
		// Deleting the .me copy makes readStu read the new server record next time.
		File file = new File(path + ".me");
		if(file.exists()&&file.isFile()) file.delete();
		Log.e("tagg", "finish record file "+path);
        }
	}
	private double total;
	
	/**
	 * Leaves add their parsed total; each node's total is rewritten as its formatted sum, so a
	 * leaf's "00:01:30.25" becomes "00:01:30". A parse error is caught in that node's own call: it
	 * adds 0 and keeps its text. The root call returns the course sum in seconds.
	 */
	private double CalStudyTotalTime(ImsItem item)
	{
		try{
			double sum = 0;
			if(item!=null)
			{
				TreeNodeInfo<ImsItem> info = manager.getNodeInfo(item);
				if(info.isWithChildren()==false)
				{
					sum = TimeToDoubleNumber(item.total);
				}
			}
			List<ImsItem> list = manager.getChildren(item);
			for (int i = 0; i < list.size(); i++) {
				ImsItem tmp = list.get(i);
				sum+=CalStudyTotalTime(tmp);
			}
			if(item!=null)
			  item.total = DoubleNumberToTime(sum);
			return sum;
		}catch(Exception e)
		{
			Log.e("tag", "CalStudyTotalTimeDouble:" + e.toString());
			return 0;
		}
	}
	
    /**
     * Example: "00:01:30.25" takes fraction "25" as 25 / 100 = 0.25, then parses "00:01:30" as 90,
     * giving 90.25. null gives 0; an empty or non HH:mm:ss string throws ParseException.
     */
    public static double TimeToDoubleNumber(String timeString) throws Exception {
        if (timeString == null) {
            return 0;
        }
    double sum = 0;
     if(timeString.contains(".")&&timeString.indexOf(".", 0)<timeString.length())
     {
        String millionSecond = timeString.substring( timeString.indexOf(".", 0)+1);
        int y = Integer.parseInt(millionSecond);
        int x = 1;
        for(int i=0;i<millionSecond.length();i++)
        {
             x*=10;
        }
        // Computed in float, so fractions such as 0.1 carry a small rounding error.
        sum += (1.0f * y / x);
         timeString = timeString.substring(0, timeString.indexOf(".", 0));
    }
       SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");   
    Date mydate = df.parse(timeString);
      
     sum += mydate.getSeconds();
      
     sum += mydate.getMinutes() * 60;
     
     sum += mydate.getHours() * 60 * 60;
     
      return sum;
}
	
/**
 * 1 to 9 get a leading zero, 10 to 99 print as they are, and everything else, including 0, gives
 * "00".
 */
private static String getTimeString(int x)
{
	if (x <= 99 && x > 0) {
		if (x > 9) {
			return x + "";
		} else {
			return "0" + x;
		}
	}
	return "00";
}
	
private float percent;

/**
 * Called only with null here, so it returns the root fraction: 3 completed of 8 SCO leaves sets
 * percent to 0.375 and returns "0.375". For a non-null leaf it returns its status, or "not
 * attempted" when that is empty or "null".
 */
private String CalStudyStatus(ImsItem item)
	{
		String totalStatus = "not attempted";
		
		if(item!=null)
		{
			if (!item.status.isEmpty()
					&& !item.status.equals("null")) {
				totalStatus = item.status;
			}	
			TreeNodeInfo<ImsItem> info = manager.getNodeInfo(item);
			if(info.isWithChildren()==false)
			{
				return totalStatus;
			} 
		}
		// Must run before CalStudyLectures, which divides by the totalNumOfScoPoint values this
		// stores.
		int totalNum = CalTotalLectures(item);
		int studyNum = CalStudyLectures(item);
		if (studyNum < 0)
		{
			studyNum = 0;
		}
		if (totalNum < 1)
		{
			// An empty course counts as 1, so its percent is 0 rather than a division by zero.
			totalNum = 1;
		}
		
		percent = studyNum * 1.0f / totalNum;
		
		totalStatus = studyNum * 1.0f /totalNum+"";
		return totalStatus;
	}
	
	public float getPercent()
	{
		return percent;
	}
	
	/**
	 * Counts SCO leaves; non-SCO leaves add 0. A stored count is reused only when above 1, so
	 * counts of 0 or 1 are recounted on each call.
	 */
	private int CalTotalLectures(ImsItem item) 
	{
		int ans = 0;
		
		if(item!=null&&item.totalNumOfScoPoint>1)
		{
			ans = item.totalNumOfScoPoint;
			return ans;
		}
		if(item!=null)
	  	{
	  		TreeNodeInfo<ImsItem> info = manager.getNodeInfo(item);
	  		if (item.sco && (info.isWithChildren()==false)) 
				ans++;
	  	}
		
		List<ImsItem> list = manager.getChildren(item);
		for (int i = 0; i < list.size(); i++) {
			ImsItem tmp = list.get(i);
		    ans +=CalTotalLectures(tmp);
		}
		if(item!=null)
		  item.totalNumOfScoPoint = ans;
		return ans;
		}
	
	/**
	 * Counts SCO leaves whose status is exactly "completed" and sets each parent's status to the
	 * fraction, for example 2 of 4 gives "0.5"; a parent with no SCO leaves gets "NaN" from the
	 * double division.
	 */
	private int CalStudyLectures(ImsItem item) 
	{
		int ans = 0;
		if(item!=null)
		{
		 TreeNodeInfo<ImsItem> info = manager.getNodeInfo(item);
		 if(item.sco&&(info.isWithChildren()==false))
			{
				if ("completed".equals(item.status))
					ans++;
			}
		}
		List<ImsItem> list = manager.getChildren(item);
		for (int i = 0; i < list.size(); i++) {
			ImsItem tmp = list.get(i);
			ans+= CalStudyLectures(tmp);
		}
		if(item!=null)
		{
		    TreeNodeInfo<ImsItem> info = manager.getNodeInfo(item);
			if(info.isWithChildren()==true)
			{
				item.status = ans/(item.totalNumOfScoPoint*1.0)+"";
			}
		}
		return ans;
	}
	/**
	 * Walks the returned tree. A node whose RTData is the text "null" is skipped but its children
	 * are still visited; any JSONException silently ends this node and its subtree.
	 */
	private void setcomments(JSONObject jsObj)
	{
		try{
			
			String tmp = jsObj.getString("RTData");
			if(tmp!=null&&!"null".equals(tmp)&&jsObj.getJSONObject("RTData").getJSONObject("comments")!=null)
			  jsObj.getJSONObject("RTData").put("comments", jsObj.getJSONObject("RTData").getJSONObject("comments").toString());
			JSONArray array = jsObj.getJSONArray("items");
			for(int i=0;i<array.length();i++)
			{
				setcomments(array.getJSONObject(i));
			}
		}catch(JSONException e)
		{
			
		}
	}
	// A quote or backslash in a value is escaped for the hand-built JSON; null stays null.
	private String escape(String value)
	{
		return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	/**
	 * Example for ("x", "exit", "w"):
	 * {"value":"x","id":"exit","type":"","toJSONString":null,"parseJSON":null,"io":"w"}; a null
	 * value is written as the quoted text "null".
	 */
	private String getElJson(String value,String id,String io)
	{
		StringBuffer jsonstr = new StringBuffer();
		
		jsonstr.append("{");
		jsonstr.append("\"value\":");
		if(id.equals("score"))
		{
			jsonstr.append("[");
			jsonstr.append(this.getElJson("0.0", "raw", "rw"));
			jsonstr.append(",");
			jsonstr.append(this.getElJson("", "min", "rw"));
			jsonstr.append(",");
			jsonstr.append(this.getElJson("", "max", "rw"));
			jsonstr.append("],");
		}else
		    jsonstr.append("\"" + escape(value) + "\",");
		// id and io come only from literals in this class and are written unescaped.
		jsonstr.append("\"id\":\"" + id + "\",");
		jsonstr.append("\"type\":\"\",");
		jsonstr.append("\"toJSONString\":null,");
		jsonstr.append("\"parseJSON\":null,");
		jsonstr.append("\"io\":\"" + io + "\"");
		jsonstr.append("}");
		
		return jsonstr.toString();
		
	}
	/**
	 * Serialises the tree by string concatenation for sync. The root (null item) gets an empty
	 * rid, sid "T0C0" and RTData null. Only quotes and backslashes in values are escaped.
	 */
	private String getJson(ImsItem item)
	{
		StringBuffer jsonstr = new StringBuffer();
		
		jsonstr.append("{");
		if(item==null)
		  jsonstr.append("\"rid\":\"\",");
		else
			jsonstr.append("\"rid\":\"" + item.rid + "\",");
		jsonstr.append("\"studentID\":\"" + Whatyurls.info.studentId + "\",");
		jsonstr.append("\"courseName\":\"" + escape(course.coursename) + "\",");
		jsonstr.append("\"parseJSON\":\"\",");
		// A JSON null here, where writeJson writes the string "null".
		jsonstr.append("\"scoType\":null,");
		
		jsonstr.append("\"items\":[");
		
		StringBuffer tempstring = new StringBuffer();
		
		List<ImsItem> list = manager.getChildren(item);
		for (int i = 0; i < list.size(); i++) {
			ImsItem tmp = list.get(i);
			tempstring.append(this.getJson(tmp));
			// Commas go only between children, so a childless node gets "items":[].
			if(i!=list.size()-1)
				tempstring.append(",");
		}
		jsonstr.append(tempstring);
		jsonstr.append("],");
		
		jsonstr.append("\"courseID\":\"" + course.courseid + "\",");
		
		if(item == null)
		  jsonstr.append("\"sid\":\"T0C0\",");
		else jsonstr.append("\"sid\":\"" + item.sid + "\",");
		jsonstr.append("\"RTData\":");
		if(item == null)
		{
		   jsonstr.append("null,");
		}
		else
		{
			jsonstr.append("{");
			jsonstr.append("\"core\":[");
			
			//studentid
			jsonstr.append(getElJson(Whatyurls.info.studentId, "student_id", "r"));
			jsonstr.append(",");
			
			//studentname
			jsonstr.append(getElJson("", "student_name", "r"));
			jsonstr.append(",");
			
			//cmilocation
			jsonstr.append(getElJson(item.location, "lesson_location", "rw"));
			jsonstr.append(",");
			
			jsonstr.append(getElJson("", "credit", "r"));
			jsonstr.append(",");
			
			//status
			TreeNodeInfo<ImsItem> info = manager.getNodeInfo(item);
			// Same rule as getCore: nodes with children report "completed" and "00:00:00".
			if(info.isWithChildren())
			{
				jsonstr.append(getElJson("completed", "lesson_status", "rw"));
			} else {
				jsonstr.append(getElJson(item.status, "lesson_status", "rw"));
			}
			jsonstr.append(",");
			
			jsonstr.append(getElJson("", "entry", "r"));
			jsonstr.append(",");
			
			//score
			jsonstr.append(getElJson("", "score", "null"));
			jsonstr.append(",");
			
			//totaltime
			if(info.isWithChildren())
			{
				jsonstr.append(getElJson("00:00:00", "total_time", "r"));
			} else {
				jsonstr.append(getElJson(item.total, "total_time", "r"));
			}
			jsonstr.append(",");
			
			jsonstr.append(getElJson("", "exit", "w"));
			jsonstr.append(",");
			
			//sessiontime
			jsonstr.append(getElJson(item.session, "session_time", "w"));
			jsonstr.append(",");
			
			//uncommit
			jsonstr.append(getElJson(item.uncommit, "uncommit_time", "rw"));
			jsonstr.append(",");
			
			jsonstr.append(getElJson("", "lesson_mode", "r"));
			
			jsonstr.append("],");
			
			// The escaped text is the same comments JSON that getRTData stores as a string.
			jsonstr.append("\"comments\":\"{\\\"quiz\\\":[],\\\"lastStudyTime\\\":\\\"\\\"}\",");
			
			jsonstr.append("\"launchData\":\"\",");
			
			jsonstr.append("\"suspendData\":\"\",");
			
			jsonstr.append("\"scoID\":\"" + item.rid + "\",");
			
			if(item.sco)
				jsonstr.append("\"scoType\":\"sco\",");
			else jsonstr.append("\"scoType\":\"\",");
			jsonstr.append("\"toJSONString\":null,");
			
			jsonstr.append("\"parseJSON\":null,");
			
			jsonstr.append("\"cmiParL1\":[\"suspend_data\",\"launch_data\",\"comments\"],");
			
			jsonstr.append("\"cmiParL2\":[\"core\",\"student_data\"],");
			
			jsonstr.append("\"launch_data\":\"\",");
			
			jsonstr.append("\"student_data\":[");
			
			jsonstr.append(getElJson("0", "mastery_score", "r"));
			jsonstr.append("],");
			
			jsonstr.append("\"suspend_data\":\"\"");
			jsonstr.append("},");
		}
		
		jsonstr.append("\"visible\":\"true\",");
		
		if(item==null)
		{
			jsonstr.append("\"title\":\"" + escape(course.coursename) + "\",");
		} else {
			jsonstr.append("\"title\":\"" + escape(item.title) + "\",");
		}
		
		jsonstr.append("\"toJSONString\":\"\",");
		if(item==null)
		{
			jsonstr.append("\"href\":\"#\"");
		} else {
			// A null href passes through escape unchanged and is written as the quoted text
			// "null".
			jsonstr.append("\"href\":\"" + escape(item.href) + "\"");
		}
		
		jsonstr.append("}");
		
		return jsonstr.toString();
		
	}
}
