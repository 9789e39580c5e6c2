/*
 * Plays a course video next to a wtx stream that the native JNIClass handles, with a chapter list
 * built from media.xml. onCreate derives every URL from the intent's base path. The first onResume
 * shows a spinner and calls init, which starts the wtx download, a progress timer and two worker
 * threads: one parses media.xml into list and the group/child tree, the other reads the wtx
 * trailer through HTTP range requests. Timer tasks and worker threads report back by posting
 * numbered messages to handler rather than updating widgets. sync maps the playback position back
 * to a list entry, and the flags started, paused, isChanging and cancel gate playback, seeking and
 * teardown.
 */
package fz.autrack.com.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.TorStat;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;
import com.jalnorio.wtxplayer.JNIClass;

import fz.autrack.com.adapter.ImsAdapter;
import fz.autrack.com.adapter.LevelListAdapter;
import fz.autrack.com.item.Course;
import fz.autrack.com.item.ListItem;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.DownloadWtx;
import fz.autrack.com.util.NetUtil;
import fz.autrack.com.util.WtxSAXHandler;
import fz.autrack.com.view.CYRotateView;
import fz.autrack.com.view.CustomVideoView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WtxBaseActivity extends BaseActivity {
	/**
	 * Playback position in milliseconds, written by the tick task and the seek threads and read by
	 * sync.
	 */
	private int current;
	private float scale;
	/**
	 * Start offset in seconds, taken first from the lecture location and then possibly overwritten
	 * by getList; startVideo seeks to it when it is positive.
	 */
	private int mark;
	private int position;
	private long startTime;

	private boolean isFirst = true;
	protected int paused = 1;	//播放时为0，暂停为1
	/**
	 * Set when a seek-bar drag begins while another seek is running, so that the matching stop
	 * event is dropped.
	 */
	private boolean ignore = false;
	/**
	 * True until playback starts for the first time; timers and the total-time poll are set up
	 * only then, and every later start re-feeds the trailer buffers to the native side.
	 */
	protected boolean flag = true;
	protected boolean downloadOver = false;
	protected boolean isChanging = false;
	protected boolean downloadOK = false;
	/**
	 * Whether playback is running; startVideo flips it, and videoOver and the stop branch clear
	 * it.
	 */
	private boolean started = false;

	/**
	 * Flat chapter list in media.xml order; group and child are views over the same items and must
	 * keep that order for listItemClick's index arithmetic.
	 */
	protected List<ListItem> list = new ArrayList<ListItem>();
	private long stayTime = 0;
	/**
	 * Index into list of the entry being played, or -1 after a search so the next sync redraws the
	 * highlight.
	 */
	protected int currentlist;

	private Course course;

	protected String path = Environment.getExternalStorageDirectory().getAbsolutePath();
	protected String videoPath;
	private String mediaPath, wtxPath;
	protected int fileSize;
	private String settingPath;
	private String torName;

	protected List<ListItem> group = new ArrayList<ListItem>();
	/**
	 * child.get(i) holds the sub-entries of group.get(i), so the two lists always grow and clear
	 * together.
	 */
	protected List<LinkedList<ListItem>> child = new ArrayList<LinkedList<ListItem>>();
	protected CYRotateView rotate;
	protected CustomVideoView vv;
	protected Button startBtn, pauseBtn;
	protected TextView currentTv, titleTv;
	protected SeekBar seekbar;
	protected ExpandableListView lv;
	protected ImageView image;
	protected LevelListAdapter adapter;
	protected byte[] fileEndData, fileEndObj;
	protected byte[] picbuff;

	private Timer timer = new Timer();
	/**
	 * True before init and after teardown; it makes startVideo a no-op and ensures timer.cancel
	 * runs only once.
	 */
	private boolean cancel = true;
	
	private ProgressDialog m_pDialog;
	
	/**
	 * Runs every second once playback starts and reconciles the video position with the native
	 * play time. If the video is ahead, the native time is reflected below itself: video 5000,
	 * native 4000 gives 3000, and a positive result replaces current before message 3 is posted.
	 */
	private TimerTask task = new TimerTask()
	{
		@Override
		public void run()
		{
			if (paused != 1 && !isChanging)
			{
				try
				{
					current = vv.getCurrentPosition();

					int tmp = JNIClass.getPlayTime();

					if (current > tmp)
					{
						tmp = 2 * tmp - current;
					}
					if (tmp > 0)
					{
						current = tmp;
					}
					
					handler.sendEmptyMessage(3);
				}
				catch (Exception e)
				{
				}
			}
		}

	};
	
	/**
	 * Posts download progress as message 15 every 2 s: arg1 is percent and arg2 is speed. A local
	 * course always reports 100 and 0, and a missing torrent state reports 0 and 0. percentDone
	 * 0.456 becomes 45.
	 */
	protected TimerTask task2 = new TimerTask()
	{
		@Override
		public void run()
		{
			Message msg = new Message();
			msg.what = 15;
			if (course.local)
			{
				msg.arg1 = 100;
				msg.arg2 = 0;
			}
			else
			{
				TorStat torStat = Whatyurls.myController.getTorrentState(torName);
				if (torStat == null)
				{
					msg.arg1 = 0;
					msg.arg2 = 0;
				}
				else
				{
					msg.arg1 = (int)(torStat.percentDone*100);
					msg.arg2 = (int)torStat.speed;
				}
			}
			
			if (handler != null)
			{
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * Posts message 16 every 30 s; it is scheduled only when the watermark setting is on.
	 */
	private TimerTask task3 = new TimerTask()
	{
		@Override
		public void run()
		{
			if (handler != null)
			{
				handler.sendEmptyMessage(16);
			}
		}

	};

	/**
	 * Turns the flat list into a two-level tree. Levels are shifted so the first item sits at
	 * level 0, and anything below 0 is clamped to 0. Each level-0 item opens a new group, and
	 * every deeper item goes into the latest group's children. With levels 2,3,3,2 the result is
	 * two groups, the first holding two children. Blank titles are replaced in place.
	 */
	private void getLevelList()
	{
		if (!list.isEmpty())
		{
			LinkedList<ListItem> tmp = null;
			
			int offset = list.get(0).level;
			offset = 0 - offset;
			for (int i = 0; i < list.size(); i++)
			{
				ListItem item =  list.get(i);
				int level = item.level + offset;
				if (item.title.trim().isEmpty())
				{
					item.title = "无标题";
				}
				if (level < 0)
				{
					level = 0;
				}
				if (level == 0)
				{
					group.add(item);
					tmp = new LinkedList<ListItem>();
					child.add(tmp);
				}
				else if (tmp != null)
				{
					tmp.add(item);
				}
			}
		}
	}

	protected TextWatcher watcher = new TextWatcher()
	{
		public void afterTextChanged(Editable s)
		{
			String key = s.toString().trim().toLowerCase(Locale.US);
			doSearch(key);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	};

	/**
	 * An empty key rebuilds the normal tree. Any other key shows a single synthetic group with
	 * time -1, whose children are the case-insensitive title matches. Nothing happens until
	 * adapter exists.
	 */
	private void doSearch(String key)
	{
		if (adapter != null)
		{
			group.clear();
			child.clear();

			if (!key.isEmpty())
			{
				LinkedList<ListItem> tmp = new LinkedList<ListItem>();
				for (int i = 0; i < list.size(); i++)
				{
					if (list.get(i).getTitle().toLowerCase(Locale.US).contains(key))
					{
						tmp.add(list.get(i));
					}
				}

				child.add(tmp);

				ListItem item = new ListItem();
				item.title = "搜索";
				item.time = -1;

				group.add(item);
			}
			else
			{
				getLevelList();
			}
			currentlist = -1;

			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Before the first start this toggles by clicking the start button. Otherwise it flips paused,
	 * drives the video view and tells the native side; pstart and plong add up the time spent
	 * paused across resumes.
	 */
	protected void pauseVideo()
	{
		if (!started)
		{
			pauseBtn.setBackgroundResource(R.drawable.pause_button);
			startBtn.performClick();
		}
		else
		{
			if (paused == 0)
			{
				paused = 1;
				pauseBtn.setBackgroundResource(R.drawable.play_button);
				vv.pause();
				pstart = System.currentTimeMillis();
			}
			else
			{
				paused = 0;
				pauseBtn.setBackgroundResource(R.drawable.pause_button);
				vv.start();
				
				if (pstart > 0)
				{
					plong += (System.currentTimeMillis() - pstart);
				}
			}
			JNIClass.pause(paused);
		}
	}
	
	/**
	 * Acts as a toggle: when started it stops both the native side and the video and rewinds to 0.
	 */
	protected void startVideo()
	{
		if (cancel)
		{
			return;
		}
		if (!started)
		{
			started = true;
			if (downloadOver)
			{
				JNIClass.setDownloadSize(fileSize);
			}
			// The native side was stopped by an earlier stop, so it is re-initialised with the
			// trailer buffers read in initFileEnd. On the first start onPrepared has already done
			// this.
			if (!flag)
			{
				JNIClass.getFileEndObj(fileEndObj, fileEndObj.length);
				JNIClass.initFileEnd(fileEndData, fileEndData.length);
				JNIClass.init(path+"/jalnorioCourses/record_file/video.wtx", fileSize);
			}
			if (flag)
			{
				flag = false;
				image.setBackgroundColor(Color.TRANSPARENT);
				// A TimerTask can be scheduled only once, and scheduling it again throws
				// IllegalStateException, which is why this block is guarded by flag.
				timer.schedule(task, 0, 1000);
				if (Whatyurls.info.getShowWater(0))
				{
					nick = Whatyurls.info.nickName;
					int tmp = Whatyurls.info.username.length();
					if (tmp > 5)
					{
						// Appends part of the username to the nick. For a username of length 8,
						// substring(3, 7) takes the characters at indices 3 to 6.
						nick += Whatyurls.info.username.substring(tmp - 5, tmp - 1);
					}
					timer.schedule(task3, 1000, 30000);
				}

				// Polls the native total time every 500 ms until it is positive, then posts it as
				// message 4.
				Thread thread = new Thread()
				{
					@Override
					public void run()
					{
						int tmp;
						while (true)
						{
							tmp = JNIClass.getTotleTime();	//获取总时间
							if (tmp > 0)
							{
								break;
							}
							try
							{
								Thread.sleep(500);
							}
							catch (Exception e)
							{
							}
						}
						Message msg = new Message();
						msg.what = 4;
						msg.arg1 = tmp;
						if (handler != null)
						{
							handler.sendMessage(msg);
						}
					}

				};
				thread.start();
			}
			
			vv.start();
			if (mark > 0)
			{
				Thread thread2 = new Thread()
				{
					@Override
					public void run()
					{
						// mark is in seconds while the native seek and message 5 use milliseconds.
						current = mark * 1000;
						JNIClass.seek(mark * 1000);
						Message msg = new Message();
						msg.what = 5;
						msg.arg1 = mark * 1000;
						if (handler != null)
						{
							handler.sendMessage(msg);
						}
					}

				};
				thread2.start();
			}
		}
		else
		{
			started = false;
			JNIClass.setLoadOver();
			JNIClass.stop();
			vv.pause();
			vv.seekTo(0);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The spinner and init run only on the first resume; onPrepared or onError dismisses the
		// spinner.
		if (isFirst)
		{
			isFirst = false;
			
			m_pDialog = new ProgressDialog(this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setTitle("提示");
			m_pDialog.setMessage("打开课程...");
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCanceledOnTouchOutside(false);
			m_pDialog.show();
			
			init();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// A cancelled result from request 0 toggles pause through the pause button.
		if (requestCode == 0 && resultCode == RESULT_CANCELED)
		{
			pauseBtn.performClick();
		}
	}

	protected void setVideo()
	{
		vv.setVideoURI(Uri.parse(videoPath));
		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{

			@Override
			public void onPrepared(MediaPlayer mp)
			{
				if (m_pDialog != null && m_pDialog.isShowing())
				{
					m_pDialog.dismiss();
				}
				
				startTime = System.currentTimeMillis();
				videoLen = vv.getDuration();
				paused = 0;
				// Initialises the native reader as soon as the video is ready, so the first
				// startVideo can skip its own init.
				JNIClass.init(path + "/jalnorioCourses/record_file/video.wtx", fileSize);
			}
		});
		vv.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				if (m_pDialog != null && m_pDialog.isShowing())
				{
					m_pDialog.dismiss();
				}
				ExitDialog("无法播放视频！");
				return true;
			}
		});
	}

	private void init()
	{
		// With no course there is nothing to play, so the activity closes before any download or
		// thread starts.
		course = ((CrashApplication)getApplication()).getCourse();
		if (course == null)
		{
			finish();
		}
		else
		{
			JNIClass.newSource();
			DownloadWtx down = new DownloadWtx(wtxPath, handler, 0);
			down.start();
			timer.schedule(task2, 1000, 2000);
			
			// Clearing cancel here is what lets startVideo run, and lets back or exit cancel the
			// timer.
			cancel = false;
			stayTime = System.currentTimeMillis();
			new Thread()
			{
				@Override
				public void run()
				{
					Looper.prepare();
					
					getList();
				}
			}.start();
			new Thread()
			{
				@Override
				public void run()
				{
					Looper.prepare();
					initFileEnd();
				}
			}.start();
		}
	}

	private void getScale(Context context)
	{
		scale = context.getResources().getDisplayMetrics().density;
	}
	private long recordTime;
	protected String nick;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getScale(this);
		
		lecture = ImsAdapter.parent;
		clecture = ImsAdapter.child;
		
		Bundle extras = getIntent().getExtras();
		// Only single-lecture launches take a start offset from the lecture location; a
		// non-numeric location leaves mark at 0.
		isSingle = extras.getBoolean("single");
		String tmp = "";
		if (isSingle)
		{
			tmp = clecture.location;
		}
		if (!tmp.equals(""))
		{
			try
			{
				mark = Integer.parseInt(tmp);
			}
			catch (Exception e)
			{
			}
		}
		// The base path is joined directly to file names, so it has to end with a separator.
		String base = extras.getString("path");
		torName = extras.getString("torName");
		videoPath = base + "video.mp4";
		wtxPath = base + "video.wtx";
		mediaPath = base + "media.xml";
		settingPath = base + "video.wtxsettings";
		
		part = extras.getDouble("part");
		Log.i("tag", "base: " + base + ", part: " + part + ", single: " + isSingle);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean back = false;
		// Only the first press of back is handled. It tears down the timer and native player,
		// records study time since startTime, and adds the whole stay in seconds to the
		// application's record. Other keys return false.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
		{
            if (!cancel)
            {
				timer.cancel();
				cancel = true;
            }
            JNIClass.setLoadOver();
            JNIClass.stop();
			recordTime = startTime > 0 ? System.currentTimeMillis() - startTime : 0;
			if (clecture != null)
			{
				addStudyTime(recordTime);
			}

			// The controller is notified only if playback was ever started.
			if (!flag)
			{
				Handler handler = Whatyurls.myController.getHandler();
				if (handler != null)
				{
					handler.sendEmptyMessage(312);
				}
			}

        	if (stayTime > 0)
        	{
        		int total = (int)((System.currentTimeMillis() - stayTime) / 1000);
        		if (total > 0)
        		{
        			((CrashApplication)getApplication()).recordFile(total);
        		}
        	}

			finish();

			back = true;
		}
		return back;
	}
	
	protected void addStudyTime(long add)
	{
		boolean ispause = false;
		if (paused == 1)
		{
			ispause = true;
		}
		addStudyTime(add, ispause, currentlist, list, null, vv.getCurrentPosition());
	}

	// 获取media.xml
	protected void getList()
	{
		try
		{
			String html = NetUtil.getHtml_data(mediaPath);
			// Removes a stylesheet processing instruction before the text reaches the SAX parser.
			html = html.replace("<?xml:stylesheet type=\"text/xsl\" href=\"../../model/mediaplayer.xsl\"?>", "");
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xr = parser.getXMLReader();
			// Passes the name of the folder holding media.xml: for .../a/b/media.xml this is "b".
			String path = mediaPath.substring(0, mediaPath.lastIndexOf("/"));
			path = path.substring(path.lastIndexOf("/") + 1);
			WtxSAXHandler mhandler = new WtxSAXHandler(list, path);
			xr.setContentHandler(mhandler);
			xr.parse(new InputSource(new ByteArrayInputStream(html.getBytes())));
			mhandler.getResult();

			int i, len = list.size();
			
			// 时间为-1的条目并入下一条的标题后移除
			for (i = 0; i < len; i++)
			{
				// An entry with time -1 gives its title to the next entry and is then removed. i
				// and len step back so the shifted item is checked too. [A(-1), B(10)] becomes
				// [AB(10)], and a trailing -1 entry is just dropped.
				if (list.get(i).time == -1)
				{
					String s = list.get(i).title;
					if (s != null && i < len - 1)
					{
						list.get(i + 1).title = s + list.get(i + 1).title;
					}
					list.remove(i);
					i--;
					len--;
				}
			}
			
			len = list.size();
			for (i = 0; i < len; i++)
			{
				// The entry whose image matches the lecture's sid sets the start mark; the seconds
				// value is truncated to an int.
				if (clecture != null && clecture.sid.equals(list.get(i).image))
				{
					mark = (int)list.get(i).time;
					break;
				}
			}
			
			getLevelList();

			if (handler != null)
			{
				handler.sendEmptyMessage(6);
			}
		}
		catch (Exception e)
		{
			Message msg = new Message();
			msg.what = 7;
			msg.obj = "解析media.xml错误";
			if (handler != null)
			{
				handler.sendMessage(msg);
			}
		}
	}
	
	protected int dip2px(double dpValue)
	{
		// Rounds to the nearest pixel: at density 1.5, 3 dp gives 4.5 + 0.5, which is 5 px.
		return (int) (scale * dpValue + 0.5);
	}

	/**
	 * Copies the URL's body to path in 1 KB chunks, and refuses to start when the server reports
	 * no content length.
	 */
	protected void down_file(String url, String path) throws Exception
	{
		URL myURL = new URL(url);
		URLConnection conn = myURL.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		int fileSize = conn.getContentLength();// 根据响应获取文件大小
		if (fileSize <= 0) throw new RuntimeException("无法获知文件大小 ");
		
		File file = new File(path + "/jalnorioCourses/record_file/video.wtxsettings");
		Log.i("tag", fileSize + ", " + file.length());
		if (is == null) throw new RuntimeException("stream is null");
		FileOutputStream fos = new FileOutputStream(path);
		// 把数据存入路径+文件名
		byte buf[] = new byte[1024];
		int numread;
		while ((numread = is.read(buf)) != -1)
		{
			fos.write(buf, 0, numread);
		}
		is.close();
		fos.flush();
		fos.close();
	}
	
	/**
	 * Reads the wtx trailer with three ranged GETs. The last 4 bytes give its offset as
	 * little-endian: bytes 10 27 00 00 mean 10000. From there, toRead() bytes form the object
	 * header, and getFileEndObj returns the length of the data block that follows. With toRead 64
	 * the header is bytes 10000 to 10063 and the data starts at 10064.
	 */
	protected void initFileEnd()
	{
		try
		{
			String url = wtxPath;
			Log.i("tag", "url is " + url);
			URL myURL = new URL(url);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			// The body stream is opened only to learn the total length, which fixes where the last
			// 4 bytes are.
			fileSize = conn.getContentLength();
			is.close();
			is = null;
			
			Log.e("tag", "filesize is " + fileSize);
			
			int size = 4;
			int location;
			
			// 文件最后4字节为文件尾数据的起始位置（小端）
			HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(
					url).openConnection();
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setRequestProperty("RANGE", "bytes=" + (fileSize - size) + "-"
					+ (fileSize - 1));
			BufferedInputStream bis = new BufferedInputStream(
					httpURLConnection.getInputStream());
			byte[] b = new byte[size];
			new DataInputStream(bis).readFully(b);
			bis.close();
			bis = null;
			httpURLConnection = null;

			location = b[0] & 0xff | (b[1] & 0xff)<<8 | (b[2] & 0xff)<<16| (b[3] & 0xff)<<24;

			size = JNIClass.toRead();
			httpURLConnection = (HttpURLConnection) new URL(
					url).openConnection();
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setRequestProperty("RANGE", "bytes=" + location + "-"
					+ (location + size - 1));
			bis = new BufferedInputStream(
					httpURLConnection.getInputStream());
			fileEndObj = new byte[size];
			new DataInputStream(bis).readFully(fileEndObj);
			bis.close();
			bis = null;
			httpURLConnection = null;
			location += size;
	        size = JNIClass.getFileEndObj(fileEndObj, fileEndObj.length);

	        httpURLConnection = (HttpURLConnection) new URL(
					url).openConnection();
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setRequestProperty("RANGE", "bytes=" + location + "-"
					+ (location + size - 1));
	        bis = new BufferedInputStream(
					httpURLConnection.getInputStream());
	        fileEndData = new byte[size];
	        new DataInputStream(bis).readFully(fileEndData);
	        bis.close();
	        bis = null;
	        httpURLConnection = null;
	        JNIClass.initFileEnd(fileEndData, fileEndData.length);
			// Blocks this worker once a second until downloadOK is true, so message 10 follows
			// both the trailer read and that flag.
			while (!downloadOK)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
				}
			}
			if (handler != null)
			{
				handler.sendEmptyMessage(10);
			}
		}
		catch (Exception e)
		{
			Message msg = new Message();
			msg.what = 7;
			msg.obj = "课件初始化失败";
			if (handler != null)
			{
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Variant of initFileEnd that downloads the settings file to local storage and lets the native
	 * side parse it and return the file size.
	 */
	private void initFileEnd2()
	{
		try
		{
			String path = this.path + "/jalnorioCourses/record_file/video.setting";
			down_file(settingPath, path);
			fileSize = JNIClass.initFileEnd2(path);
			while (!downloadOK)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
				}
			}
			if (handler != null)
			{
				handler.sendEmptyMessage(10);
			}
		}
		catch (Exception e)
		{
			Message msg = new Message();
			msg.what = 7;
			msg.obj = "课件初始化失败";
			if (handler != null)
			{
				handler.sendMessage(msg);
			}
		}
	}

	// 跳到列表项对应的时间点
	protected void jump(final int position)
	{
		// Seeks are ignored before playback starts. A jump to another entry while a seek is in
		// flight is dropped, and the video is paused otherwise.
		if (!started)
		{
			return;
		}
		if (position != currentlist)
		{
			if (isChanging)
			{
				return;
			}
			else
			{
				isChanging = true;
				vv.pause();
			}
		}
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				Looper.prepare();
				
				// The cast binds to time before the multiply, so 12.7 s becomes 12000 ms.
				int tmp = (int) list.get(position).time * 1000;
				current = tmp;
				JNIClass.seek(tmp);
				Message msg = new Message();
				msg.what = 5;
				msg.arg1 = tmp;
				if (handler != null)
				{
					handler.sendMessage(msg);
				}
				
				// Cleared even when the jump targets the current entry, which never set the flag.
				isChanging = false;
			}

		};
		thread.start();
	}
	
	protected void listItemClick(int groupPosition, int childPosition, int typeindex)
	{
		if (!started)
		{
			return;
		}

		// Maps a tree click to a list index. Every earlier group counts itself plus its children.
		// With child counts [2,3], group 1 child 0 gives 2 + 1 + 1 + 0 = 4, and the group row
		// itself (child -1) gives 3.
		position = 0;
		for (int i = 0; i < groupPosition; i++)
		{
			position += child.get(i).size();
		}
		position += groupPosition + 1 + childPosition;
		// A search shows its matches as the children of one group of its own, not of list.
		if (childPosition >= 0 && !list.contains(group.get(groupPosition)))
		{
			position = list.indexOf(child.get(groupPosition).get(childPosition));
		}

		jump(position);
	}

	/**
	 * Modal error box whose only button stops the timer and native player and closes the activity.
	 */
	protected void ExitDialog(String info)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(info);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (!cancel)
				{
					timer.cancel();
					cancel = true;
				}
	            JNIClass.setLoadOver();
	            JNIClass.stop();
				finish();
			}
		});
		builder.create().show();
	}

	/**
	 * setLoadOver is called on both the success and failure paths.
	 */
	protected void buildPic()
	{
		try
		{
			if (picbuff != null)
			{
				rotate.toScreen(1);
				InputStream is = new ByteArrayInputStream(picbuff);
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				JNIClass.setLoadOver();
				Matrix matrix = new Matrix();
				// Halves both dimensions and flips the picture vertically: 800x600 becomes 400x300
				// upside down.
				matrix.setScale(1.0f / 2.0f, -1.0f / 2.0f);
				Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				image.setImageBitmap(newBitmap);
			}
		}
		catch (Exception e)
		{
			Log.e("tag", e.toString());
			
			JNIClass.setLoadOver();
		}
	}
	
	/**
	 * Resets to the stopped state, so the next start takes the re-initialising path.
	 */
	protected void videoOver()
	{
		started = false;
		pauseBtn.setBackgroundResource(R.drawable.play_button);
		JNIClass.stop();
		vv.pause();
		vv.seekTo(0);
		startBtn.setText("开始");
		
		Toast.makeText(this, "播放完了", Toast.LENGTH_LONG).show();
	}

	private boolean isSco(String title)
	{
		return isSco(title, list, currentlist, null, null);
	}

	/**
	 * Drag handling shares isChanging with jump, so only one seek runs at a time.
	 */
	public class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener
	{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			Log.e("draw_canvas", "seek bar start change");
			if (!isChanging)
			{
				isChanging = true;
				if (paused != 1)
				{
					vv.pause();
				}
			}
			else
			{
				ignore = true;
			}
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar)
		{
			if (ignore)
			{
				ignore = false;
				return;
			}
			// The seek-bar progress is in milliseconds because sync sets it from current.
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					Looper.prepare();
					
					int tmp = seekBar.getProgress();
					current = tmp;
					JNIClass.seek(tmp);
					Log.i("draw_canvas", tmp + ", " + JNIClass.getPlayTime());
					Message msg = new Message();
					msg.what = 5;
					msg.arg1 = tmp;
					if (handler != null)
					{
						handler.sendMessage(msg);
					}
					
					isChanging = false;
				}

			};
			thread.start();
		}
	}

	/**
	 * Skipped while a seek is running. Otherwise it finds the last entry whose start is strictly
	 * before current. With times 0, 30 and 60 s and current 45000, it gives index 1, and current 0
	 * gives index 0.
	 */
	protected void sync()
	{
		if (!isChanging)
		{
			currentTv.setText(formatTime(current));
			seekbar.setProgress(current);

			int i = 0, len = list.size();
			if (len > 0)
			{
				while (list.get(i).time * 1000 < current)
				{
					if (++i == len)
					{
						break;
					}
				}

				i--;

				if (i < 0)
				{
					i = 0;
				}
				// On a change of entry, study time is saved for the entry being left. The timer
				// restarts only when the new entry counts as a SCO. Quiz entries are not
				// highlighted, and the list scrolls to one row above the entry.
				if (i != currentlist)
				{
					recordTime = startTime > 0 ? System.currentTimeMillis() - startTime : 0;
					if (clecture != null)
					{
						addStudyTime(recordTime);
					}
					
					currentlist = i;

					if (isSco(list.get(i).image))
					{
						startTime = System.currentTimeMillis();
					}

					ListItem item = list.get(i);
					if (titleTv != null)
					{
						titleTv.setText(item.title);
					}
					if (!item.bquiz)
					{
						adapter.setCurrent(currentlist);
						adapter.notifyDataSetChanged();
						if (i > 0)
						{
							i--;
						}
						lv.setSelection(i);
					}
				}
			}
		}
	}
}
