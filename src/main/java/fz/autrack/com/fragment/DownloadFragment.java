/*
 * Shows the app's course downloads as a two-level expandable list and lets the user start or pause
 * torrent downloads through the shared controller in Whatyurls. onCreateView builds the list once:
 * initList fills the parallel lists group and childList from the controller's course copy. For a
 * finished "_wats" course, a worker thread fetches paths.xml from the local web server, parses its
 * child entries and posts them back to the main thread. MyHandler runs all UI updates on the main
 * thread: message 1 creates or refreshes the adapter, 2 refreshes storage and speed figures, and
 * 10 reports a parse error. A Timer sends message 2 every second, but only while setShow(true) is
 * in effect.
 */
package fz.autrack.com.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;

import fz.autrack.com.adapter.DownFragmentAdapter;
import fz.autrack.com.db.ChildTordbUtil;
import fz.autrack.com.item.Course;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.MySAXHandler;
import fz.autrack.com.util.NetUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DownloadFragment extends Fragment implements View.OnClickListener {

	/**
	 * Gates the timer task: while false, no refresh messages are sent, even though the timer keeps
	 * running.
	 */
	private boolean isShow = false;
	/**
	 * Chooses the tablet or phone layout, and whether the start button only starts downloads or
	 * toggles between starting and pausing them.
	 */
	private boolean isPad;
	/**
	 * Phone-only toggle state of the start button; it begins false, so the first tap starts
	 * everything.
	 */
	private boolean isStarted = false;
	/**
	 * Holds one inner list per row of group, at the same index; each entry is a map whose "course"
	 * key holds a child Course parsed from paths.xml. initList keeps both outer lists the same
	 * size.
	 */
	private ArrayList<ArrayList<LinkedHashMap<String, Object>>> childList = new ArrayList<ArrayList<LinkedHashMap<String, Object>>>();
	/**
	 * Holds one map per listed course, with the Course under "course" and "select" set to "f"; the
	 * adapter is built over this same list object.
	 */
	private ArrayList<LinkedHashMap<String, Object>> group = new ArrayList<LinkedHashMap<String, Object>>();
	private View view;
	private Button pauseBtn, startBtn;
	private TextView speedV, use, left;
	private ProgressBar bar;
	private ExpandableListView lv;
	private Handler handler;
	private DownFragmentAdapter adapter;
	private String STORE_NAME = "Settings";
	/**
	 * Storage path read from the "path" preference in onCreateView; when it is empty, the space
	 * methods measure external storage instead.
	 */
	private String path;
	private Timer timer = new Timer();
	private TimerTask task = new TimerTask() {
		public void run() {
			// handler is assigned in onCreateView before the timer is scheduled, so it is set by
			// the time this runs on the timer thread.
			if (isShow)
				handler.sendEmptyMessage(2);
		}
	};

	public void setShow(boolean s) {
		isShow = s;
	}

	public void onResume() {
		super.onResume();
		// Reports the simple class name, e.g. "fz.autrack.com.fragment.DownloadFragment" becomes
		// "DownloadFragment"; onPause ends the same page name.
		String str = this.getClass().getName();
		MobclickAgent.onPageStart(str.substring(str.lastIndexOf(".") + 1,
				str.length()));
	}

	public void onPause() {
		super.onPause();
		String str = this.getClass().getName();
		MobclickAgent.onPageEnd(str.substring(str.lastIndexOf(".") + 1,
				str.length()));
	}

	/**
	 * Free space is available blocks times block size, converted to MB; above 1024 MB it is shown
	 * in G with two decimals, e.g. 3000 MB gives "2.93G". Any exception, such as a null path,
	 * returns null, and the handler then leaves the old text in place.
	 */
	private String remainSpace() {
		String ret = null;
		try {
			DecimalFormat df = new DecimalFormat("######0.00");
			File file;
			if (path.isEmpty())
				file = Environment.getExternalStorageDirectory();
			else
				file = new File(path);
			StatFs sf = new StatFs(file.getPath());
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			double val = ((double) (availCount * blockSize))
					/ (1024.0 * 1024.0);
			if (val > 1024)
				ret = df.format(val / 1024) + "G";
			else
				ret = df.format(val) + "MB";
		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * Used space is (total blocks minus available blocks) times block size, formatted with the
	 * same MB/G rule as remainSpace.
	 */
	private String useSpace() {
		String ret = null;
		try {
			DecimalFormat df = new DecimalFormat("######0.00");
			File file;
			if (path.isEmpty())
				file = Environment.getExternalStorageDirectory();
			else
				file = new File(path);
			StatFs statFs = new StatFs(file.getPath());
			long blockSize = statFs.getBlockSize();
			long availableBlocks = statFs.getAvailableBlocks();
			long totalBlocks = statFs.getBlockCount();
			double val = ((double) ((totalBlocks - availableBlocks) * blockSize))
					/ (1024.0 * 1024.0);
			if (val > 1024)
				ret = df.format(val / 1024) + "G";
			else
				ret = df.format(val) + "MB";
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Returns the share of blocks in use on a 0–100 scale, e.g. 750 used of 1000 gives 75.0, or -1
	 * on an exception. With zero total blocks the double division gives NaN rather than throwing,
	 * and the handler skips it because NaN > 0 is false.
	 */
	private float remainSpaceInPercent() {
		float val = -1;
		try {
			File file;
			if (path.isEmpty())
				file = Environment.getExternalStorageDirectory();
			else
				file = new File(path);
			StatFs statFs = new StatFs(file.getPath());
			long availableBlocks = statFs.getAvailableBlocks();
			long totalBlocks = statFs.getBlockCount();
			val = (float) ((totalBlocks - availableBlocks) * 100L
					/ (totalBlocks * 1.0));
		} catch (Exception e) {
		}
		return val;
	}

	/**
	 * Runs on a worker thread from checkTorrent. It downloads the course's paths.xml, parses it
	 * into childItem, hands the list to the main thread, and then records each child's name in
	 * ChildTordbUtil.
	 */
	private void getChild(final Course currentCourse, final int position) {
		// This local path shadows the storage-path field.
		String path = "http://127.0.0.1:" + WebServerManager.getNginxPort()
				+ "/WHATYP2PDATA/wats/" + currentCourse.filename
				+ "/paths.xml";
		String data = NetUtil.getHtml_data(path);
		final ArrayList<LinkedHashMap<String, Object>> childItem = new ArrayList<LinkedHashMap<String, Object>>();
		// An empty response skips parsing, so the row receives an empty child list.
		if (data.length() > 0) {
			try {
				SAXParserFactory saxFactory = SAXParserFactory.newInstance();
				SAXParser parser = saxFactory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				MySAXHandler mhandler = new MySAXHandler(childItem,
						currentCourse);
				reader.setContentHandler(mhandler);
				reader.parse(new InputSource(new ByteArrayInputStream(data
						.getBytes())));
				mhandler.getResult();
			} catch (Exception e) {
				// A parse failure is sent as message 10 so the toast is shown on the main thread.
				Message mesg = new Message();
				mesg.what = 10;
				mesg.obj = "" + e.toString();
				handler.sendMessage(mesg);
			}
		}
		// Runs even when the download or parse failed, replacing the slot with an empty or partial
		// list. The slot is set on the main thread, where initList rebuilds childList, and only while
		// row position still holds this course, so a rebuild meanwhile leaves the result out.
		handler.post(new Runnable() {
			public void run() {
				if (position < group.size() && group.get(position).get("course") == currentCourse)
					childList.set(position, childItem);
				handler.sendEmptyMessage(1);
			}
		});
		int len = childItem.size();
		if (len > 0) {
			// Database writes happen on this worker thread after the post. Each torname is cut
			// before ".wat", e.g. "lesson1.wat" becomes "lesson1"; j > 0 leaves a name that starts
			// with ".wat" unchanged.
			ChildTordbUtil db = ChildTordbUtil.getIntence(getActivity());
			db.open();
			for (int i = 0; i < len; i++) {
				String name = ((Course) childItem.get(i).get("course")).torname;
				int j = name.indexOf(".wat");
				if (j > 0)
					name = name.substring(0, j);
				db.create(name);
			}
			db.close();
		}
	}

	/**
	 * Starts the child load only when the torrent reports percentDone of at least 1; a missing or
	 * incomplete torrent leaves the row's child list empty.
	 */
	private void checkTorrent(final Course course, final int position,
			TorStat torStat) {
		if (torStat != null && torStat.percentDone >= 1) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					getChild(course, position);
				}
			};
			thread.start();
		}
	}

	/**
	 * Returns false and changes nothing when the controller's copy has as many entries as group
	 * and contains every row's onlineid as a key. Otherwise it rebuilds both lists and returns
	 * true.
	 */
	private boolean initList() {
		LinkedHashMap<String, Course> CoursesCopy = Whatyurls.myController
				.CoursesGetCopy();
		if (CoursesCopy.size() == group.size()) {
			boolean same = true;
			int len = group.size();
			for (int i = 0; i < len; i++) {
				String id = ((Course) group.get(i).get("course")).onlineid;
				if (!CoursesCopy.containsKey(id)) {
					same = false;
					break;
				}
			}
			if (same)
				return false;
		}
		Iterator<?> itr = CoursesCopy.entrySet().iterator();
		LinkedHashMap<String, Object> map;
		Map.Entry<String, Course> entry;
		// The outer lists are emptied in place rather than replaced, because the adapter holds
		// these same list objects.
		group.clear();
		while (!childList.isEmpty()) {
			childList.get(0).clear();
			childList.remove(0);
		}
		while (itr.hasNext()) {
			entry = (Map.Entry<String, Course>) itr.next();
			Course val = entry.getValue();
			// Courses whose torname is "local" get no row.
			if (val.torname != null && val.torname.equals("local"))
				continue;
			map = new LinkedHashMap<String, Object>();
			map.put("course", val);
			map.put("select", "f");
			group.add(map);
			// Each row gets an empty child list at once, so the index stays aligned with group
			// even before a worker fills it.
			ArrayList<LinkedHashMap<String, Object>> childItem = new ArrayList<LinkedHashMap<String, Object>>();
			childList.add(childItem);
			if (val.filename.contains("_wats")) {
				TorStat torStat = Whatyurls.myController
						.getTorrentState(val.torname);
				// group.size() - 1 is the index of the row just added, which getChild later checks
				// before setting its result.
				checkTorrent(val, group.size() - 1, torStat);
			}
		}
		// Message 1 creates the adapter on the first run, or refreshes the existing one.
		handler.sendEmptyMessage(1);
		return true;
	}

	/**
	 * Notifies the adapter only when initList actually rebuilt the lists; before the first message
	 * 1 is handled, the adapter is still null.
	 */
	public void refresh() {
		if (initList()) {
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * isPad travels in the arguments Bundle, which onCreate reads back, defaulting to true if it
	 * is absent.
	 */
	public static DownloadFragment newInstance(boolean isPad) {
		DownloadFragment df = new DownloadFragment();
		Bundle args = new Bundle();
		args.putBoolean("isPad", isPad);
		df.setArguments(args);
		return df;
	}

	@Override
	public void onCreate(Bundle myBundle) {
		super.onCreate(myBundle);
		isPad = getArguments().getBoolean("isPad", true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the periodic task; a cancelled Timer cannot be scheduled again, which matters
		// because scheduling happens only when the view is first built.
		timer.cancel();
	}

	private String getPreference(String key) {
		SharedPreferences pref = getActivity().getSharedPreferences(STORE_NAME,
				Context.MODE_PRIVATE);
		// A missing key yields "", which makes the space methods fall back to external storage.
		return pref.getString(key, "");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without the controller, every list action would fail, so the activity is closed and no
		// view is returned.
		if (Whatyurls.myController == null) {
			getActivity().finish();
			return null;
		}
		path = getPreference("path");
		// The view and everything wired to it (handler, listeners, list, timer) are created only
		// once. Later calls reuse the view and detach it from its previous parent.
		if (view == null) {
			if (isPad) {
				view = inflater.inflate(R.layout.download_fragment, container,
						false);
				// Only the tablet layout has a pause button; on phones the start button toggles
				// instead.
				pauseBtn = (Button) view.findViewById(R.id.pause);
				pauseBtn.setOnClickListener(this);
			} else {
				view = inflater.inflate(R.layout.download_fragment_phone,
						container, false);
			}
			handler = new MyHandler(this);
			speedV = (TextView) view.findViewById(R.id.speed);
			use = (TextView) view.findViewById(R.id.use);
			left = (TextView) view.findViewById(R.id.left);
			bar = (ProgressBar) view.findViewById(R.id.progressBar1);
			startBtn = (Button) view.findViewById(R.id.start);
			startBtn.setOnClickListener(this);
			lv = (ExpandableListView) view.findViewById(R.id.list);
			lv.setGroupIndicator(null);
			lv.setBackgroundColor(0x00000000);
			lv.setCacheColorHint(0x00000000);
			// Acts on the child's torrent state. With no torrent it starts a new download (if 3G
			// downloads are allowed); while downloading or waiting it pauses; when stopped and
			// incomplete it resumes. A completed child does nothing, and the click is always
			// consumed.
			lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					final Course course = (Course) childList
							.get(groupPosition).get(childPosition)
							.get("course");
					Course currentCourse = (Course) group
							.get(groupPosition).get("course");

					TorStat torStat = Whatyurls.myController
							.getTorrentState(course.torname);
					if (torStat == null) {
						if (!CrashApplication.allow3G)
							Toast.makeText(getActivity(),"3G网络不允许下载，您可在设置中调整",
									Toast.LENGTH_SHORT).show();
						else
							Whatyurls.myController
									.startDownloading(course,
											currentCourse.filename, true);
					} else if (torStat.activity == TorStat.TR_STATUS_DOWNLOAD || torStat.activity == TorStat.TR_STATUS_DOWNLOAD_WAIT) {
						Whatyurls.myController.pauseDownloading(course);
					} else {
						if (torStat.percentDone < 1) {
							if (!CrashApplication.allow3G)
								Toast.makeText(getActivity(),"3G网络不允许下载，您可在设置中调整",
										Toast.LENGTH_SHORT).show();
							else {
								Whatyurls.myController.startDownloading(course,
										currentCourse.filename, false);
								// The response is ignored; only the request for index.htm is made
								// to the local server, on a worker thread so the UI is not
								// blocked.
								Thread thread = new Thread() {
									@Override
									public void run() {
										String path = "http://127.0.0.1:"
												+ WebServerManager
														.getNginxPort()
												+ "/WHATYP2PDATA/wats/"
												+ course.filename + "/index.htm";
										NetUtil.getHtml_data(path);

									}
								};
								thread.start();
							}
						}
					}
					return true;
				}
			});
			// A row that has children toggles open or closed. A row without children either tries
			// to load them ("_wats" courses) or applies the same start/pause/resume rules as a
			// child click, passing "" as the filename for a fresh start.
			lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					if (!childList.get(groupPosition).isEmpty()) {
						if (lv.isGroupExpanded(groupPosition))
							lv.collapseGroup(groupPosition);
						else
							lv.expandGroup(groupPosition);
					} else {
						final Course course = (Course) group
								.get(groupPosition).get("course");
						TorStat torStat = Whatyurls.myController
								.getTorrentState(course.torname);
						if (course.filename.contains("_wats")) {
							checkTorrent(course, groupPosition, torStat);
						} else {
							if (torStat == null) {
								if (!CrashApplication.allow3G) {
									Toast.makeText(getActivity(),"3G网络不允许下载，您可在设置中调整",
											Toast.LENGTH_SHORT).show();
									// Returning here skips the expandGroup call below.
									return true;
								} else
									Whatyurls.myController.startDownloading(
											course, "", true);
							} else if (torStat.activity == TorStat.TR_STATUS_DOWNLOAD
									|| torStat.activity == TorStat.TR_STATUS_DOWNLOAD_WAIT)
								Whatyurls.myController.pauseDownloading(course);
							else {
								if (torStat.percentDone < 1) {
									if (!CrashApplication.allow3G) {
										Toast.makeText(getActivity(),"3G网络不允许下载，您可在设置中调整",
												Toast.LENGTH_SHORT).show();
										return true;
									} else {
										Whatyurls.myController
												.startDownloading(course,
														course.filename, false);
										Thread thread = new Thread() {
											@Override
											public void run() {
												String path = "http://127.0.0.1:"
														+ WebServerManager
																.getNginxPort()
														+ "/WHATYP2PDATA/wats/"
														+ course.filename
														+ "/index.htm";
												NetUtil.getHtml_data(path);
											}
										};
										thread.start();
									}
								}
							}
						}
						// Expands the row even while its child list is still empty; a later
						// message 1 fills it in.
						lv.expandGroup(groupPosition);
					}
					return true;
				}
			});
			initList();
			// The first tick comes after one second, then one every second.
			timer.schedule(task, 1000, 1000);
		} else {
			// A reused view may still be attached to its old container, and a view can only have
			// one parent.
			ViewGroup p = (ViewGroup) view.getParent();
			if (p != null)
				p.removeAllViewsInLayout();
		}
		return view;
	}

	/**
	 * Does nothing but show a toast when 3G downloads are not allowed. Otherwise it resumes every
	 * row and child whose torrent exists, is incomplete and is not actively downloading, which
	 * includes ones that are waiting.
	 */
	private void startAll() {
		if (CrashApplication.allow3G) {
			int len = group.size();
			for (int i = 0; i < len; i++) {
				Course course = (Course) group.get(i).get("course");
				TorStat torStat = Whatyurls.myController
						.getTorrentState(course.torname);
				if (torStat == null)
					continue;
				if (torStat.percentDone < 1 && torStat.activity != TorStat.TR_STATUS_DOWNLOAD) {
					Whatyurls.myController.startDownloading(course, "", false);
				}
			}
			len = childList.size();
			for (int i = 0; i < len; i++) {
				ArrayList<LinkedHashMap<String, Object>> list = childList
						.get(i);
				int count = list.size();
				for (int j = 0; j < count; j++) {
					Course course = (Course) list.get(j).get("course");
					TorStat torStat = Whatyurls.myController
							.getTorrentState(course.torname);
					if (torStat == null)
						continue;
					if (torStat.percentDone < 1 && torStat.activity != TorStat.TR_STATUS_DOWNLOAD) {
						Whatyurls.myController.startDownloading(course,
								course.filename, false);
					}
				}
			}
		}else
			Toast.makeText(getActivity(),"3G网络不允许下载，您可在设置中调整",
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * Adds up the speed of every incomplete, actively downloading row and child. Totals above 1000
	 * are divided by 1000 and labelled MBps, e.g. 2500 gives "2.5 MBps", while exactly 1000 gives
	 * "1000.0 KBps".
	 */
	private String getTotalSpeed() {
		int speed = 0;
		DecimalFormat df_one = new DecimalFormat("######0.0");
		int len = group.size();
		for (int i = 0; i < len; i++) {
			Course course = (Course) group.get(i).get("course");
			TorStat torStat = Whatyurls.myController
					.getTorrentState(course.torname);
			if (torStat == null)
				continue;
			if (torStat.percentDone < 1 && torStat.activity == TorStat.TR_STATUS_DOWNLOAD) {
				speed += torStat.speed;
			}
		}
		len = childList.size();
		for (int i = 0; i < len; i++) {
			ArrayList<LinkedHashMap<String, Object>> list = childList.get(i);
			int count = list.size();
			for (int j = 0; j < count; j++) {
				Course course = (Course) list.get(j).get("course");
				TorStat torStat = Whatyurls.myController
						.getTorrentState(course.torname);
				if (torStat == null)
					continue;
				if (torStat.percentDone < 1 && torStat.activity == TorStat.TR_STATUS_DOWNLOAD) {
					speed += torStat.speed;
				}
			}
		}
		if (speed > 1000)
			return df_one.format(speed / 1000.0) + " MBps";
		else
			return df_one.format(speed) + " KBps";
	}

	/**
	 * Pauses every incomplete row and child that is downloading or waiting; those without torrent
	 * state are skipped.
	 */
	private void pauseAll() {
		int len = group.size();
		for (int i = 0; i < len; i++) {
			Course course = (Course) group.get(i).get("course");
			TorStat torStat = Whatyurls.myController
					.getTorrentState(course.torname);
			if (torStat == null)
				continue;
			if (torStat.percentDone < 1
					&& (torStat.activity == TorStat.TR_STATUS_DOWNLOAD || torStat.activity == TorStat.TR_STATUS_DOWNLOAD_WAIT)) {
				Whatyurls.myController.pauseDownloading(course);
			}
		}
		len = childList.size();
		for (int i = 0; i < len; i++) {
			ArrayList<LinkedHashMap<String, Object>> list = childList.get(i);
			int count = list.size();
			for (int j = 0; j < count; j++) {
				Course course = (Course) list.get(j).get("course");
				TorStat torStat = Whatyurls.myController
						.getTorrentState(course.torname);
				if (torStat == null)
					continue;
				if (torStat.percentDone < 1
						&& (torStat.activity == TorStat.TR_STATUS_DOWNLOAD || torStat.activity == TorStat.TR_STATUS_DOWNLOAD_WAIT)) {
					Whatyurls.myController.pauseDownloading(course);
				}
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pause:
			pauseAll();
			break;
		case R.id.start:
			if (isPad)
				startAll();
			else {
				// On phones a single button alternates between starting and pausing everything,
				// and its label is switched to match.
				isStarted = !isStarted;
				if (isStarted) {
					startAll();
					startBtn.setText("全部暂停");
				} else {
					pauseAll();
					startBtn.setText("全部开始");
				}
			}
			break;
		}
	}

	/**
	 * Holds the fragment only weakly, so queued messages do not keep it alive; messages that
	 * arrive after it has been collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<DownloadFragment> mFragment;

		MyHandler(DownloadFragment fragment) {
			mFragment = new WeakReference<DownloadFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			
			DownloadFragment fragment =mFragment.get();
			if(fragment==null){
				return;
			}
			super.handleMessage(msg);
			try{
			if (msg.what == 1) {
				// The adapter is created lazily on the first message 1, over the shared group and
				// childList objects that initList fills in place.
				if (fragment.adapter == null) {
					fragment.adapter = new DownFragmentAdapter(fragment.getActivity(),
							fragment.group, fragment.childList, fragment.isPad);
					fragment.lv.setAdapter(fragment.adapter);
				} else
					fragment.adapter.notifyDataSetChanged();
			} else if (msg.what == 2) {
				// Null texts and non-positive percentages are skipped, so the previous values stay
				// on screen.
				String tmp = fragment.useSpace();
				if (tmp != null)
					fragment.use.setText(tmp);
				tmp = fragment.remainSpace();
				if (tmp != null)
					fragment.left.setText(tmp);
				float f = fragment.remainSpaceInPercent();
				if (f > 0)
					fragment.bar.setProgress((int) f);
				fragment.speedV.setText(fragment.getTotalSpeed());
				if (fragment.adapter != null)
					fragment.adapter.notifyDataSetChanged();
			} else if (msg.what == 10) {
				// The fragment may already be detached when a worker's error message arrives.
				if (fragment.getActivity() != null)
					Toast.makeText(fragment.getActivity(),
							"获取子目录错误", Toast.LENGTH_SHORT).show();
			}
			}catch(Exception e){
				// Any exception in a branch is logged instead of crashing the main thread.
				Log.e("tag", "pad download fragment\n"+e.toString());
			}
		}
	}
}
