/*
 * Runs the startup sequence for a logged-in user, reading everything from the static
 * Whatyurls.info. init ends the process when the username or the first organization ID is empty.
 * Otherwise it creates the shared Controller, writes config.js and the per-user save files under
 * Whatyurls.SPATH, and starts push setup on a background thread. It then starts an optional
 * head-photo download, sets the web server's autostart and speed limits, and schedules a
 * controller refresh every 30 minutes. Whatyurls.info must already hold organization 0, because
 * nearly every step reads getJGID(0).
 */
package fz.autrack.com.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.jalnorio.WebServerManager;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;

import fz.autrack.com.item.Controller;
import fz.autrack.com.item.Whatyurls;

import java.io.File;
import java.io.FileWriter;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/*
 * InitMain 用来进行基本信息的加载
 * */

public class InitMain {

	private Context context;

	private Handler handler;

	public InitMain(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/*
	 * 初始化push插件
	 */
	private void initPush() {
		// The only push tag is the organization ID.
		Set<String> set = new LinkedHashSet<String>();
		set.add(Whatyurls.info.getJGID(0));
		// The alias is the organization ID plus the username, with '@', '.' and '-' turned into
		// '_'. For ID abc and user a.b@c-d it becomes abca_b_c_d. JPush.regist builds the same
		// string, so change both together.
		String alias = (Whatyurls.info.getJGID(0) + Whatyurls.info.username)
				.replace("@", "_").replace(".", "_").replace("-", "_");
		try {
			JPushInterface.setAliasAndTags(context, alias, set);

			// Server registration runs on yet another thread, so the notification builder setup
			// below does not wait for the network call.
			new Thread() {
				public void run() {
					JPush push = new JPush(context);
					push.regist();
				}
			}.start();

		} catch (Exception e) {
			// Errors are only logged, and the notification builder is still configured.
			Log.e("tag", e.toString());
		}
		// 设置通知格式
		BasicPushNotificationBuilder bPushBuilder = new BasicPushNotificationBuilder(
				context);

		bPushBuilder.statusBarDrawable = R.drawable.ic_launcher;
		bPushBuilder.notificationFlags = Notification.FLAG_AUTO_CANCEL;
		bPushBuilder.notificationDefaults = Notification.DEFAULT_SOUND;
		// Builder ID 1 shows the launcher icon, plays the default sound and clears the
		// notification when tapped.
		JPushInterface.setPushNotificationBuilder(1, bPushBuilder);
	}

	private void writeConfigjs(String urlkey) throws Exception {
		String configjs = Whatyurls.SPATH + "html/lua/config.js";
		File configfile = new File(configjs);
		if (configfile.exists() == false)
			configfile.createNewFile();
		// FileWriter truncates the file, so config.js holds only the one line written below.
		FileWriter fw = new FileWriter(configjs);
		// For site code abc this writes: var online = true; var siteCode="abc";
		String s = "var online = true; var siteCode=\"" + urlkey + "\";";
		fw.write(s, 0, s.length());
		fw.flush();
		fw.close();
	}

	/**
	 * Any failure stops the remaining steps and is only logged, so init carries on without these
	 * files.
	 */
	private void JAVASuccess() {
		try {
			String urlkey = Whatyurls.info.getJGID(0);
			writeConfigjs(urlkey);

			// The folder layout is Save/<studentId>/<organization ID>, and mkdirs also creates any
			// missing parent folders.
			File nginxUserFolder = new File(Whatyurls.SPATH
					+ "html/jalnorioData/wats/Save/"
					+ Whatyurls.info.studentId + "/" + urlkey);
			if (nginxUserFolder.exists() == false)
				nginxUserFolder.mkdirs();
			File ngingCourseListfile = new File(
					nginxUserFolder.getAbsolutePath() + "/courseList");
			// courseList and list.dat are created empty only when absent, and existing contents
			// are kept.
			if (ngingCourseListfile.exists() == false)
				ngingCourseListfile.createNewFile();
			File nginglistdatfile = new File(
					nginxUserFolder.getAbsolutePath() + "/list.dat");
			if (nginglistdatfile.exists() == false)
				nginglistdatfile.createNewFile();
			File nginxCurrUser = new File(Whatyurls.SPATH
					+ "html/jalnorioData/wats/Save/user.dat");
			if (nginxCurrUser.exists() == false)
				nginxCurrUser.createNewFile();
			// user.dat is overwritten on every call with CRLF-separated key,value lines, including
			// the student ID, password and organization ID.
			FileWriter fw = new FileWriter(nginxCurrUser);
			String s = "dummy,dummy\r\n" + "studentid,"
					+ Whatyurls.info.studentId + "\r\n" + "password,"
					+ Whatyurls.info.password + "\r\n" + "jgid," + urlkey
					+ "\r\n" + "nickname,张三\r\n" + "name,张三";
			fw.write(s, 0, s.length());
			fw.flush();
			fw.close();
		} catch (Exception e) {
			Log.e("tag", "write js error " + e.toString());
		}
	}

	public void init(CheckUpdate update) {
		// getJGID(0) needs initInfo to have run with at least one slot; otherwise this line throws
		// instead of ending the process.
		if (Whatyurls.info.username.length() == 0
				|| Whatyurls.info.getJGID(0).length() == 0) {
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}
		Whatyurls.myController = new Controller(context);
		// The commit URL comes from organization 0's commitRecordAct, which JGInfo.setInfoValue
		// replaces with a default when it is given an empty string.
		Whatyurls.myController.CommitURL = Whatyurls.info.getCommitUrl(0);
		JAVASuccess();
		// 获得当前虚拟机可以获得的最大的内存
		Log.e("tag",
				"JVM MAX MEMORY: " + Runtime.getRuntime().maxMemory() / 1024L
						/ 1024L + "M");

		// 显示当前已经获取到的内存大小
		Log.e("tag",
				"JVM IS USING MEMORY:" + Runtime.getRuntime().totalMemory()
						/ 1024L / 1024L + "M");

		// Push setup runs off the calling thread, and init does not wait for it.
		new Thread() {
			public void run() {
				initPush();
			}
		}.start();
		// The head photo is saved to html/jalnorioData/head_<organization ID>.jpg, and only when a
		// URL is set.
		if (Whatyurls.info.headphotoURL.length() != 0) {
			File file = new File(Whatyurls.SPATH +
					"html/jalnorioData/head_" + Whatyurls.info.getJGID(0)
					+ ".jpg");
			DownloadThread thread = new DownloadThread(
					Whatyurls.info.headphotoURL, null, file);
			thread.start();
		}

		if (CrashApplication.allow3G) {
			// Autostart is 1 when CrashApplication.allow3G is true and 0 otherwise.
			WebServerManager.setautostart(1);
		} else {
			WebServerManager.setautostart(0);
		}
		// This may show a dialog, so init must be called on the main thread with a context that
		// can host one, such as an Activity.
		setLimit();// 判断内存情况，读取流量配置

		// 定时任务，每隔半小时拉取一次数据
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				Whatyurls.myController.refreshAll();
			}
		};
		// The first refresh fires 30 minutes after init (30 * 60 * 1000 = 1,800,000 ms) and then
		// every 30 minutes. It runs on the Timer's own thread, not the main thread.
		timer.schedule(task, 30 * 60 * 1000, 30 * 60 * 1000); // 每30分钟执行一次

	}

	/**
	 * Reads from the private Settings store, and a missing key gives 0.
	 */
	private int getPreferenceInt(String key) {
		String STORE_NAME = "Settings";
		SharedPreferences settings = context.getSharedPreferences(STORE_NAME,
				Context.MODE_PRIVATE);
		return settings.getInt(key, 0);
	}

	/**
	 * The OK button only dismisses the dialog.
	 */
	private void LowMemDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("系统可用内存低，建议停止部分应用再使用");
		builder.setTitle("提示");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void setLimit() {
		// 获得ActivityManager服务的对象
		try {
			// 获取内存信息
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(minfo);
			// availMem is in bytes, and dividing by 1048576 gives MiB. So 50,000,000 bytes gives
			// 47 and shows the warning, while 60 MiB or more does not.
			if (minfo.availMem / 1048576L < 60) {
				LowMemDialog();
			}
		} catch (Exception e) {
			// Errors here are only logged, and the speed settings below still apply.
			Log.e("tag", e.toString());
		}
		String STORE_NAME = "Settings";
		SharedPreferences settings = context.getSharedPreferences(STORE_NAME,
				Context.MODE_PRIVATE);
		// The limit flag defaults to false when it was never saved.
		boolean value = settings.getBoolean("limit", false);
		if (value == true) {
			// up is applied to channel 0 and down to channel 1. Both default to 0 when unset.
			int up = getPreferenceInt("up");
			int down = getPreferenceInt("down");
			WebServerManager.LimitSpeed(0, true);
			WebServerManager.LimitSpeed(1, true);
			WebServerManager.SetSpeedLimitBps(0, up);
			WebServerManager.SetSpeedLimitBps(1, down);
		} else {
			// With limiting off, channel 0 is unlimited but channel 1 stays limited at 1000000.
			WebServerManager.LimitSpeed(0, false);
			WebServerManager.LimitSpeed(1, true);
			WebServerManager.SetSpeedLimitBps(1, 1000000);
		}
	}
}
