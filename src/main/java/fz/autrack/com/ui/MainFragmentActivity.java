/*
 * Hosts the main tabbed screen, where four tab buttons and a swipeable pager (pages from
 * TestViewPagerAdapter) are kept on the same index. onCreate chooses the phone or pad layout from
 * the "screen" extra, hands a handler to the application and runs InitMain on a background thread.
 * When that thread finishes it sends message 44, which runs init() to wire the listeners, the
 * adapter and the starting tab. MyHandler brings messages from background work (update check,
 * download result, token failure, logout) onto the main thread. Exits go through myFinish, which
 * sets a result code.
 */
package fz.autrack.com.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.fragment.LocalFragmentNew;

import fz.autrack.com.adapter.TestViewPagerAdapter;
import fz.autrack.com.fragment.DownloadFragment;
import fz.autrack.com.fragment.PadMarketFragment;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.CheckToken;
import fz.autrack.com.util.CheckUpdate;
import fz.autrack.com.util.InitMain;
import fz.autrack.com.view.TestViewPage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class MainFragmentActivity extends FragmentActivity implements
		View.OnClickListener,PadMarketFragment.OnPadMarketFragmentBackListener {
	/**
	 * Created in onCreate and shared with the application, CheckUpdate, InitMain and the token
	 * timer, which report back through numeric message codes.
	 */
	private Handler handler;

	private ProgressDialog m_pDialog;
	/**
	 * Tracks whether homePressReceiver is registered, so onStop and myFinish unregister it at most
	 * once; unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private boolean isRegisted=false;
	private boolean fromNotice=false;
	private boolean isPad;
	private String screen;
	private TestViewPage mViewPager;
	private TestViewPagerAdapter adapter;
	/**
	 * Makes update() skip the refresh the first time page 1 is selected and refresh on each later
	 * visit.
	 */
	private boolean isFirst=true;
	/**
	 * -1 means no tab is highlighted yet, so changeTab has no previous tab to reset.
	 */
	private int current=-1;
	/**
	 * Indexes 0 to 3 match padId, name and the pager positions.
	 */
	private View[] btn=new View[4];
	private int[] padId={
			R.drawable.pad_level_market,
			R.drawable.pad_level_shelf,
			R.drawable.pad_level_down,
			R.drawable.pad_level_set
			};
	private Timer timer = new Timer();
	private CheckToken checkToken;
	private DownloadFragment fragment;
	/**
	 * Runs on the Timer thread, so a failed token check posts message 13 instead of touching the
	 * UI; checkToken is assigned in init() before the task is scheduled.
	 */
	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
			if(!checkToken.checkToken())handler.sendEmptyMessage(13);
		}
	};
	private String[] name={"我的课堂","本地课程","下载管理","设置"};

	@Override
	protected void onResume() {
		super.onResume();
		String activityName=getClass().getName();
		// Cuts the package off the class name, e.g. "fz.autrack.com.ui.MainFragmentActivity"
		// becomes "MainFragmentActivity".
		MobclickAgent.onPageStart(activityName.substring(activityName.lastIndexOf(".")+1,activityName.length()));
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		String activityName=getClass().getName();
		MobclickAgent.onPageEnd(activityName.substring(activityName.lastIndexOf(".")+1,activityName.length()));
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onStart() {
		registerReceiver(homePressReceiver,
				new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		super.onStart();
		isRegisted=true;
	}
	@Override
	protected void onStop() {
		if(isRegisted){
			isRegisted=false;
			unregisterReceiver(homePressReceiver);
		}
		super.onStop();
	}
	/**
	 * On the local page, LocalFragmentNew.exitEdit() gets the back press first; only if it returns
	 * false does the activity finish with result 0.
	 */
	private void dealBack() {
		boolean isok=false;
		if(mViewPager.getCurrentItem()==1){
			LocalFragmentNew frag=(LocalFragmentNew) adapter.getItem(1);
			isok=frag.exitEdit();
		}
		if(!isok){
			myFinish(0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Requiring repeat count 0 stops a held back key from firing dealBack repeatedly.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0){
			dealBack();
			return true;
		}else if(KeyEvent.KEYCODE_HOME==keyCode){
			Log.e("tag", "main home downnnnnnnnnnnnnnnnn");
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setBack() {
		// Phones are forced to portrait when they turn to landscape; on pads neither orientation
		// branch does anything.
		if (!isPad && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (isPad) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			} else {
			}
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setBack();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final Bundle bundle = getIntent().getExtras();
		// Without the "screen" extra, or without Whatyurls.info, the activity finishes before any
		// layout is set, so init() never runs.
		if (bundle != null && bundle.containsKey("screen")) {
			screen = bundle.getString("screen");
			fromNotice=bundle.getBoolean("fromNotice",false);
		} else {
			finish();
			return;
		}
		if (Whatyurls.info == null){
			finish();
			return;
		}
		if (screen.equals("phone")) {
			isPad = false;
			setContentView(R.layout.main_fragment_activity);
		} else {
			isPad = true;
			setContentView(R.layout.main_fragment_pad_activity);
		}
		setBack();
		btn[0]=findViewById(R.id.sbtn0);
		btn[1]=findViewById(R.id.sbtn1);
		btn[2]=findViewById(R.id.sbtn2);
		btn[3]=findViewById(R.id.sbtn3);
		mViewPager = (TestViewPage) findViewById(R.id.pager);
		// The handler must exist before it is passed to the application and before the background
		// thread can post to it.
		handler = new MyHandler(this);
		((CrashApplication)getApplication()).setMainHandler(handler);
		((CrashApplication)getApplication()).startNginx();
		((CrashApplication)getApplication()).setUsr(Whatyurls.info.username);
		((CrashApplication)getApplication()).setSite(Whatyurls.info.getJGID(0));
		for(int i=0;i<4;i++){
			((ImageView)btn[i].findViewById(R.id.main_activity_tab_image)).setBackgroundResource(padId[i]);
			((TextView)btn[i].findViewById(R.id.main_activity_tab_text)).setText(name[i]);
		}
		update = new CheckUpdate(this, handler);
		// InitMain runs off the main thread; message 44 afterwards makes init() run on the main
		// thread, and only once setup is done.
		Thread thread = new Thread() {
			public void run() {
				InitMain m = new InitMain(MainFragmentActivity.this, handler);
				m.init(update);
				handler.sendEmptyMessage(44);
			}
		};
		thread.start();
	}

	private CheckUpdate update;
	/**
	 * Only message 44 reaches this method. getExtras() is non-null here because onCreate already
	 * checked it, and a missing "to" reads as 0, the first tab.
	 */
	private void init() {
		for(int i=0;i<4;i++){
			btn[i].setOnClickListener(this);
		}
		adapter=new TestViewPagerAdapter(this,getSupportFragmentManager(),isPad,fromNotice);
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// After a swipe the pager is already on this position, so the click's changeTab
				// highlights the tab without moving the pager again.
				btn[position].performClick();
				update(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		int to=getIntent().getExtras().getInt("to");
		btn[to].performClick();
		if(Whatyurls.info.getlimitDevMax(0)==1){
			checkToken=new CheckToken(MainFragmentActivity.this);
			// With a device limit of 1, the token is first checked after 100000 ms (100 s), then
			// every 300000 ms (5 min).
			timer.schedule(task, 100000, 300000);
		}
	}

	/**
	 * Page 0 updates the market, page 1 refreshes local courses (except the first time), page 2
	 * refreshes downloads, and page 3 does nothing; exceptions are logged and swallowed.
	 */
	private void update(int position) {
		try {
			if(position==0){
				updateMarket();
			}else if(position==1){
				LocalFragmentNew frag=(LocalFragmentNew) adapter.getItem(1);
				if(frag!=null){
					if(isFirst){
						isFirst=false;
					}else{
						frag.refresh();
					}
				}
			}else if(position==2){
				DownloadFragment frag=(DownloadFragment) adapter.getItem(2);
				if(frag!=null)frag.refresh();
			}
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}

	/**
	 * Selected tabs use drawable level 1 and a dark text colour; the previous tab goes back to
	 * level 0 and white.
	 */
	private void changeTab(int index) {
		if(current!=index){
			if(current>=0){
				((ImageView)btn[current].findViewById(R.id.main_activity_tab_image)).getBackground().setLevel(0);
				((TextView)btn[current].findViewById(R.id.main_activity_tab_text)).setTextColor(Color.WHITE);
			}
			((ImageView)btn[index].findViewById(R.id.main_activity_tab_image)).getBackground().setLevel(1);
			((TextView)btn[index].findViewById(R.id.main_activity_tab_text)).setTextColor(0xff001828);
			current=index;
			// The download fragment is looked up once and cached, then told whether page 2 is the
			// one showing.
			if(fragment==null)fragment=(DownloadFragment) adapter.getItem(2);
			if(current==2){
				fragment.setShow(true);
			}else{
				fragment.setShow(false);
			}
			 // A button click moves the pager and refreshes the page; a swipe has already moved
			 // it.
			 if(mViewPager.getCurrentItem()!=current){
				mViewPager.setCurrentItem(index);
				update(index);
			}
		}
	}

	private void updateMarket() {
		try {
			PadMarketFragment fragment=(PadMarketFragment) adapter.getItem(0);
			fragment.update();
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}

	/**
	 * Result codes: 0 normal back, with a slide animation; 1 after starting the installer; 2 after
	 * logout (message 43); 3 from the relogin dialog, where message 13 has already cancelled the
	 * timer.
	 */
	private void myFinish(int value) {
		if(isRegisted){
			isRegisted=false;
			unregisterReceiver(homePressReceiver);
		}
		((CrashApplication) MainFragmentActivity.this.getApplication())
				.setMainHandler(null);
		if(value!=3)timer.cancel();
		setResult(value);
		finish();
		if(value==0){
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}

	private void changePreference(String key, String value) {
		// commit() writes the preference synchronously before returning.
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.e("tag", "main get message "+requestCode);
		// Request codes: 101 refreshes the market, 100 clears the application's course state, and
		// 102 updates the local page's flag.
		if(requestCode==101){
			updateMarket();
		}else if(requestCode==100){
			((CrashApplication)getApplication()).setCourse(null);
			((CrashApplication)getApplication()).setImsAdapter(null);
			((CrashApplication)getApplication()).setIms(null);
		}else if(requestCode==102){
			if(adapter!=null){
				Fragment fragment= adapter.getItem(1);
				if(fragment!=null&&fragment instanceof LocalFragmentNew){
					((LocalFragmentNew)fragment).updateFlag();
				}
			}
		}
	}

	class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
		/**
		 * Key of the extra that carries why system dialogs are being closed.
		 */
		static final String SYSTEM_REASON = "reason";
		static final String SYSTEM_HOME_KEY = "homekey";
		static final String SYSTEM_RECENT_APPS = "recentapps";
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (reason != null) {
					if (reason.equals(SYSTEM_HOME_KEY)) {
					} else if (reason.equals(SYSTEM_RECENT_APPS)) {
					}
				}
			}
		}
	}

	private final BroadcastReceiver homePressReceiver = new HomeKeyEventBroadCastReceiver();

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.sbtn0:
			changeTab(0);
			break;
		case R.id.sbtn1:
			changeTab(1);
			break;
		case R.id.sbtn2:
			changeTab(2);
			break;
		case R.id.sbtn3:
			changeTab(3);
			break;
		}
	}
	/**
	 * Static with a weak reference, so queued messages do not keep a finished activity alive;
	 * messages that arrive after it is collected are ignored.
	 */
	private static  class MyHandler extends Handler {
		private final WeakReference<MainFragmentActivity> mActivity;

		MyHandler(MainFragmentActivity mActivity) {
			this.mActivity = new WeakReference<MainFragmentActivity>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainFragmentActivity activity=mActivity.get();
			if(activity!=null){
				super.handleMessage(msg);
				// Any incoming message first dismisses the progress dialog if it is showing.
				if (activity.m_pDialog != null && activity.m_pDialog.isShowing())
					activity.m_pDialog.dismiss();
				// Codes: 0 update dialog, 13 token rejected, 24 update downloaded, 25 download
				// failed, 40 show downloads tab, 43 logout, 44 setup done.
				if (msg.what == 0) {
					activity.update.UpdateDialog();
				} else if (msg.what == 10) {
				} else if (msg.what == 13) {
					// Clearing the stored user and stopping the timer come before the dialog, so
					// no further token checks run.
					activity.changePreference("usr", "");
					activity.timer.cancel();
					activity.reLogDialog("账号已在其他设备登录");
				} else if (msg.what == 24) {
					// 下载成功，实现安装
					Uri uri = Uri.fromFile(new File(Environment
							.getExternalStorageDirectory().getAbsoluteFile()
							+ "/test.apk"));
					// Opens the downloaded test.apk in the package installer as a new task, then
					// finishes with result 1.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(uri,
							"application/vnd.android.package-archive");
					activity.startActivity(intent);
					Log.e("tag", "show update, finish myself");
					activity.myFinish(1);
				} else if (msg.what == 25) {
					// 下载失败
					Toast.makeText(activity, "下载更新失败，请稍后重试",
							Toast.LENGTH_SHORT).show();
				}else if(msg.what==40){
					activity.btn[2].performClick();
				}else if(msg.what==43){
					activity.changePreference("usr", "");
					activity.myFinish(2);
				}else if(msg.what==44){
					activity.init();
				}
			}
		}
	}

	/**
	 * Skipped while finishing; the dialog cannot be cancelled, so only its button closes it,
	 * finishing with result 3.
	 */
	private void reLogDialog(String data) {
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainFragmentActivity.this);
			builder.setTitle("提示");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage(data);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							myFinish(3);
						}
					});
			builder.setCancelable(false);
			Dialog dialog = builder.create();
			dialog.show();
		}
	}

	@Override
	public void OnPadMarketFragmentBack() {
		dealBack();
	}
}
