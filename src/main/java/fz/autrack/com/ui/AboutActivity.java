/*
 * Shows the about screen: the installed version name, a back button, a link that opens
 * ScrollDemosActivity with the isPad flag, and a manual update check. check() shows a spinner
 * dialog and runs CheckUpdate.newVersion() on a worker thread, which reports back through
 * MyHandler. MyHandler reads the activity's dialog, CheckUpdate and application handler fields
 * directly. It dismisses the dialog and turns each message code into a toast, the update dialog,
 * or a forward to the application handler followed by finish(). The thread field doubles as a
 * guard, so a tap while a check runs starts no second thread.
 */
package fz.autrack.com.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;

import fz.autrack.com.util.CheckUpdate;

import java.lang.ref.WeakReference;

import pad.com.easymorse.scroll.ScrollDemosActivity;

public class AboutActivity extends Activity implements View.OnClickListener {

	private ImageButton back;
	private View updateV,welcome;
	private TextView version;
	private boolean isPad;
	private Handler handler;
	private CheckUpdate update=null;
	private Thread thread;
	private ProgressDialog m_pDialog;
	private Handler myHandler;

	@Override
	public void onResume() {
		super.onResume();
		String cName=getClass().getName();
		// The Umeng page name is the simple class name, for example
		// fz.autrack.com.ui.AboutActivity gives AboutActivity; onPause ends the same name so start
		// and end pair up.
		MobclickAgent.onPageStart(cName.substring(cName.lastIndexOf(".")+1, cName.length()));
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		String cName=getClass().getName();
		MobclickAgent.onPageEnd(cName.substring(cName.lastIndexOf(".")+1, cName.length()));
		MobclickAgent.onPause(this);
	}

	private void setBack(){
		// A phone in landscape is forced back to portrait; the tablet branch requests no change.
		if (!isPad&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (isPad) {
			if (getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
		setBack();
	}
	
	private String getVersion(){		
		final String pkName =this.getPackageName();
		// This is the fallback shown when the package lookup throws NameNotFoundException.
		String versionName="2.0";
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(pkName, 0);
			versionName=pInfo.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("tag", e.toString());
		}
		return versionName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){	
			isPad=bundle.getBoolean("isPad");				
		}
		isPad=false;
		setBack();
		setContentView(R.layout.activity_about_phone);
		TextView tv=(TextView)findViewById(R.id.title);
		tv.setText(this.getString(R.string.app_name));
		back=(ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		updateV=findViewById(R.id.update);
		updateV.setOnClickListener(this);
		welcome=findViewById(R.id.welcome);
		welcome.setOnClickListener(this);
		version=(TextView) findViewById(R.id.version);
		version.setText(getVersion());
		// This is the application-wide handler; MyHandler forwards code 24 to it before closing
		// this screen.
		handler = ((CrashApplication) getApplication()).getMainHandler();
		myHandler = new MyHandler(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.update:
			check();
			break;
		case R.id.welcome:
			Intent intent = new Intent();
        	intent.putExtra("isPad",isPad);
        	intent.setClass(this, ScrollDemosActivity.class);
        	startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	// 检查新版本
	private void check() {
		// The dialog is created and shown only while the field is still null.
		if (m_pDialog == null) {
			m_pDialog = new ProgressDialog(this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置风格为圆形进度条
			m_pDialog.setTitle("提示");// 设置标题
			m_pDialog.setMessage("检查新版本...");
			m_pDialog.setIndeterminate(false);// 设置进度条是否为不明确
			m_pDialog.show();
		}
		
		// thread stays non-null while newVersion() runs and the worker clears it at the end, so
		// taps during a check are ignored and a later tap starts a new one.
		if (thread == null) {
			// One CheckUpdate is reused across checks; handleMessage later calls UpdateDialog() on
			// this same instance.
			if (update == null)
				update = new CheckUpdate(this,myHandler);
			thread = new Thread() {
				@Override
				public void run() {
					update.newVersion();
					thread = null;
				}
			};
			// 启动
			thread.start();
			}
	}
	
	//memory
	private static class MyHandler extends Handler {  
        /**
         * A weak reference lets a finished activity be collected while worker messages are still
         * pending; once it is gone, messages are dropped.
         */
        private final WeakReference<AboutActivity> mActivity;

        MyHandler(AboutActivity activity) {  
        	mActivity = new WeakReference<AboutActivity>(activity);
        }  
        @Override  
        public void handleMessage(Message msg) { 
        	AboutActivity activity = mActivity.get();  
        	if (activity != null) {
        		super.handleMessage(msg);			
        		try {
            		// 有可能线程结束的快，进度条还没有显示出来
            		if (activity.m_pDialog != null && activity.m_pDialog.isShowing())
            			activity.m_pDialog.dismiss();
    				// Code 0 opens the update dialog, and codes 1, 3 and 25 toast "already the
    				// latest version", "check failed" and "download failed". A code other than
    				// these and 24 only closes the dialog.
    				if (msg.what == 0)
    					activity.update.UpdateDialog();
    				if (msg.what == 1)
    					Toast.makeText(activity, "已经是最新版本", Toast.LENGTH_SHORT).show();
    				else if (msg.what == 3)
    					Toast.makeText(activity, "检查新版本失败，请稍后重试", Toast.LENGTH_SHORT).show();
    				else if (msg.what == 25)
    					Toast.makeText(activity, "下载更新失败，请稍后重试", Toast.LENGTH_SHORT).show();
    				else if (msg.what == 24){
    					// Code 24 is passed on to the application handler and this screen closes.
    					activity.handler.sendEmptyMessage(24);
    					activity.finish();
    				}
    				
    			}catch (Exception e) {
    				// Any exception while reacting to a message is logged and not rethrown.
    				Log.e("tag", e.toString());
    			}
        	}
        }
    }
}
