/*
 * Downloads one file over HTTP into the root of external storage on a background thread, showing a
 * custom progress notification while bytes arrive and then a completion or failure notification.
 * run builds the progress notification and its RemoteViews first, because downloadFile updates
 * those shared fields on each percent change and would fail without them. The outcome reaches the
 * caller as a single Message sent from the finally block: what 24 on success, 25 on failure, with
 * obj holding a reason only on the failure paths.
 */
package fz.autrack.com.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.jalnorio.whatykt.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 这是一个文件下载的类
 * 
 */
@SuppressLint("NewApi")
public class DownLoadUpdate extends Thread {
	private Context mContext;

	private String mDownloadUrl;

	private String mFileName;

	private Handler mHandler;

	private Notification mDownNotification;

	private NotificationManager mNotifManager;

	private RemoteViews mContentView;

	private PendingIntent mDownPendingIntent;

	/**
	 * Message codes the receiving handler must match: 24 after a full download, 25 for any
	 * failure.
	 */
	private final int MSG_FINISH = 24;

	private final int MSG_FAILURE = 25;
	
	/**
	 * Created once in the constructor and filled in by run, so each instance carries one result
	 * message.
	 */
	private Message msg;
	
	private final int version = Build.VERSION.SDK_INT;

	/**
	 * @param context
	 *            下载器所在的上下文
	 * @param handler
	 *            更新UI
	 * @param url
	 *            下载路径
	 * @param fileName
	 *            文件名，文件名要带上扩展名
	 */
	public DownLoadUpdate(Context context, Handler handler, String url,
			String fileName) {
		mContext = context;
		mHandler = handler;
		mDownloadUrl = url;
		mFileName = fileName;
		mNotifManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		msg = new Message();
	}

	@Override
	public void run() {
		// 如果存在SD卡
		try {
			// Without mounted external storage nothing is downloaded, and the storage state string
			// becomes the failure reason.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// 保存文件的位置
				File sdcardDir = Environment.getExternalStorageDirectory();
				File saveFilePath = new File(sdcardDir, mFileName);
				// API levels below 16 use the old Notification constructor; newer ones use
				// Notification.Builder.
				if (version < Build.VERSION_CODES.JELLY_BEAN) {
					mDownNotification = new Notification(R.drawable.ic_launcher, "开始下载", System.currentTimeMillis());
				} else {
					mDownNotification = new Notification.Builder(mContext).setContentTitle("开始下载")
							.setContentText("下载泛在学习升级程序").setSmallIcon(R.drawable.ic_launcher).build();
				}
				// Adds the ongoing, no-clear and auto-cancel flags to whatever flags the
				// notification already had.
				mDownNotification.flags = mDownNotification.flags
						| Notification.FLAG_ONGOING_EVENT
						| Notification.FLAG_NO_CLEAR
						| Notification.FLAG_AUTO_CANCEL;
				// 将自定义布局文件设置给notification
				mContentView = new RemoteViews(mContext.getPackageName(),
						R.layout.custom_notification);
				mContentView.setImageViewResource(R.id.downLoadIcon,
						android.R.drawable.stat_sys_download);
				// An empty Intent is wrapped so the notification has a content intent.
				mDownPendingIntent = PendingIntent.getActivity(mContext, 0,
						new Intent(), 0);
				mDownNotification.contentView = mContentView;
				mDownNotification.contentIntent = mDownPendingIntent;
				// 开始下载文件，调用下载的方法
				boolean downSuc = downloadFile(mDownloadUrl, saveFilePath);
				// downloadFile reports errors by returning false rather than throwing, so network
				// and write failures land in this branch, not in the catch below.
				if (downSuc) {
					msg.what = MSG_FINISH;
					PendingIntent pintent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
					Notification notification;
					if (version >= Build.VERSION_CODES.JELLY_BEAN) {
						notification = new Notification.Builder(mContext).setSmallIcon(R.drawable.ic_launcher).
								addAction(R.drawable.ic_launcher, "下载完成", pintent).build();
					} else {
						notification = new Notification(R.drawable.ic_launcher, "下载完成",
								System.currentTimeMillis());
						notification.setLatestEventInfo(mContext, "下载完成", null,
								pintent);
					}
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					// The result notification uses a different id from the progress notification,
					// which is posted under R.id.downLoadIcon, so the two are tracked separately.
					mNotifManager.notify(R.drawable.ic_launcher, notification);
				} else {
					msg.what = MSG_FAILURE;
					PendingIntent pintent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
					Notification notification;
					if (version >= Build.VERSION_CODES.JELLY_BEAN) {
						notification = new Notification.Builder(mContext).setSmallIcon(R.drawable.ic_launcher).
								addAction(R.drawable.ic_launcher, "下载失败", pintent).build();
					} else {
						notification = new Notification(R.drawable.ic_launcher, "下载失败",
								System.currentTimeMillis());
						notification.setLatestEventInfo(mContext, "下载失败", null,
								pintent);
					}
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					mNotifManager.notify(R.drawable.ic_launcher, notification);
				}
			} else {
				// 没有SD卡
				msg.what = MSG_FAILURE;
				msg.obj = Environment.getExternalStorageState();
			}
		} catch (Exception e) {
			// Covers failures while building notifications or reading storage state; obj gets a
			// fixed failure text.
			msg.what = MSG_FAILURE;
			msg.obj = "下载失败";
		} finally {
			// 更新UI
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns true only when the server answers 200 and the whole body has been copied to the
	 * file; non-200 responses and any exception give false, with the exception logged.
	 */
	public boolean downloadFile(String path, File file) {
		boolean isDown = false;
		try {
			int downFileSize = 0;
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			if (conn == null) {
				return false;
			}
			// Only a read timeout of 10 seconds is set here.
			conn.setReadTimeout(10 * 1000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();
			int lastProgress = -1;
			int progress = 0;
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				int fileSize = conn.getContentLength();
				InputStream is = conn.getInputStream(); // 获取服务器返回过来的输入流
				FileOutputStream fos = new FileOutputStream(file);// 创建写入流
				byte[] buffer = new byte[1024];
				int count = 0;
				while ((count = is.read(buffer)) != -1) {
					downFileSize += count;
					// 下载进度，以百分比表示
					progress = (int) (downFileSize * 100.0 / fileSize);
					fos.write(buffer, 0, count);
					synchronized (this) {
						// 下载完成时取消进度通知，进度变化时更新通知栏
						if (downFileSize == fileSize) {
							mNotifManager.cancel(R.id.downLoadIcon);
						} else if (lastProgress != progress) {
							mContentView.setTextViewText(R.id.progressPercent, progress + "%");
							mContentView.setProgressBar(R.id.downLoadProgress, 100, progress, false);
							mNotifManager.notify(R.id.downLoadIcon, mDownNotification);
							lastProgress = progress;
						}
					}
				}
				// Flushing and closing come before isDown is set, so a write error at this point
				// still yields false.
				fos.flush();
				fos.close();
				is.close();
				isDown = true;

			}
		} catch (Exception e) {
			Log.e("tag", "downloadFile catch Exception:", e);
		}

		return isDown;

	}
}
