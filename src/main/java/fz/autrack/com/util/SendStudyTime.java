/*
 * Keeps study time for each user and site in a JSON text file under a directory, and later uploads
 * every file there, deleting each one the server acknowledges. The constructor stores device and
 * app details and creates the directory. setUsr and setSite must be called before recordFile,
 * because the file name is built from them. recordFile either adds time to an existing record or
 * starts a new one, and sendFiles posts the waiting records, so time stays on disk until an upload
 * succeeds.
 */
package fz.autrack.com.util;

import android.content.Context;
import android.util.Log;

import com.jalnorio.whatykt.util.SendData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SendStudyTime {
	private String path;
	private String usrname;
	private String sitecode;
	private int anonymous;
	private String device;
	private String mac;
	private String uuid;
	private String os;
	private String version;
	private String des;
	private String appname;
	private String url;
	private Context context;
	public SendStudyTime(String path,String device,String mac,String uuid,String os,String version,String appname,String des,int anonymous,String url,Context context){
		this.path = path;
		this.device = device;
		this.mac = mac;
		this.uuid = uuid;
		this.os = os;
		this.version = version;
		this.appname = appname;
		this.des = des;
		this.anonymous = anonymous;
		this.url = url;
		this.context = context;
		
		File file = new File(this.path);
		if(!file.exists() || !file.isDirectory())	file.mkdirs();
	}
	public void setUsr(String usr){
		usrname = usr;
	}
	public void setSite(String site){
		sitecode = site;
	}
	public void recordFile(int time){
		try{
			// The name is plain concatenation, so path needs a trailing separator: path /data/st/,
			// user u1 and site s2 give /data/st/u1_s2.txt.
			File file = new File(path+usrname+"_"+sitecode+".txt");
			JSONObject info;
			if(file.exists()){
				String content = readFile(file);
				info = new JSONObject(content);
				JSONObject RecordInfo = info.getJSONObject("RecordInfo");
				JSONObject TimeInfo = RecordInfo.getJSONObject("TimeCountInfo");
				// Durations are stored as strings, so a stored "120" plus time 30 becomes "150".
				// The begin timestamp and the other fields stay as first written.
				int duration = Integer.parseInt(TimeInfo.getString("timecountDuration"));
				duration = duration + time;
				TimeInfo.put("timecountDuration",duration+"");
			}else{
				info = new JSONObject();
				JSONObject RecordInfo = new JSONObject();
				JSONObject logInfo = new JSONObject();
				logInfo.put("userName", usrname);
				logInfo.put("siteCode", sitecode);
				logInfo.put("userAnonymous", anonymous+"");
				logInfo.put("deviceName", device);
				logInfo.put("deviceID",uuid);
				logInfo.put("deviceMac", mac);
				logInfo.put("deviceOS", os);
				logInfo.put("appName", appname);
				logInfo.put("appVersion", version);
				logInfo.put("appDescription", des);
				RecordInfo.put("LoggedInfo", logInfo);
				JSONObject TimeInfo = new JSONObject();
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
				String date = sDateFormat.format(new Date());
				TimeInfo.put("timecountBegin", date);
				TimeInfo.put("timecountDuration", time+"");
				TimeInfo.put("timecountDescription", "");
				TimeInfo.put("SendAlready", "0");
				RecordInfo.put("TimeCountInfo",TimeInfo);
				info.put("RecordInfo", RecordInfo);
			}
			// The whole record is rewritten on each call. Any error, such as an unreadable or
			// malformed file, is only logged, and the time passed in is lost.
			writeFile(info.toString(),file);
		}catch(Exception e){
			Log.e("tag","record time file error\n"+e.toString());
		}
	}
	private void writeFile(String content,File file) throws Exception{
		FileOutputStream fout = new FileOutputStream(file);
		fout.write(content.getBytes());
		fout.flush();
		fout.close();
	}
	public void sendFiles(){
		try{
			File file = new File(path);
			if(!file.exists()||!file.isDirectory()||file.listFiles()==null)
				return;
			for(File one:file.listFiles()){
				if(one.isDirectory())	continue;
				// Each file is sent on its own, and sendFile logs its own failures, so one bad
				// file does not stop the rest.
				sendFile(one);
			}
		}catch(Exception e){
			Log.e("tag", e.toString());
		}
	}
	private  String readFile(File file) throws Exception{
		FileInputStream fin=new FileInputStream(file);    
		byte[] buffer=new byte[512];
		StringBuffer sb=new StringBuffer();
		while(true){
			int n=fin.read(buffer);
			if(n==-1)	break;
			sb.append(new String(buffer,0,n));
		}
		fin.close();
		return sb.toString();
	}
	private void sendFile(File file){
		try{
			String info = readFile(file);
			if(sendRecord(info)){
				// Only an acknowledged record is deleted; otherwise the file stays and is sent
				// again on the next sendFiles call.
				file.delete();
			}
		}catch(Exception e){
			Log.e("tag", "send record fail\n"+e.toString());
		}
	}
	private boolean sendRecord(String info) throws Exception{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("info", info));
		String res = SendData.sendData(url, params, context, true);
		JSONObject jobj = new JSONObject(res);
		// The whole file text goes in the info parameter. A response that is not a JSON object, or
		// that has no success key, throws, and the file is kept.
		return jobj.getString("success").equals("true");
	}
}
