/*
 * Downloads one epub, named by the last path segment of the "url" extra, into the books folder
 * under Whatyurls.SPATH, and opens it in an external reader app. The pause button switches between
 * two states: running a MultiThreadDownload with one thread plus a one-second TimerTask, and
 * stopping both. Each tick posts message 0 to MyHandler, which runs update on the main thread to
 * show percent and size. On completion, the read button replaces the pause button. A file already
 * present at the target path counts as finished, and delete removes it and resets the screen.
 */
package fz.autrack.com.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.R;

import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.MultiThreadDownload;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PageEBook extends Activity implements View.OnClickListener {
	/**
	 * Starts true because nothing downloads when the screen opens; the first pause click flips it
	 * and starts the download.
	 */
	private boolean isPause = true;
	private ImageButton back;
	private TextView tv;
	/**
	 * One Timer serves the activity's whole lifetime. Each download run schedules its own task on
	 * it, and onDestroy cancels the whole timer.
	 */
	private Timer timer = new Timer();
	private String url;
	private Handler handler;
	private TimerTask task;
	/**
	 * Zero means the total size is not known yet; update fills it on the first tick and resets it
	 * when the download completes.
	 */
	private int fileSize = 0;
	private MultiThreadDownload thread = null;
	private Button pause, read, delete;
	private File book;
	private ProgressBar bar;
	/**
	 * Index 0 is the icon shown while paused, index 1 while downloading.
	 */
	private Drawable[][] drawableTop = new Drawable[1][2];
	private String bookName;

	@Override
	public void onResume() {
		super.onResume();
		String s = getClass().getName();
		MobclickAgent.onPageStart(s.substring(s.lastIndexOf(".") + 1, s.length()));
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		String s = getClass().getName();
		MobclickAgent.onPageEnd(s.substring(s.lastIndexOf(".") + 1, s.length()));
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Parts already fetched stay on disk, and the next download goes on from them.
		if (thread != null)
			thread.setStop();
		timer.cancel();
	}

	@Override
	public void onCreate(Bundle popUpState) {
		super.onCreate(popUpState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ebook);
		Bundle info = this.getIntent().getExtras();
		if (info != null)
			url = info.getString("url");
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		tv = (TextView) findViewById(R.id.status);
		read = (Button) findViewById(R.id.read);
		read.setOnClickListener(this);
		pause = (Button) findViewById(R.id.pause);
		pause.setOnClickListener(this);
		delete = (Button) findViewById(R.id.delete);
		delete.setOnClickListener(this);
		bar = (ProgressBar) findViewById(R.id.progressBar1);
		drawableTop[0][0] = getResources().getDrawable(
				R.drawable.status_pause_38_38);
		drawableTop[0][1] = getResources().getDrawable(
				R.drawable.status_download_38_38);

		book = new File(Whatyurls.SPATH + "books");
		if (!book.exists())
			book.mkdirs();
		// The local name is everything after the last "/", e.g. ".../res/book1.epub" gives
		// "book1.epub"; url must have been supplied by the extra.
		bookName = url.substring(url.lastIndexOf("/") + 1);
		book = new File(book.getAbsoluteFile() + "/" + bookName);
		// The existence of the file alone is treated as a completed download.
		if (book.exists()) {
			tv.setText("下载完成");
			read.setVisibility(View.VISIBLE);
			pause.setVisibility(View.GONE);
			bar.setProgress(100);
			bar.setMax(100);
		} else {
			tv.setText("暂停下载");
			read.setVisibility(View.GONE);
			pause.setVisibility(View.VISIBLE);
			pause.setText("下载");
			bar.setProgress(0);
		}
		handler = new MyHandler(this);
	}

	private boolean isIntentAvailable(Context ctx, Intent intent) {
		PackageManager packageManager = ctx.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.GET_ACTIVITIES);
		return list.size() > 0;
	}

	private void openBook() {
		Intent mIntent = new Intent();
		ComponentName comp;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		boolean FBReaderisRunning = false;
		// Scans running processes for the reader's package and picks one of two entry activities
		// depending on whether it is already running.
		List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		for (int i = 0; i < procInfos.size(); i++) {
			if (procInfos.get(i).processName.equals("com.jalnorio.reader.android")) {
				FBReaderisRunning = true;
				break;
			}
		}
		if (!FBReaderisRunning)
			comp = new ComponentName("com.jalnorio.reader.android",
					"org.geometerplus.android.fbreader.FBReader");
		else
			comp = new ComponentName("com.jalnorio.reader.android",
					"org.lee.customize.bookshelf.myopenBookActivity");
		mIntent.setComponent(comp);
		mIntent.setAction("android.intent.action.View");
		mIntent.putExtra("name", Whatyurls.info.username);
		mIntent.putExtra("siteCode", Whatyurls.info.getJGID(0));
		mIntent.putExtra("bookpath", book.getAbsolutePath());
		// If no activity resolves the intent, a dialog is shown instead of starting it.
		if (!isIntentAvailable(this, mIntent)) {
			final AlertDialog dlg = new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("您的平板电脑中未安装\"电子书阅读器\"，不能打开。")
					.setPositiveButton("确定",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			dlg.show();
		} else
			startActivity(mIntent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete:
			deleteDialog();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.read:
			openBook();
			break;
		case R.id.pause:
			// The flag is flipped first, so true here means the user just paused, and the
			// downloader and timer task are stopped and released. False builds a new single-thread
			// downloader into the book's folder, with a tick after one second and every second
			// after that.
			isPause = !isPause;
			if (isPause) {
				pause.setCompoundDrawablesWithIntrinsicBounds(null,
						drawableTop[0][0], null, null);
				thread.setStop();
				thread = null;
				task.cancel();
				tv.setText("暂停下载");
				pause.setText("下载");
			} else {
				pause.setCompoundDrawablesWithIntrinsicBounds(null,
						drawableTop[0][1], null, null);
				pause.setText("暂停");
				thread = new MultiThreadDownload(url,
						book.getAbsoluteFile().getParent() + "/", bookName);
				thread.setThreadNum(1);
				thread.start();
				task = new TimerTask() {
					@Override
					public void run() {
						// Runs on the timer's thread, so it only posts a message; update touches
						// views on the handler's thread.
						handler.sendEmptyMessage(0);
					}
				};
				timer.schedule(task, 1000, 1000);
			}
			break;
		}
	}

	/**
	 * If a download is running, stops it and removes its file; then deletes the finished book if
	 * present. The screen is reset to the paused state with zero progress. fileSize is cleared so
	 * the next download reads the size again.
	 */
	private void deleteBook() {
		if (thread != null) {
			thread.setStop();
			thread.deleteFile();
			thread = null;
			task.cancel();
		}
		if (book.exists())
			book.delete();
		isPause = true;
		tv.setText("暂停下载");
		pause.setText("下载");
		pause.setVisibility(View.VISIBLE);
		read.setVisibility(View.GONE);
		fileSize = 0;
		tv.setText("0%");
		bar.setProgress(0);
	}

	private void deleteDialog() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("提示");
		ab.setMessage("确定删除电子书吗？");
		ab.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteBook();
					}
				});
		ab.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		ab.show();
	}

	/**
	 * Called once per tick. On completion the bar is filled to fileSize, the downloader and task
	 * are stopped and the read button is shown. Otherwise, the first tick with fileSize 0 only
	 * reads the total and sets it as the bar's maximum, and later ticks move the bar. For example,
	 * a total of 2,000,000 with 500,000 downloaded shows the bar a quarter full. If getFileSize
	 * still returns 0, it is read again on the next tick.
	 */
	private void update() {
		if (thread != null) {
			if (thread.isCompleted()) {
				tv.setText("下载完成");
				bar.setProgress(fileSize);
				thread.setStop();
				thread = null;
				task.cancel();
				fileSize = 0;
				pause.setVisibility(View.GONE);
				read.setVisibility(View.VISIBLE);
			} else {
				tv.setText(thread.getDownloadPercent() + "%");
				int downloadSize = thread.getDownloadSize();
				if (fileSize != 0)
					bar.setProgress(downloadSize);
				if (fileSize == 0) {
					fileSize = thread.getFileSize();
					bar.setMax(fileSize);
				}
			}
		}
	}

	/**
	 * Holds the activity weakly, so ticks that arrive after it is collected are dropped; only
	 * message 0 is handled.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<PageEBook> mActivity;

		MyHandler(PageEBook activity) {
			mActivity = new WeakReference<PageEBook>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PageEBook activity = mActivity.get();
			if (activity != null) {
				super.handleMessage(msg);
				if (msg.what == 0)
					activity.update();
			}
		}
	};
}
