/*
 * Drives a course playback screen: it reads the video, slide, media and picture paths from the
 * launching intent, parses the media XML into slide items and a navigation XML into a map, and
 * keeps an expandable list, a slide web view and a quiz web view in step with the video. One
 * shared Timer runs periodic tasks that post numbered messages to the handler: video position
 * every second, download progress every two seconds, a watermark every thirty seconds and a record
 * refresh every fifteen minutes. The flag field stays true until the first onPrepared, which
 * starts the position task; seeks from the list wait for it. Leaving by back, error dialog or
 * end-of-lesson dialog cancels the timer at most once through cancel1, records stay time and may
 * notify the controller handler. Subclasses supply orientation layout, list loading and the
 * mapping from a slide time to a seek position.
 */
package fz.autrack.com.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.whatykt.CrashApplication;

import fz.autrack.com.adapter.ImsAdapter;
import fz.autrack.com.adapter.LevelListAdapter;
import fz.autrack.com.item.Course;
import fz.autrack.com.item.ImsItem;
import fz.autrack.com.item.ListItem;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.ImsReader;
import fz.autrack.com.util.NaviSAXHandler;
import fz.autrack.com.util.PPTSAXHandler;
import fz.autrack.com.view.CustomVideoView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import treeview.TreeNodeInfo;

/**
 * Abstract because changeOrientation, getMyList and seekVideo are left to subclasses; the class
 * itself is the prepared listener for the video view.
 */
@SuppressLint("SdCardPath")
public abstract class PlayBaseActivity extends BaseActivity implements
		MediaPlayer.OnPreparedListener
{
	protected String videoPath;
	protected String slidePath;
	protected String mediaPath;
	protected String picPath;
	protected String torName;
	protected Course course;
	protected ProgressDialog m_pDialog;
	/**
	 * group and child are parallel lists: child.get(i) holds the rows under group.get(i), and both
	 * click listeners index them by the same group position.
	 */
	protected List<ListItem> group = new ArrayList<ListItem>();
	protected List<LinkedList<ListItem>> child = new ArrayList<LinkedList<ListItem>>();
	/**
	 * list holds every parsed item in media XML order after getList drops image-less entries;
	 * showList holds only the non-hidden ones.
	 */
	protected List<ListItem> list = new ArrayList<ListItem>();
	protected List<ListItem> showList = new ArrayList<ListItem>();
	protected List<ListItem> qList = new ArrayList<ListItem>();
	protected List<ListItem> searchList = new ArrayList<ListItem>();
	/**
	 * Maps an index in list to the index of the same item in showList; hidden items have no entry.
	 */
	protected SparseIntArray array = new SparseIntArray();
	protected boolean downloading;

	protected String path = Environment.getExternalStorageDirectory()
			.toString();
	protected HashMap<String, Integer> map = new HashMap<String, Integer>();
	protected String prefix = null;
	protected String oldStr = "";
	protected boolean isShow = false;
	/**
	 * Set once timer.cancel has run, so the exit paths that check it cancel the shared timer only
	 * once.
	 */
	protected boolean cancel1 = false;
	/**
	 * False from the first onPrepared until the first completion, so completion posts message 8
	 * only once.
	 */
	protected boolean isCompletion = true;
	protected boolean isChanging = false;
	/**
	 * True until the first onPrepared; while true, list clicks do not seek and doBack skips timer
	 * cancelling and study time.
	 */
	protected boolean flag = true;
	protected boolean bstarted = false;
	protected boolean paused = false;
	protected boolean isFlash = false;
	protected boolean full = false;
	protected boolean next = false;
	/**
	 * Last sampled video position in milliseconds; updateEIndex compares it with item times in
	 * seconds.
	 */
	protected int current = 0;
	/**
	 * Index into list of the highlighted row; doSearch sets it to -1 so the next updateEIndex
	 * always refreshes.
	 */
	protected int currentlist = 0;
	protected int currentWeb = 0;
	protected int currentSearch = -1;
	protected int lastWeb = 0;
	/**
	 * Start position in seconds, -1 when unknown; onPrepared seeks to it when positive.
	 */
	protected int mark = -1;
	/**
	 * Index into list of the quiz being shown, -1 when none.
	 */
	protected int quizPosition = -1;
	/**
	 * Wall-clock milliseconds when onCreate ran; nextExit resets it to 0 so stay time is recorded
	 * only once on that path.
	 */
	protected long stayTime = 0;
	protected long recordTime;
	protected long startTime;
	protected LevelListAdapter ladapter;
	protected String nick = "";
	protected String flashPart;

	protected ListView imageLv;
	protected View piclayout;
	protected ExpandableListView elv;
	protected TextView titleTv;
	protected WebView wb, quizWb;
	protected RelativeLayout wbBk;
	protected CustomVideoView vv;
	protected Context context;

	/**
	 * Refreshes the application's ImsReader; it runs on the timer thread from task4 and from
	 * nextExit, and exceptions are swallowed because one escaping a TimerTask would end the Timer
	 * thread.
	 */
	private void updateRecord() {

		try {
			if (course != null) {
				ImsReader ims = ((CrashApplication) getApplication()).getIms();
				ims.refresh();
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// Without a course the screen cannot open, so it shows a toast and finishes before
		// touching the extras.
		course = ((CrashApplication) getApplication()).getCourse();
		if (course == null) {
			Toast.makeText(this, "请稍后重试", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		Bundle extras = getIntent().getExtras();
		videoPath = extras.getString("video");
		slidePath = extras.getString("slide");
		mediaPath = extras.getString("media");
		// prefix is the second-to-last path segment: "a/b/lesson3/media.xml" splits into four
		// parts and gives "lesson3"; two or fewer segments leave it null. navi and isSco look
		// lessons up by it.
		if (mediaPath.contains("/")) {
			String[] tmp = mediaPath.split("/");
			int len = tmp.length;
			if (len > 2) {
				prefix = tmp[len - 2];
			}
		}
		picPath = extras.getString("pic");
		part = extras.getDouble("part");
		torName = extras.getString("tor");
		downloading = extras.getBoolean("download");
		isSingle = extras.getBoolean("single");
		Log.i("tag", "part is " + part);
		Log.i("tag", torName + ", " + videoPath + ", " + isSingle);
		// The spinner stays until onPrepared or the error listener dismisses it.
		m_pDialog = new ProgressDialog(this);
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_pDialog.setTitle("提示");
		m_pDialog.setMessage("打开课程...");
		m_pDialog.setIndeterminate(false);
		m_pDialog.setCanceledOnTouchOutside(false);
		m_pDialog.show();
		// The parent and child items selected in ImsAdapter are copied here; in single mode the
		// child's location is parsed into mark, and a non-numeric location leaves mark at -1.
		lecture = ImsAdapter.parent;
		clecture = ImsAdapter.child;
		String tmp = "";
		if (isSingle) {
			tmp = clecture.location;
		}
		if (!tmp.equals("")) {
			try {
				mark = Integer.parseInt(tmp);
			} catch (Exception ex) {
			}
		}

		// task2 polls download state every 2 s and task4 refreshes records every 900,000 ms; task
		// and task3 join the same timer later in onPrepared.
		timer.schedule(task2, 2000, 2000);
		timer.schedule(task4, 60000 * 15, 60000 * 15);
		stayTime = System.currentTimeMillis();
	}

	/**
	 * Posts message 10; scheduled only when the watermark is enabled.
	 */
	protected TimerTask task3 = new TimerTask() {

		@Override
		public void run() {
			if (handler != null) {
				handler.sendEmptyMessage(10);
			}
		}
	};
	protected TimerTask task4 = new TimerTask() {

		@Override
		public void run() {
			updateRecord();
		}
	};

	protected abstract void changeOrientation();

	/**
	 * In full mode orientation changes are ignored; otherwise the subclass lays the screen out
	 * again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!full) {
			changeOrientation();
		}
	}

	/**
	 * Fetches picPath/<image> for every shown item into jalnorioCourses/pics on external storage;
	 * a target whose canonical path falls outside that folder, such as a name containing "../", is
	 * skipped. Any failure, including an unknown or zero content length, ends the loop for the
	 * remaining images; message 1 is posted either way.
	 */
	protected void downloadPic() {

		InputStream is = null;
		FileOutputStream fos = null;
		try {
			File file = new File(path + "/jalnorioCourses/pics/");
			if (!file.exists() || !file.isDirectory()) {
				file.mkdirs();
			}
			int len = showList.size();
			String tmp = picPath + "/";
			String picsDir = file.getCanonicalPath() + File.separator;
			for (int i = 0; i < len; i++) {
				File target = new File(file, showList.get(i).getImage());
				if (!target.getCanonicalPath().startsWith(picsDir)) {
					continue;
				}
				URL fileUrl = new URL(tmp + showList.get(i).getImage());
				URLConnection conn = fileUrl.openConnection();
				conn.setConnectTimeout(10000);
				conn.connect();
				is = conn.getInputStream();
				int fileSize = conn.getContentLength();// 根据响应获取文件大小
				if (fileSize <= 0)
					throw new RuntimeException("无法获知文件大小 ");
				if (is == null)
					throw new RuntimeException("stream is null");
				fos = new FileOutputStream(target);
				byte[] buf = new byte[1024];
				// Copies in 1 KB chunks until read returns -1 at end of stream.
				for (;;) {
					int numread = is.read(buf);
					if (numread == -1) {
						break;
					}
					fos.write(buf, 0, numread);
				}
				is.close();
				fos.close();
			}
		} catch (Exception ex) {
			Log.e("tag", ex.toString());
			try {
				if (is != null)
					is.close();
				if (fos != null)
					fos.close();
			} catch (Exception e) {
			}
		}
		if (handler != null) {
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Each second samples the position into current and posts message 3, unless paused or a seek
	 * is in progress; errors from the video view are ignored.
	 */
	protected TimerTask task = new TimerTask() {
		@Override
		public void run() {
			if (paused || isChanging) {
				return;
			}
			try {
				current = vv.getCurrentPosition();
				handler.sendEmptyMessage(3);
			} catch (Exception ex) {
			}

		}
	};

	protected Timer timer = new Timer();
	/**
	 * Posts message 5 with arg1 as percent done (0.5 gives 50) and arg2 as speed truncated to int;
	 * a local course reports 100 and 0, a missing torrent state 0 and 0.
	 */
	protected TimerTask task2 = new TimerTask() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 5;
			if (course.local) {
				msg.arg1 = 100;
				msg.arg2 = 0;
			} else {
				TorStat torStat = Whatyurls.myController
						.getTorrentState(torName);
				if (torStat == null) {
					msg.arg1 = 0;
					msg.arg2 = 0;
				} else {
					msg.arg1 = (int) (torStat.percentDone * 100);
					msg.arg2 = (int) torStat.speed;
				}
			}
			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * Passes the current pause state, slide index, shown list, index map and video position to the
	 * six-argument form.
	 */
	protected void addStudyTime(long add) {
		addStudyTime(add, paused, currentWeb, showList, array,
				vv.getCurrentPosition());
	}

	/**
	 * Closes the topmost overlay first: the picture layout, then the quiz, which restarts the
	 * video from 0 and blanks its page. Only when neither is visible does it leave: stop playback,
	 * after preparation cancel the timer and record play time unless moving to the next lesson,
	 * stop the torrent when not downloading, record stay seconds and notify the controller. Always
	 * returns true.
	 */
	protected boolean doBack(boolean isFlash) {

		if (piclayout != null && piclayout.getVisibility() == View.VISIBLE) {
			piclayout.setVisibility(View.GONE);
		} else if (quizWb.getVisibility() == View.VISIBLE) {
			quizWb.setVisibility(View.GONE);
			vv.seekTo(0);
			vv.start();
			quizPosition = -1;
			quizWb.loadUrl("about:blank");
		} else {
			vv.stopPlayback();
			if (isFlash) {
				wb.loadUrl("about:blank");
			}
			if (!flag) {
				if (!cancel1) {
					timer.cancel();
					cancel1 = true;
				}
				if (piclayout != null
						&& piclayout.getVisibility() == View.VISIBLE) {

					piclayout.setVisibility(View.GONE);
				}
				if (!next) {
					recordTime = System.currentTimeMillis() - startTime;
					if (clecture != null) {
						addStudyTime(recordTime);
					}
				}

			}
			if (!downloading) {
				TorStat torStat = Whatyurls.myController
						.getTorrentState(torName);
				if (torStat != null) {
					WebServerManager.stoptor(torName);
				}
			}
			if (stayTime > 0) {
				// 95,400 ms elapsed gives 95 seconds; stays under one second are not recorded.
				int tmp = (int) ((System.currentTimeMillis() - stayTime) / 1000);
				if (tmp > 0) {
					((CrashApplication) getApplication()).recordFile(tmp);
				}
			}
			// Message 312 goes to the controller only if playback ever started after preparation.
			if (!next) {
				if (bstarted) {
					Handler h = Whatyurls.myController.getHandler();
					if (h != null) {
						h.sendEmptyMessage(312);
					}
				} else {
					isCompletion = true;
				}
			}
			// The field is cleared separately because the parameter shadows it.
			this.isFlash = false;
			finish();
		}

		return true;
	}

	protected TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Locale.US keeps the lowercasing independent of the device locale, matching doSearch.
			doSearch(s.toString().trim().toLowerCase(Locale.US));
		}
	};

	/**
	 * Finds the last item starting before current: it walks while time × 1000 < current, then
	 * steps back one. With times 0, 30, 60 and current 45,000 it stops at index 2 and settles on
	 * 1; if every time is earlier the loop ends at len and the last item wins. Adapter, selection
	 * and title change only when the index differs.
	 */
	protected void updateEIndex() {
		if (list.isEmpty()) {
			return;
		}

		int len = list.size();
		int tmp = 0;
		while (list.get(tmp).getTime() * 1000 < current) {
			if (++tmp == len) {
				break;
			}

		}
		tmp--;
		if (tmp < 0) {
			tmp = 0;
		}
		if (tmp == currentlist) {
			return;
		}
		currentlist = tmp;
		ladapter.setCurrent(currentlist);
		ladapter.notifyDataSetChanged();
		// Selects the row before the current one when there is one.
		if (tmp > 0) {
			elv.setSelection(tmp - 1);
		} else {
			elv.setSelection(tmp);
		}
		titleTv.setText(list.get(tmp).getTitle());
	}

	/**
	 * Non-empty text replaces the tree with one group whose children are all items whose title
	 * contains the keyword; empty text rebuilds the level tree. Nothing happens before the adapter
	 * exists.
	 */
	private void doSearch(String keyword) {
		if (ladapter != null) {
			group.clear();
			child.clear();
			if (!keyword.isEmpty()) {
				LinkedList<ListItem> tmp = new LinkedList<ListItem>();
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getTitle().toLowerCase(Locale.US)
							.contains(keyword)) {
						tmp.add(list.get(i));
					}
				}
				child.add(tmp);
				ListItem item = new ListItem();
				item.title = "搜索";
				item.time = -1;
				group.add(item);
			} else {
				getLevelList();
			}
			currentlist = -1;
			ladapter.notifyDataSetChanged();
			// Keyboard hiding errors, such as no focused view, are ignored.
			try {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(this.getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns the installed Flash player package, or null if none is installed.
	 */
	protected PackageInfo getFlashInfo() {
		PackageInfo flashInfo = null;

		List<PackageInfo> infoList = getPackageManager()
				.getInstalledPackages(PackageManager.GET_SERVICES);
		String flashName = "com.adobe.flashplayer";

		for (PackageInfo info : infoList) {
			if (flashName.equals(info.packageName)) {
				flashInfo = info;
				System.out.println("name" + flashInfo.versionName);
			}
		}
		return flashInfo;
	}

	protected void setELv() {
		elv.setCacheColorHint(Color.TRANSPARENT);
		elv.setDivider(new ColorDrawable(0xffffffff));
		elv.setDividerHeight(1);
		// Child clicks seek only after preparation, passing the item's seconds through seekVideo;
		// the click is always consumed.
		elv.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				if (!flag) {
					int time = (int) child.get(groupPosition)
							.get(childPosition).getTime();
					time = seekVideo(time);
					vv.seekTo(time);
				}
				return true;
			}
		});
		elv.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				boolean ret = false;
				// A group with children returns false so the list expands it normally; a childless
				// group consumes the click and, once prepared, seeks when its time is positive.
				if (!child.get(groupPosition).isEmpty()) {
					ret = false;
				} else if (flag) {
					ret = true;
				} else {
					int time = (int) group.get(groupPosition).getTime();
					if (time > 0) {
						time = seekVideo(time);
						vv.seekTo(time);
					}
					ret = true;
				}
				return ret;
			}
		});
	}

	protected void setVideo() {
		vv.setOnPreparedListener(this);
		vv.setOnCompletionListener(new OnCompletionListener()
				{

					@Override
					public void onCompletion(MediaPlayer mp) {
						// Cancels the timer once and, on the first completion after preparation,
						// posts message 8.
						if (stayTime != 0) {
							long tmp = System.currentTimeMillis() - stayTime;
							Log.e("aa", "from start " + tmp);
							if (!cancel1) {
								timer.cancel();
								cancel1 = true;
							}

							if (!isCompletion) {
								isCompletion = true;
								if (handler != null) {
									handler.sendEmptyMessage(8);
								}
							}
						}
					}
				});
		vv.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {

			@Override
			public void onPlay() {
				if (!flag) {
					bstarted = true;
				}
				paused = false;
				// plong sums paused time: pausing at 10,000 ms and playing at 13,500 ms adds
				// 3,500; nothing is added before the first pause.
				if (pstart > 0) {
					plong += System.currentTimeMillis();
					plong -= pstart;
				}

			}

			@Override
			public void onPause() {
				paused = true;
				pstart = System.currentTimeMillis();
			}
		});
		vv.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (m_pDialog != null) {
					if (m_pDialog.isShowing()) {
						m_pDialog.dismiss();
					}
				}
				// Two known error codes get their own text, others a generic one; returning true
				// marks the error handled so MediaPlayer does not also call onCompletion.
				String info = "未知错误";
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					info = "视频服务已关闭";
					break;
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					info = "视频文件错误";
					break;
				}
				ExitDialog("无法播放视频, " + info);
				return true;
			}
		});
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		// The body runs only on the first prepare because it clears flag.
		if (flag) {
			isCompletion = false;
			flag = false;
			paused = false;
			m_pDialog.dismiss();
			timer.schedule(task, 0, 1000);

			cancel1 = false;
			if (Whatyurls.info.getShowWater(0)) {
				nick = Whatyurls.info.nickName;
				// A username longer than five characters adds four of its characters: "student01"
				// (length 9) gives substring(4, 8), "ent0".
				int tmp = Whatyurls.info.username.length();
				if (tmp > 5) {
					nick = nick
							+ Whatyurls.info.username.substring(tmp - 5,
									tmp - 1);
				}
				timer.schedule(task3, 1000, 30000);
			}

			// mark is in seconds; without one the first slide is loaded into the slide view.
			if (mark > 0) {
				vv.seekTo(mark * 1000);
			} else {
				if (!list.isEmpty()) {
					String path = slidePath + "/" + list.get(0).getFile();
					flashPart = list.get(0).getFile();
					wb.loadUrl(path);
				}
			}
			videoLen = vv.getDuration();
			startTime = System.currentTimeMillis();
			if (!showList.isEmpty()) {
				titleTv.setText(showList.get(0).getTitle());
			}
		}
	}

	/**
	 * All navigation stays inside the quiz view. A finished page whose URL contains the continue
	 * marker hides the quiz, resumes the video and marks the item at quizPosition as passed;
	 * JavaScript alerts are confirmed at once and shown as a long toast.
	 */
	protected void setQuizWB() {
		quizWb.getSettings().setJavaScriptEnabled(true);
		quizWb.getSettings().setBuiltInZoomControls(true);
		quizWb.getSettings().setSupportZoom(true);
		quizWb.getSettings().setUseWideViewPort(true);
		quizWb.getSettings().setLoadWithOverviewMode(true);
		quizWb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (url.contains("jalnorioCourseContinueStudy")) {
					quizWb.setVisibility(View.GONE);
					vv.start();
					list.get(quizPosition).setPass(true);

					quizWb.loadUrl("about:blank");
				}
			}
		});
		quizWb.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				result.confirm();

				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				return true;
			}
		});
	}

	/**
	 * Does nothing once the activity is finishing; the button cancels the timer once, if prepared,
	 * and finishes.
	 */
	protected void ExitDialog(String info) {
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(info);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!flag) {
								if (!cancel1) {
									timer.cancel();
									cancel1 = true;
								}
							}
							finish();
						}
					});
			builder.create().show();

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading runs off the main thread and only while list is empty; the navigation map is
		// filled before the subclass builds its list.
		if (list.isEmpty()) {
			new Thread() {
				@Override
				public void run() {
					getNavi();
					getMyList();
				};
			}.start();
		}
	}

	protected abstract void getMyList();

	/**
	 * Levels are made relative to the first item: first level 2 and item level 3 gives 1. Level 0
	 * or below starts a new group with an empty child list, deeper items join the latest group,
	 * and items before any group are dropped. It appends without clearing.
	 */
	private void getLevelList() {
		if (list.isEmpty()) {
			return;
		}
		int index = list.get(0).level;
		index = 0 - index;
		ListItem item;
		LinkedList<ListItem> tmp = null;
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			int level = item.level + index;
			if (item.title.trim().isEmpty()) {
				item.title = "无标题";
			}
			if (level < 0) {
				level = 0;
			}
			if (level == 0) {
				group.add(item);
				tmp = new LinkedList<ListItem>();
				child.add(tmp);
			} else if (tmp != null) {
				tmp.add(item);
			}
		}
	}

	/**
	 * Downloads the media XML, strips its stylesheet instruction and parses it into list; returns
	 * false for empty content and posts message 7 on any parse or processing error.
	 */
	protected boolean getList() {
		try {
			String content = getHtml_data(mediaPath, 0);
			content = content
					.replace(
							"<?xml:stylesheet type=\"text/xsl\" href=\"../../model/mediaplayer.xsl\"?>",
							"");
			if (content.length() == 0) {
				return false;
			}
			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			SAXParser parser = saxFactory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			PPTSAXHandler mhandler = new PPTSAXHandler(list);
			reader.setContentHandler(mhandler);
			reader.parse(new InputSource(new ByteArrayInputStream(content
					.getBytes())));

			mhandler.getResult();
			int len = list.size();
			for (int i = 0; i < len; i++) {
				ListItem item = list.get(i);
				if (item.isQuiz()) {
					qList.add(item);
				}
				String image = item.getImage();
				// A non-quiz item without an image is removed and its title prefixed to the next
				// item: "Part 1 " and "Intro" become "Part 1 Intro".
				if (image == null && !item.isQuiz()) {
					String tmp = list.get(i).getTitle();
					if (tmp != null) {
						if (i < len - 1) {
							list.get(i + 1).setTitle(
									tmp + list.get(i + 1).getTitle());
						}
					}
					// Stepping i and len back keeps the loop on the item that shifted into index
					// i.
					list.remove(i);
					i--;
					len--;
				}
			}
			for (int i = 0; i < len; i++) {
				ListItem item = list.get(i);
				// When not single and no mark is set, the slide whose image name before ".jpg"
				// matches the lecture sid gives the start time; "contains" is used for htm sids,
				// "endsWith" otherwise, and a later match overwrites an earlier one.
				if (!isSingle && mark == -1 && !item.isQuiz()) {
					String image = item.getImage();
					String imageName = image.substring(0, image.indexOf(".jpg"));
					String tmp = clecture.sid;
					if (tmp.contains("htm")) {
						if (tmp.contains(imageName)) {
							mark = (int) item.getTime();
						}
					} else {
						if (tmp.endsWith(imageName)) {
							mark = (int) item.getTime();
						}
					}
				}
				if (list.get(i).isHide()) {
					continue;
				}
				array.put(i, showList.size());
				showList.add(item);

			}
			getLevelList();
			return true;
		} catch (Exception ex) {
			Message msg = new Message();
			msg.what = 7;
			msg.obj = "解析media.xml错误";
			if (handler != null) {
				handler.sendMessage(msg);
			}
			return false;
		}
	}

	/**
	 * The navigation file sits beside the lesson folder: "x/course/lesson3/media.xml" becomes
	 * "x/course/navigate/navigate.xml". The map is cleared before parsing; errors are only logged.
	 */
	protected void getNavi() {
		try {
			String url = mediaPath.substring(0, mediaPath.lastIndexOf("/"));
			url = url.substring(0, url.lastIndexOf("/"));
			url = url + "/navigate/navigate.xml";

			String content = getHtml_data(url, 1);

			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			SAXParser parser = saxFactory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			map.clear();
			NaviSAXHandler mhandler = new NaviSAXHandler(map);
			reader.setContentHandler(mhandler);
			reader.parse(new InputSource(new ByteArrayInputStream(content
					.getBytes())));

			mhandler.getResult();
		} catch (Exception ex) {
			Log.e("tag", ex.toString());
		}
	}

	/**
	 * True when prefix is a key whose value is below size minus one: with five entries a value of
	 * 3 gives true and 4 gives false.
	 */
	protected boolean navi() {
		return !map.isEmpty() && map.containsKey(prefix)
				&& map.get(prefix) < map.size() - 1;
	}

	protected boolean isSco(String path) {
		return isSco(path, showList, currentWeb, array, prefix);
	}

	/**
	 * Ends the lesson: refreshes records, cancels the timer if not yet cancelled, records stay
	 * seconds and zeroes stayTime; with auto set it posts message 1 to the controller before
	 * finishing.
	 */
	private void nextExit(boolean auto) {
		isCompletion = false;
		updateRecord();
		if (!cancel1) {
			timer.cancel();
		}
		if (stayTime > 0) {
			int tmp = (int) ((System.currentTimeMillis() - stayTime) / 1000);
			if (tmp > 0) {
				((CrashApplication) getApplication()).recordFile(tmp);
			}
		}
		if (isFlash) {
			wb.loadUrl("about:blank");
		}
		isShow = false;
		stayTime = 0;
		isFlash = false;
		if (auto) {
			Handler h = Whatyurls.myController.getHandler();
			if (h != null) {
				h.sendEmptyMessage(1);
			}

		}
		finish();
	}

	protected void setFlash() {
		isFlash = true;
	}

	protected void NextDialog() {
		// Courses whose filename contains "_wats", or lessons navi accepts, move on automatically;
		// otherwise a dialog waits and exits without auto.
		if (course.filename.contains("_wats") || navi()) {
			Toast.makeText(this, "本节播放完毕，自动进入下一节", Toast.LENGTH_SHORT).show();
			nextExit(true);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("本节已结束");
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							nextExit(false);
						}
					});
			builder.setTitle("提示");
			builder.create().show();
		}
	}

	protected abstract int seekVideo(int time);

	/**
	 * Finds the neighbour in the tree: a sibling in the given direction, else the nearest
	 * ancestor's sibling, null past the root. It then descends to the first (next) or last
	 * (previous) child down to a leaf, and returns that leaf's parent when the leaf is below the
	 * top level. Errors return null.
	 */
	private ImsItem getNode(ImsItem node, boolean next) {
		try {
			ImsItem cursor = node;
			ImsItem nextItem = null;
			if (next) {
				nextItem = ImsAdapter.manager.getNextSibling(cursor);
			} else {
				nextItem = ImsAdapter.manager.getPreviousSibling(cursor);
			}
			while (nextItem == null) {
				cursor = ImsAdapter.manager.getParent(cursor);
				if (cursor == null) {
					return null;
				}
				if (next) {
					nextItem = ImsAdapter.manager.getNextSibling(cursor);
				} else {
					nextItem = ImsAdapter.manager.getPreviousSibling(cursor);
				}
			}
			TreeNodeInfo<ImsItem> info = ImsAdapter.manager
					.getNodeInfo(nextItem);
			while (info.isWithChildren()) {
				List<ImsItem> list = ImsAdapter.manager.getChildren(nextItem);
				if (next) {
					nextItem = list.get(0);
				} else {
					nextItem = list.get(list.size() - 1);
				}
				info = ImsAdapter.manager.getNodeInfo(nextItem);
			}
			if (ImsAdapter.manager.getNodeInfo(nextItem).getLevel() > 0) {
				nextItem = ImsAdapter.manager.getParent(nextItem);
			}
			return nextItem;
		} catch (Exception ex) {
			Log.e("tag", "get next node error " + ex.toString());
			return null;
		}
	}

	/**
	 * Steps from node while each neighbour's href shares the directory part before the last '/'
	 * with the cursor: "c/l1/a.htm" and "c/l1/b.htm" share "c/l1", "c/l2/a.htm" stops the walk.
	 * Each step sets lecture; when isSco accepts the image of the item at index, that node becomes
	 * ImsAdapter.parent and true is returned.
	 */
	private boolean tryNodes(ImsItem node, int index, boolean next) {
		boolean ret = false;
		ImsItem cursor = node;
		try {
			while (true) {
				ImsItem nextItem = getNode(cursor, next);
				if (nextItem == null) {
					break;
				}
				String href1 = cursor.href;
				String href2 = nextItem.href;
				href1 = href1.substring(0, href1.lastIndexOf("/"));
				href2 = href2.substring(0, href2.lastIndexOf("/"));
				if (!href1.equals(href2)) {
					break;
				}
				lecture = nextItem;
				if (isSco(list.get(index).getImage())) {
					ImsAdapter.parent = nextItem;
					ret = true;
					break;
				}
				cursor = nextItem;
			}
		} catch (Exception ex) {
			Log.e("tag", "try brother error " + ex.toString());
		}

		return ret;
	}

	protected boolean tryBrothers() {
		ImsItem parent = ImsAdapter.parent;
		boolean ret = false;
		// Moving back through slides searches previous nodes, forward searches next ones, and no
		// change searches nothing and returns false; on failure lecture returns to
		// ImsAdapter.parent.
		if (lastWeb > currentWeb) {
			ret = tryNodes(parent, currentWeb, false);
		} else if (lastWeb < currentWeb) {
			ret = tryNodes(parent, currentWeb, true);
		}
		lastWeb = currentWeb;
		if (!ret) {
			lecture = ImsAdapter.parent;
		}
		return ret;
	}
}
