/*
 * Plays a downloaded course lecture as a local video. It finds the file by replacing the trailing
 * index.htm of the passed URL with video.mp4, then resumes at the lecture's saved position. A
 * one-second timer task reads download progress and posts it to a weak-referenced handler, which
 * updates the progress bar, percent and speed views; if a watermark flag is set, a second task
 * shows a welcome toast every 30 seconds. Play and pause callbacks record pause spans, and
 * pressing back folds the elapsed study time into the shared lecture item before closing.
 */
package fz.autrack.com.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.TorStat;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;

import fz.autrack.com.adapter.ImsAdapter;
import fz.autrack.com.item.Course;
import fz.autrack.com.item.ImsItem;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.view.MyVideoView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PageBigVideo extends Activity implements MediaPlayer.OnPreparedListener {
	private Context context;
	private Course course;
	private ImsItem clecture;
	private MyVideoView vv;
	private ProgressDialog m_pDialog;
	private String videoPath;
	private Handler handler;
	private TextView speed;
	private TextView percent;
	private ProgressBar bar;
	private String torName;

	/**
	 * Duration in milliseconds, read in onPrepared; the completion check multiplies it by part,
	 * the fraction of the video that must be studied.
	 */
	private long videoLen;
	/**
	 * Resume position in seconds, parsed from the lecture's location; 0 means play from the start.
	 */
	private int mark;
	private double part;
	private long stayTime = 0;
	private boolean started;
	private long startTime;
	/**
	 * pauseTotal sums finished pause spans in milliseconds, while pause holds the start time of an
	 * open pause, or 0 when playing.
	 */
	private long pauseTotal;
	private long pause;

	/**
	 * Stays true until the timer is scheduled, so back only cancels a timer that onCreate actually
	 * started.
	 */
	private boolean cancel=true;
	
	@Override
	public void onResume() {
	    super.onResume();
	    String className=this.getClass().getName();
	    // Reports the simple class name, e.g. "fz.autrack.com.ui.PageBigVideo" becomes
	    // "PageBigVideo".
	    MobclickAgent.onPageStart(className.substring(className.lastIndexOf(".")+1,className.length()));
	    MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    String className=this.getClass().getName();
	    
	    MobclickAgent.onPageEnd(className.substring(className.lastIndexOf(".")+1,className.length()));
	    MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the shared timer stops both the progress task and the welcome task.
		timer.cancel();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bigvideo);
		
		context=this;
		course=((CrashApplication)((Activity)context).getApplication()).getCourse();
		if (Whatyurls.info.username.length()==0||course== null){
			this.finish();
			return;
		}

		Bundle extras = getIntent().getExtras();
		String tmp = extras.getString("url");
		part=extras.getDouble("part");

		torName=extras.getString("torName");

		// For example ".../lec1/index.htm" becomes ".../lec1/video.mp4"; any URL without index.htm
		// closes the page with a toast.
		if (!tmp.contains("index.htm")) {
			Toast.makeText(this, "课件类型判断有误，请稍后重试，或重新下载课件", Toast.LENGTH_LONG).show();
			finish();
		} else {
			tmp = tmp.substring(0, tmp.indexOf("index.htm"));
			videoPath = tmp + "video.mp4";
			Log.i("tag", "big video path " + videoPath);


			vv = (MyVideoView) findViewById(R.id.video);
			vv.setOnPreparedListener(this);
			vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer arg0) {
					Toast.makeText(context, "播放完了", Toast.LENGTH_SHORT).show();
				}
			});
			vv.setPlayPauseListener(new MyVideoView.PlayPauseListener() {

				@Override
				public void onPlay() {
					// Set only on the first play, so resuming after a pause does not restart the
					// study clock.
					if (startTime==0)
						startTime=System.currentTimeMillis();
					if (pause!=0){
						// Turns the stored pause start into the pause's length before adding it to
						// the total.
						pause=System.currentTimeMillis()-pause;
						pauseTotal+=pause;
						pause=0;
					}
				}

				@Override
				public void onPause() {

					pause=System.currentTimeMillis();
				}
			});
			vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (m_pDialog != null && m_pDialog.isShowing()) {
						m_pDialog.dismiss();
					}
					String info;
					switch (what) {
						case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
							info = "视频服务已关闭";
							break;
						case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
							info = "视频文件错误";
							break;
						default:
							// Unrecognised errors are split by the extra code, compared against
							// the constant declared at the end of the class.
							if (extra == MEDIA_ERROR_UNSUPPORTED) {
								info = "不支持的视频格式";
							} else {
								info = "未知错误";
							}
					}
					ExitDialog("无法播放视频, " + info);
					return true;
				}
			});
			handler = new MyHandler(this);
			speed = (TextView) findViewById(R.id.speed);
			bar = (ProgressBar) findViewById(R.id.arrange_ProgressBar);
			percent = (TextView) findViewById(R.id.downloadpercent);
			percent.setTextColor(Color.WHITE);

			// The lecture being played is read from a static field of the adapter, and
			// addStudyTime later updates this shared object.
			clecture=ImsAdapter.child;

			tmp = clecture.location;
			// An unparsable location is ignored, leaving mark at 0.
			if (!tmp.equals("")) {
				try {
					mark = Integer.parseInt(tmp);
				} catch (Exception e) {
				}
			}

			vv.setVideoURI(Uri.parse(videoPath));
			vv.setMediaController(new MediaController(this));
			vv.requestFocus();

			vv.postInvalidateDelayed(100);
			vv.start();

			// This spinner is dismissed in onPrepared, or in the error listener if playback fails.
			m_pDialog = new ProgressDialog(this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setTitle("提示");
			m_pDialog.setMessage("打开课程...");
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCanceledOnTouchOutside(false);
			m_pDialog.show();

			cancel=false;
			timer.schedule(task, 1000, 1000);


			if (Whatyurls.info.getShowWater(0)){
				nick=Whatyurls.info.nickName;
				int len=Whatyurls.info.username.length();
				// For a username "abcdefgh" (length 8), substring(3,7) appends "defg" to the
				// nickname.
				if (len>5){
					nick+=Whatyurls.info.username.substring(len-5,len-1);
				}
				timer.schedule(task2,1000,30000);
			}
			stayTime = System.currentTimeMillis();
		}
	}
	
	private void ExitDialog(String info) {
		// Skips the dialog once the activity is finishing, since it could not be shown.
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);//定义一个弹出框对象

			builder.setTitle(info);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.create().show();
		}
	}
	@Override
	public void onPrepared(MediaPlayer player) {
		if (m_pDialog != null && m_pDialog.isShowing()) {
			m_pDialog.dismiss();
		}

		videoLen=vv.getDuration();
		started=true;
		if (mark!=0){
			// mark is in seconds, so 90 seeks to 90000 ms.
			vv.seekTo(mark*1000);
		}
	}
	/**
	 * Splits milliseconds into zero-padded fields, dropping whole days; 3725000 ms gives
	 * "01:02:05".
	 */
	private String formatTime(long mss){
		long hours = (mss % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
		long minutes = (mss % (1000 * 60 * 60)) / (1000 * 60);
		long seconds = (mss % (1000 * 60)) / 1000;
		String hour;
		String min;
		String s;
		if (hours>=10)
			hour=""+hours;
		else
			hour="0"+hours;
		if (minutes>=10)
			min=""+minutes;
		else
			min="0"+minutes;
		if (seconds>=10)
			s=""+seconds;
		else
			s="0"+seconds;
		return hour + ":" + min + ":" + s;
	}

	/**
	 * Parses a "HH:mm:ss" time, dropping any fraction, adds add milliseconds, and returns the new
	 * time as text with one tenths digit plus the total in milliseconds; it returns null if
	 * parsing fails. For example, add 1500 to "00:00:10.3": 10000 + 1500 = 11500, giving
	 * "00:00:11.5" and 11500.
	 */
	protected Object[] addStudyTime(long add,String time) {
		Object[] value = new Object[2];
		String s=time;
		if (time.contains("."))
			s=time.substring(0,time.indexOf("."));
		try {
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
			java.util.Date mydate = df.parse(s);
			Calendar cal = Calendar.getInstance();
			cal.setTime(mydate);
			long sum = cal.get(Calendar.SECOND);// 秒
			sum+=cal.get(Calendar.MINUTE)*60;
			sum+=cal.get(Calendar.HOUR_OF_DAY)*60*60;
			sum=sum*1000+add;

			value[1]=sum;
			// 500 ms gives 0.5f, whose text "0.5" has the tenths digit at index 2.
			String tmp=String.valueOf((sum%1000)/1000f);
			value[0] = formatTime(sum)+"."+tmp.charAt(2);
		} catch (Exception e) {
			Log.e("tag","add time error "+e.toString());
			return null;
		}
		return value;
	}

	private void addStudyTime(){
		// Study time is wall time since the first play minus all pause spans. If the user pauses
		// and then presses back while paused, the open pause span is subtracted too.
		long value=System.currentTimeMillis()-startTime-pauseTotal;
		if (pause!=0)
			value-=System.currentTimeMillis()-pause;
		if (value>0) {
			Object[] obj = addStudyTime(value, clecture.total);
			clecture.total = obj[0].toString();
			// Once completed, a lecture stays completed; with videoLen 600000 and part 0.8, a
			// total of 480000 ms or more completes it.
			if (!clecture.status.equals("completed")) {
				if ((long)obj[1] >= videoLen * part)
					clecture.status = "completed";
				else
					clecture.status = "incomplete";

			}
			clecture.session = (addStudyTime(value, clecture.session))[0].toString();
			clecture.uncommit = (addStudyTime(value, clecture.uncommit))[0].toString();
			int t = vv.getCurrentPosition();
			if (t > 0) {
				// Stopping within the last 10 seconds resets the resume point to 0, so the next
				// visit starts from the beginning.
				if ((int) videoLen - vv.getCurrentPosition() < 10000) {
					clecture.location = "0";
				} else {
					clecture.location = vv.getCurrentPosition() / 1000 + "";
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (!cancel)
				timer.cancel();
			// Study time is only counted once the video was prepared, because videoLen and the
			// player position are only set from then on.
			if (started){
				addStudyTime();

				Handler h=Whatyurls.myController.getHandler();
				if (h!=null){
					h.sendEmptyMessage(312);
				}
			}
			// Seconds spent on the page since onCreate, counting time before playback began.
			if (stayTime>0){
				int tmp=(int)((System.currentTimeMillis()-stayTime)/1000);
				if (tmp>0)
					((CrashApplication)getApplication()).recordFile(tmp);
			}
			finish();
			return true;
		}
		return false;
	}
	/**
	 * Holds the activity weakly, so queued timer messages do not keep a closed activity alive;
	 * what 5 carries progress in arg1 and speed in arg2, and what 10 asks for the welcome toast.
	 */
	static class MyHandler extends Handler {
		private final WeakReference<PageBigVideo> mActivity;
		MyHandler(PageBigVideo activity) {
			mActivity = new WeakReference<PageBigVideo>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			PageBigVideo activity=mActivity.get();
			if (activity!=null) {
				super.handleMessage(msg);
				if (msg.what == 5) {
					activity.bar.setProgress(msg.arg1);
					activity.percent.setText(msg.arg1 + "%");

					String s;
					DecimalFormat df_two = new DecimalFormat("######0.0");
					// A speed above 1000 is shown in MBps, so 2500 shows as "2.5 MBps".
					if (msg.arg2 > 1000)
						s = df_two.format(msg.arg2 / 1000.0) + " MBps";
					else
						s = df_two.format(msg.arg2) + " KBps";
					activity.speed.setText(s);
					// At 100% the polling task stops and the speed view is set to zero.
					if (msg.arg1 >= 100) {
						activity.speed.setText("0.0KBps");
						activity.task.cancel();
					}

				}
				else if (msg.what==10)
					Toast.makeText(activity, "欢迎"+activity.nick+"学习课程", Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * One timer runs both tasks on its own thread, which is why they post to the handler rather
	 * than touching views.
	 */
	private Timer timer =new Timer();
	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
			// A local course counts as fully downloaded.
			if (course.torname != null && course.torname.equals("local")) {
				Message msg = new Message();
				msg.what = 5;
				msg.arg1 = 100;
				msg.arg2 = 0;
				handler.sendMessage(msg);
			} else {
				TorStat s = Whatyurls.myController.getTorrentState(torName);
				if (s == null) {
					Message msg = new Message();
					msg.what = 5;
					msg.arg1 = 0;
					msg.arg2 = 0;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 5;
					// percentDone is used as a fraction and scaled to a percent.
					msg.arg1 = (int) (s.percentDone * 100);
					msg.arg2 = (int) s.speed;
					handler.sendMessage(msg);
				}
			}
		}
	};
	private String nick="";
	/**
	 * Only scheduled when the watermark flag is set, every 30 seconds.
	 */
	private TimerTask task2=new TimerTask() {
		@Override
		public void run() {
			handler.sendEmptyMessage(10);
		}
	};
	final int MEDIA_ERROR_UNSUPPORTED = -1010;
}
