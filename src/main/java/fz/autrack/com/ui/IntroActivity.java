/*
 * Shows a web page given by the "url" extra in a WebView, with a title chosen by the "from" extra
 * and a progress bar that follows page loads. History is cleared whenever the home page finishes
 * loading, so the back key steps back through pages and leaves the screen from the home page.
 * JavaScript alerts are shown as a non-cancelable dialog that confirms the script's result.
 * onResume and onPause report the simple class name to Umeng.
 */
package fz.autrack.com.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.R;

public class IntroActivity extends Activity implements OnClickListener {
	private WebView wb;
	private ImageButton back;
	private ProgressBar bar;
	private TextView title;
	
	private String home; // 主页
	private int from;
	private boolean isPad;
	private Context context;
	
	public void onResume() {
	    super.onResume();
	    String className = this.getClass().getName();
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
		
		// 获取传递过来的参数
        Bundle bundle=getIntent().getExtras();
		if(bundle!= null) {
			isPad= bundle.getBoolean("isPad");
			home= bundle.getString("url");
			from= bundle.getInt("from");
		}
		// This overrides the extra, so setBack always takes the phone branch and locks landscape
		// to portrait.
		isPad=false;
		// 布置背景
		setContentView(R.layout.page_intro_phone);
		// 设置是否锁定
		setBack();
		
		context= this;
		back=(ImageButton)findViewById(R.id.back);
		back.setOnClickListener(this);
		
		title= (TextView)findViewById(R.id.title);
		// Only 0 and 1 change the title. Any other value, including the default 0 when the extra
		// is absent, leaves the result shown here or in the layout.
		if(from== 0) title.setText("产品介绍");
		else if(from== 1) title.setText("使用帮助");
		
		bar=(ProgressBar)findViewById(R.id.progressBar1);
        wb=(WebView)findViewById(R.id.web);
        wb.getSettings().setSaveFormData(true);
        wb.getSettings().setLoadsImagesAutomatically(true);
        wb.getSettings().setSupportMultipleWindows(true);
        wb.getSettings().setAllowFileAccess(true);
        wb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wb.getSettings().setUseWideViewPort(false);
        wb.getSettings().setLoadWithOverviewMode(true);
        wb.setWebViewClient(new WebViewClient(){
            public void onPageStarted(WebView view,String url,Bitmap favicon) {
                bar.setProgress(0);
                bar.setVisibility(View.VISIBLE);
            } 
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url) {
            	// Returning false lets the WebView load every link itself instead of handing it to
            	// another app.
            	return false;
            }
            public void onReceivedError(WebView view,int errorCode,String description,String failingUrl) {
                bar.setVisibility(View.GONE);
            } 
            public void onPageFinished(WebView view,String url) {
            	bar.setVisibility(View.GONE);
            	// Dropping history at the home page makes the back key finish the activity from
            	// there, rather than return to earlier pages.
            	if(url.equals(home)) wb.clearHistory();
            } 
        });
        wb.setWebChromeClient(new WebChromeClient(){
            public void onProgressChanged(WebView view,int progress) {
                bar.setProgress(progress);
            }
			@Override
			public boolean onJsAlert(WebView view,String url,String message,final JsResult result) {
				// The page URL is added below the message. The dialog cannot be cancelled, so
				// result.confirm() runs only from the button. Returning true stops the WebView's
				// own alert.
				AlertDialog.Builder builder=new AlertDialog.Builder(context).setMessage(message+"\n"+url)
						.setPositiveButton("确定",new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int which) {
								result.confirm();
							}
						});
				builder.setCancelable(false);
				builder.create();
				builder.show();
				return true;
			}
        });
        wb.loadUrl(home); 
	}
	
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if((keyCode==KeyEvent.KEYCODE_BACK)&& event.getRepeatCount()==0){
			// The back key first steps back through web history and closes the screen only when
			// there is none.
			if(wb.canGoBack()) wb.goBack(); 
			else IntroActivity.this.finish();
			return true;
		}else return super.onKeyDown(keyCode,event);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back: 
			IntroActivity.this.finish(); 
			break;
		}
	}
}
