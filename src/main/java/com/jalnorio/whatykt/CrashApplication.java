/*
 * Sets up process-wide state when the app starts: the crash handler, the external data path, push
 * and two network flags. Startup then hands work to background threads and a timer handler. If a
 * network is up, a thread applies the push setting, reads the server time and mails stored crash
 * logs. After 5 s the handler deletes course files and torrents not listed in the course
 * databases. After 10 s, and every 5 minutes after that, it uploads study-time files when a
 * network is connected. The class also holds the current course, the reader, the adapter and the
 * main screen's handler.
 */
package com.jalnorio.whatykt;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.jalnorio.WebServerManager;
import com.jalnorio.sendmail.MailSender;
import com.jalnorio.whatykt.items.Urls;
import com.jalnorio.whatykt.util.DeviceUuidFactory;
import com.jalnorio.whatykt.util.NginxUtil;
import com.jalnorio.whatykt.util.SendData;

import fz.autrack.com.adapter.ImsAdapter;
import fz.autrack.com.db.ChildTordbUtil;
import fz.autrack.com.db.CoursedbUtil;
import fz.autrack.com.item.Course;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.ImsReader;
import fz.autrack.com.util.SendStudyTime;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;

public class CrashApplication extends Application {
	private CrashHandler crashHandler;	
	private Handler handler;
	private ImsReader ims;
	private ImsAdapter imsAdapter;
	private ArrayList<LinkedHashMap<String, Object>> list;
	private Course course;
	/**
	 * Static so that noticeWifi() can reach it without an instance.
	 */
	private static Handler mainHandler=null;
	private SendStudyTime sendTime;
	public static String path;
	private NginxUtil nginx;
	public static boolean wifi = false;
	public static boolean allow3G = false;
	private String usr,org;
	
	/**
	 * Returns true as soon as any network reports CONNECTED, whatever its type.
	 */
	private boolean checkNetwork(){
		boolean netstate = false;   
	    ConnectivityManager conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);  
	    NetworkInfo[] netinfo_arry = conMan.getAllNetworkInfo(); 
	    for(int i= 0;i < netinfo_arry.length;i++){
	    	if(netinfo_arry[i].getState() == NetworkInfo.State.CONNECTED){
	 			netstate = true;
	 			break;
	 		}
	    }
		return netstate;   
	}
	
	/**
	 * Sends message 0x28 only when mobile data is not allowed and a main handler has been
	 * registered.
	 */
	public static void noticeWifi(){
		if(!allow3G&&mainHandler!=null)
			mainHandler.sendEmptyMessage(0x28);
	}
	
	/**
	 * Until initTimer() has built sendTime, the value waits in usr and is passed on there; after
	 * that it goes straight to sendTime.
	 */
	public void setUsr(String usr){
		if(sendTime!=null)
			sendTime.setUsr(usr);
		else{
			this.usr=usr;
		}
	}
	
	public void setSite(String org){
		if(sendTime!=null)
			sendTime.setSite(org);
		else{
			this.org=org;
		}
	}
	
	public void setMainHandler(Handler mianHandler) {
		this.mainHandler = mianHandler;
	}

	public void setIms(ImsReader ims) {
		this.ims = ims;
	}

	public ImsReader getIms() {
		return ims;
	}

	public void setImsAdapter(ImsAdapter imsAdapter) {
		this.imsAdapter = imsAdapter;
	}
	
	public ImsAdapter getImsAdapter() {
		return imsAdapter;
	}

	public void setList(ArrayList<LinkedHashMap<String, Object>> list) {
		this.list = list;
	}

	public ArrayList<LinkedHashMap<String, Object>> getList() {
		return list;
	}
	
	public Course getCourse() {
		return course;
	}

	/**
	 * Replacing the current course with null, or with one that has a different onlineid, clears
	 * getRecord on the old course; the same onlineid keeps it set.
	 */
	public void setCourse(Course course) {
		if(this.course!=null){
			if(course==null || !course.onlineid.equals(this.course.onlineid))
				this.course.getRecord=false;
		}
		this.course = course;
		if(course!=null && crashHandler!=null){
			crashHandler.setCouseName(course.coursename);
		}
	}

	public Handler getMainHandler() {
		return mainHandler;
	}
	
	public void recordFile(int week){
		if(sendTime!=null)
			sendTime.recordFile(week);
	}
	
	/**
	 * Each file in path/crash/ is read whole, sent as a MailSender body and then deleted. A file
	 * that fails at any step is kept for the next run.
	 */
	private void sendMail(){
		String log=path+"crash/";
		File f = new File(log);
		if (f.exists() && f.isDirectory()) {
			File files[] = f.listFiles();
			for (File file : files) {
				try{
					long size = file.length();// 取得文件大小
					byte[] buf = new byte[(int) size];
					FileInputStream fis = new FileInputStream(file);
					fis.read(buf);
					fis.close();
					new MailSender(new String(buf));
					file.delete();
				}catch(Exception e){
				}
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		handler = new MyHandler(this);
		crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+getPackageName()+"/";
		Whatyurls.setPath();
		File f = new File(path);
		if (!f.exists() || !(f.isDirectory()))
			f.mkdirs();
		
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		// Both flags are sampled only once, at startup.
		wifi = checkNetwork();
		allow3G=check3G();
		
		// Message 0 runs deleteBlackCourses() after 5 seconds.
		handler.sendEmptyMessageDelayed(0,5000);
		
		if(wifi)
			startNetThread();
		
		initTimer();
	}
	
	/**
	 * Deletes children before their directory; for a plain file only the final delete runs.
	 */
	private void deleteFile(File file){
		if (file.isDirectory()) {
			File files[] = file.listFiles();
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFile(f);
				} 
				f.delete();
			}
		}
		file.delete();
	}
	
	private void deleteBlackCourses(){
		new Thread(){
			public void run() {
				deleteBlackCourse();
			};
		}.start();
	}
	
	/**
	 * Builds a keep-set from the course database plus "Save" and "default". Non-.wat entries in
	 * watFilePath whose name without its extension is missing from the set are deleted, and the
	 * native side removes their torrent. The set is then extended with names from the child
	 * torrent database, and unlisted torrent files are deleted together with their .resume files.
	 */
	private void deleteBlackCourse(){
		try {
			HashSet<String> set = new HashSet<String>();
			ArrayList<TorItem> list = new ArrayList<TorItem>();
			CoursedbUtil db = CoursedbUtil.getIntence(this);
			db.open();
			db.fetchAllFile(set);
			db.close();
			set.add("Save");
			set.add("default");
			File file = new File(Whatyurls.SPATH
					+ ".config/transmission-daemon/torrents");
			if (file.exists() && file.isDirectory()) {
				File[] files= file.listFiles();
				for (File f : files) {
					String tmp = f.getName();
					// For "abc.wat.torrent" the kept name is "abc".
					int p = tmp.indexOf(".wat");
					if (p != -1) {
						tmp = tmp.substring(0, p);
						TorItem item = new TorItem(tmp, f.getAbsolutePath());
						list.add(item);
					}
				}
			}

			File file1 = new File(Whatyurls.watFilePath);
			File[] files1 = file1.listFiles();
			for (File f : files1) {
				if (!f.getName().endsWith(".wat")) {
					String s = f.getName();
					if (s.contains(".")) {
						s = s.substring(0, s.lastIndexOf("."));
					}
					if (!set.contains(s)) {
						deleteFile(f);
						WebServerManager.removetor(s + ".wat");
						Log.i("tag", "delete black course " + f.getName());
					}
				}
			}
			
			int len = list.size();

			ChildTordbUtil cdb = ChildTordbUtil.getIntence(getApplicationContext());
			cdb.open();
			cdb.fetchAllChild(set);
			cdb.close();

			for (int i = 0; i < len; i++) {
				TorItem item = list.get(i);
				if (!set.contains(item.name)) {
					File ff = new File(item.path);
					ff.delete();
					String tmp = ff.getName();
					// For "abc.wat.torrent" this gives "abc.wat.resume"; a name without ".torrent"
					// throws, and the catch below ends the whole pass.
					tmp = tmp.substring(0, tmp.indexOf(".torrent"))
							+ ".resume";
					File ff1 = new File(Whatyurls.SPATH
							+ ".config/transmission-daemon/resume/" + tmp);
					if (ff1.exists())
						ff1.delete();
					Log.i("tag", "delete black course torrent " + item.name);
				}
			}
			set.clear();
			list.clear();
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}
	
	/**
	 * The saved "3G" setting wins when it is on. Otherwise the method returns false only when
	 * mobile is the single connected network, and any error reading the mobile state counts as
	 * allowed. Example: with mobile and Wi-Fi both connected, connected is 2, so it returns true.
	 */
	private boolean check3G(){
		final String STORE_NAME = "Settings";
		SharedPreferences shared=getSharedPreferences(STORE_NAME, MODE_PRIVATE);
		boolean value = shared.getBoolean("3G", false);
		if(value)
			return true;
		else{
			ConnectivityManager conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);  
			NetworkInfo[] netinfo_arry = conMan.getAllNetworkInfo();
			int connected=0;
			for(int i=0;i<netinfo_arry.length;i++){
				if(netinfo_arry[i].getState() == NetworkInfo.State.CONNECTED){
					connected++;
				}
			}
			boolean mobile=false;
			try{
			mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).
					getState() == NetworkInfo.State.CONNECTED;
			}catch(Exception e){
				return true;
			}
			if(mobile && connected==1)
				return false;
		}
		return true;
	}
	
	/**
	 * One NginxUtil is created and reused; each call starts a new thread that runs
	 * checkNginx(false).
	 */
	public void startNginx() { 
		if(nginx==null)
			nginx = new NginxUtil(this, handler);
		new Thread() {
			public void run() {
				nginx.checkNginx(false);
			};
		}.start();
	}
	
	private void initPush(){
		final String STORE_NAME = "Settings";
		SharedPreferences shared=getSharedPreferences(STORE_NAME, MODE_PRIVATE);
		boolean value = shared.getBoolean("notify", true);
		if(!value){
			JPushInterface.stopPush(getApplicationContext());
		}
		
	}
	
	/**
	 * Expects a reply like "Y-M-D h:m:s", split first on the space and then on "-" and ":". Each
	 * part is kept only when it has three fields; any failure sets both date and time to null.
	 */
	private void getD_T(){
		try{
		String url = Urls.yu + "/fzxxzx/getServerTime.jsp";
		String back_str = SendData.sendData(url,null,getApplicationContext(),false);
		String tmp[]=back_str.split(" ");
		Whatyurls.date=tmp[0].split("-");
		// parse only to validate the value; a bad number falls into the catch
		if(Whatyurls.date.length==3)
			Integer.parseInt(Whatyurls.date[0]);
		else
			Whatyurls.date=null;
		Whatyurls.time=tmp[1].split(":");
		if(Whatyurls.time.length==3)
			Integer.parseInt(Whatyurls.time[0]);
		else
			Whatyurls.time=null;
		}catch(Exception e){
			Whatyurls.date=null;
			Whatyurls.time=null;
		}
	}
	
	/**
	 * Runs in a fixed order on one thread: the push setting, then the server time, then the crash
	 * mails.
	 */
	private void startNetThread(){
		new Thread(){
			public void run() {
				initPush();
				getD_T();
				sendMail();
			};
		}.start();
	}
	
	/**
	 * Returns an empty string instead of null when no MAC is reported.
	 */
	private String getLocalMacAddress() {  
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);  
		WifiInfo info = wifi.getConnectionInfo(); 
		String tmp = info.getMacAddress();
		if(tmp==null)
			tmp="";
		return tmp;
	}
	
	/**
	 * The device label is the first Build field whose name contains "device", falling back to
	 * "android". If anything here fails, sendTime stays null: the upload timer never starts, and
	 * setUsr and setSite keep storing values locally.
	 */
	private void initTimer(){
		try {
			String f = path + "fzxx/";
			String device = "android";
			Field[] fields = android.os.Build.class.getDeclaredFields();
			for (Field field : fields) {
				try {
					field.setAccessible(true);
					if (field.getName().toLowerCase(Locale.US)
							.contains("device")) {
						String tmp = field.get(null).toString();
						if (tmp != null && tmp.length() > 0)
							device = tmp;
						break;
					}

				} catch (Exception e) {
					Log.e("tag", e.toString());
				}
			}
			DeviceUuidFactory uuid = new DeviceUuidFactory(this);
			String appVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			String site = "android_phone";
			sendTime = new SendStudyTime(f, device,
					getLocalMacAddress(), uuid
							.getDeviceUuid().toString(), "android_"
							+ android.os.Build.VERSION.SDK_INT, appVersion,
					"UbiquitousLearningCenter", site, 0,
					"http://www.studytime.example/myPlugins/onlineStudyTime_terminal.action", this.getApplicationContext());
			if(usr!=null)
				sendTime.setUsr(usr);
			if(org!=null)
				sendTime.setSite(org);
			// Starts the repeating upload cycle that MyHandler runs for message 1.
			handler.sendEmptyMessageDelayed(1, 10000);
		} catch (Exception e) {
			Log.e("tag", "start app error, " + e.toString());
		}
	}
	
	/**
	 * Holds the application only through a WeakReference and drops messages once it is gone.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<CrashApplication> mApplication;

		MyHandler(CrashApplication application) {
			mApplication = new WeakReference<CrashApplication>(application);
		}

		@Override
		public void handleMessage(Message msg) {
			final CrashApplication application = mApplication.get();
			if (application == null)
				return;
			super.handleMessage(msg);
			try {
				if (msg.what == 0)
					application.deleteBlackCourses();
				else if (msg.what == 1) {
					if(application.checkNetwork())
						application.sendTime.sendFiles();
					// Re-posts itself every 5 minutes, whether or not a network was up.
					application.handler.sendEmptyMessageDelayed(1, 5*60*1000);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Pairs a torrent's base name with its file path for the cleanup pass.
	 */
	class TorItem {
		String name;
		String path;

		public TorItem(String name, String path) {
			this.name = name;
			this.path = path;
		}
	}
}
