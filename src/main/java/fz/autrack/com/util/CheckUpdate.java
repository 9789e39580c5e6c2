package fz.autrack.com.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.util.Log;

import com.jalnorio.whatykt.items.Urls;
import com.jalnorio.whatykt.util.SendData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Checks the server for a newer version of the app and, when the user agrees, downloads it with
 * DownLoadUpdate (which reports 24 when finished, 25 when failed).
 * 
 * Request: POST Urls.yu + "/fzxxzx/checkVersion.action" with the installed versionCode and
 * versionName and apptype "2" (android, as in the feedback request). Reply:
 * {"versionCode":"3","versionName":"2.1","url":"http://.../app.apk"}; a newer version is one
 * with a bigger versionCode.
 */
public class CheckUpdate {
	private Context context;
	private Handler handler;
	private String apkUrl;
	/**
	 * Starts as "" so the dialog shows an empty name if it is opened before a newer version is
	 * found.
	 */
	private String newVersionName = "";

	public CheckUpdate(Context activity, Handler handler) {
		this.context = activity;
		this.handler = handler;
	}

	/**
	 * Runs on the caller's thread. Sends 0 when a newer version exists, 1 when this one is the
	 * latest, 3 when the check failed.
	 */
	public void newVersion() {
		String url = Urls.yu + "/fzxxzx/checkVersion.action";
		try {
			// A failure here, like any failure below, is reported as 3.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("versionCode", pInfo.versionCode + ""));
			params.add(new BasicNameValuePair("versionName", pInfo.versionName));
			params.add(new BasicNameValuePair("apptype", "2"));

			String data = SendData.sendData(url, params, context, true);
			// A reply that is not a JSON object, including an empty one, throws and gives 3.
			JSONObject obj = new JSONObject(data.trim());
			// A versionCode that is not a number also gives 3.
			int code = Integer.parseInt(obj.getString("versionCode").trim());
			if (code > pInfo.versionCode) {
				// These are set only here, so UpdateDialog is meant to follow message 0. Before
				// that, apkUrl is null.
				newVersionName = obj.getString("versionName");
				apkUrl = obj.getString("url");
				handler.sendEmptyMessage(0);
			} else {
				handler.sendEmptyMessage(1);
			}
		} catch (Exception e) {
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(3);
		}
	}

	/**
	 * Asks the user whether to download the version found by newVersion(); call it on the UI
	 * thread.
	 */
	public void UpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("发现新版本 " + newVersionName + "，是否下载更新？");
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// DownLoadUpdate reports 24 or 25 to the same handler that received 0, 1 or 3.
				new DownLoadUpdate(context, handler, apkUrl, "test.apk").start();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
