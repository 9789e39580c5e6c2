/*
 * Collects a feedback title and body, checks for a network, and submits them through FeedBack on a
 * worker thread while a spinner dialog is shown. The worker answers through a weak-referenced
 * handler with message 1 for a reply and 2 for a failure. On success the handler posts message 0
 * to itself, and message 0 finishes the activity. onResume and onPause report the page to the
 * Umeng analytics agent under the simple class name.
 */
package fz.autrack.com.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.R;

import fz.autrack.com.util.FeedBack;

import java.lang.ref.WeakReference;

/**
 * Feedback form; submits title and content on a worker thread and closes three seconds after a
 * reply; a failed submission keeps the form open.
 */
public class FeedActivity extends Activity implements OnClickListener {
	private boolean isPad;
	private ImageButton back,submit;
	private EditText title,content;
	private ProgressDialog m_pDialog;
	
	private FeedBack feed;
	private Handler handler;
	public void onResume() {
		super.onResume();
		String className = this.getClass().getName();
		// The page name is the text after the last dot. Example: "fz.autrack.com.ui.FeedActivity"
		// becomes "FeedActivity".
		MobclickAgent.onPageStart(className.substring(    
               className.lastIndexOf(".")+1, className.length()));  
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		String className = this.getClass().getName();
		MobclickAgent.onPageEnd(className.substring(    
                className.lastIndexOf(".")+1, className.length())); 
		MobclickAgent.onPause(this);
	}
	
	private void setBack(){
		// On a phone in landscape, the screen is locked to portrait. Both tablet branches leave
		// the orientation as it is.
		if(!isPad&&getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(isPad){
			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {} 
			else {}
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setBack();
	} 
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 判断是否平板
		Bundle bundle=getIntent().getExtras();
		if(bundle!= null) isPad = bundle.getBoolean("isPad");
		// This overrides the extra, so isPad is always false and setBack always follows the phone
		// rule.
		isPad=false;
		// 布置背景
		setContentView(R.layout.activity_feedback_phone);
		// 设置是否锁定
		setBack();
		
		// 初始化Handle
		handler = new MyHandler(this);
		
		title= (EditText)findViewById(R.id.title);
		content= (EditText)findViewById(R.id.content);
		back= (ImageButton)findViewById(R.id.back);
		submit= (ImageButton)findViewById(R.id.submit);
		back.setOnClickListener(this);
		submit.setOnClickListener(this);
		
		// Built once and reused. It is shown for each submission and dismissed on message 1 or 2.
		m_pDialog=new ProgressDialog(this);
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_pDialog.setTitle("提示");
		m_pDialog.setIndeterminate(false);
		m_pDialog.setMessage("正在提交您的意见...");
	}
	
	private void hideInput(){
	    try{
	    	// Any exception here, for example when no view has focus, is only logged, and the
	    	// caller goes on to finish.
	    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
	        if(imm.isActive())
	        	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	    }catch(Exception e){
	    	Log.e("tag",e.toString());
	    }
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// Routing the first back press through the button also hides the keyboard. Repeated
			// key events are passed to the default handling.
			back.performClick();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			hideInput();
			FeedActivity.this.finish();
			break;
		case R.id.submit:
			sendData();
			break;
		}
	}
	
	// 发送反馈信息
	private void sendData(){
		final String titleText = title.getText().toString().trim();
		final String contentText = content.getText().toString().trim();
		// 判断是否填写信息
		if (titleText.isEmpty()&&contentText.isEmpty())
			Toast.makeText(this, "您尚未填写反馈信息",Toast.LENGTH_SHORT).show();
		else{
			// 初始化反馈对象
			if(feed== null) feed= new FeedBack(this);
			// 判断是否有可用网络
			if(!feed.checkNetwork())
				Toast.makeText(FeedActivity.this, "没有可用网络",Toast.LENGTH_SHORT).show();
			else{
				// 显示对话框
				m_pDialog.show();
				// 创建新的线程进行发送
				new Thread(){
					public void run(){
						try{
							// 提交信息; no reply (a status other than 200) is a failure, message 2
							String reply= feed.sendData(titleText,contentText);
							// 返回主线程
							handler.sendEmptyMessage(reply!= null? 1: 2);
						}catch(Exception e){
							Log.e("tag",e.toString());
							// 返回主线程
							handler.sendEmptyMessage(2);
						}
					}
				}.start();
			}
		} 
	}
	
	// 创建Handle对象
	private static class MyHandler extends Handler {
		private final WeakReference<FeedActivity> mActivity;
		MyHandler(FeedActivity activity) {
			mActivity = new WeakReference<FeedActivity>(activity);
		}
		@Override public void handleMessage(Message msg) {
			// 避免Handle内存泄露
			FeedActivity activity = mActivity.get();
			if (activity != null) {
				super.handleMessage(msg);
				if (msg.what == 0)
					activity.finish();
				else if(msg.what == 1){
					activity.m_pDialog.dismiss();
					Toast.makeText(activity,"感谢您的意见",Toast.LENGTH_SHORT).show();
					// Finishes 3000 ms after the thanks toast. If the activity is gone by then,
					// the weak reference is empty and the message is ignored.
					activity.handler.sendEmptyMessageDelayed(0,3*1000);
				}else if(msg.what == 2){
					// The form stays open with what was typed.
					activity.m_pDialog.dismiss();
					Toast.makeText(activity,"提交失败，请稍后重试",Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
