/*
 * Shows a course in a video-capable WebView while polling the state of that course's torrent.
 * onCreate fetches config.xml on a background thread, parses it into ConfigItem entries and builds
 * a course URL on the local web server. A shared MyHandler receives every result on the main
 * thread: what 0 carries progress and speed, 7 carries an error text, 8 carries the URL to load
 * and 11 completes a deferred back press. Loading about:blank ends the session through exit(),
 * which records time spent, notifies the controller handler and finishes.
 */
package fz.autrack.com.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;

import fz.autrack.com.item.ConfigItem;
import fz.autrack.com.item.Course;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.ConfigSAXHandler;
import fz.autrack.com.util.NetUtil;
import fz.autrack.com.view.VideoEnabledWebChromeClient;
import fz.autrack.com.view.VideoEnabledWebView;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class NewWebActivity extends Activity
{
	/**
	 * torName is the key used for torrent state queries and for starting and stopping the torrent;
	 * sid and href are passed unchanged into the course URL as scoid and href.
	 */
	private String torName,sid,href;
	private Course course;
	private VideoEnabledWebChromeClient webChromeClient;
	private VideoEnabledWebView webView;
	private ProgressBar bar;
	private TextView speed;
	private LinearLayout linear;
	private View bar2;
	private TextView percent;
	private String url;
	private Handler handler;
	/**
	 * While false, the torrent is started on resume and stopped on pause and on exit.
	 */
	private boolean download;
	private Timer timer = new Timer();
	/**
	 * cancel becomes false once the timer is scheduled and true once progress reaches 100, so
	 * exit() cancels the timer only if it is still running; doBack blocks further back presses
	 * until message 11 clears it.
	 */
	private boolean cancel=true,doBack=false;
	
	//Timer定时器和Timer.Task
	private TimerTask task = new TimerTask()
	{
		@Override
		public void run()
		{
			// Runs on the Timer thread, so it only posts a what 0 message; a missing torrent is
			// reported as 0% at speed 0.
			TorStat tor = Whatyurls.myController.getTorrentState(torName);		
			
			if(tor==null)
			{
				Message message = new Message();		
				message.what = 0;
				message.arg1=0;
				message.arg2=0;		
				handler.sendMessage(message);
			}
			else
			{
				Message message = new Message();		
				message.what = 0;
				// percentDone is a fraction, so 0.456 becomes arg1 45; the speed is truncated to
				// an int.
				message.arg1=(int)(tor.percentDone*100);
				message.arg2=(int)tor.speed;		
				handler.sendMessage(message);
			}
		}	
	};

	@Override
	public void onResume()
	{
		super.onResume();
		// Resuming restarts the torrent that onPause stopped.
		if(!download)WebServerManager.starttor(torName);
		String name=getClass().getName();
		MobclickAgent.onPageStart(name.substring(name.lastIndexOf(".")+1, name.length()));
		MobclickAgent.onResume(this);
	}
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.playvideo);
	
	Bundle bundle = getIntent().getExtras();
	course = ((CrashApplication) getApplication()).getCourse();
	// Without a course the activity finishes and none of the views, the handler or the timer are
	// set up.
	if(course==null) finish();
	else
	{
		// The handler must exist before the timer task or the init thread can post to it.
		handler=new MyHandler(NewWebActivity.this);
		webView = (VideoEnabledWebView) findViewById(R.id.webView);
		
		View nonVideoLayout = findViewById(R.id.downlayout);
		ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videolayout);
		View loadingView=new ProgressBar(this);

		webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView)
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				
			}
			
		};
		webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
		{
			@Override
			public void toggledFullscreen(boolean fullscreen)
			{
				
			}
		});
		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				bar2.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				bar2.setVisibility(View.GONE);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				bar2.setVisibility(View.GONE);
				
				// Reaching about:blank is the exit signal that onBack() triggers.
				if(url.equals("about:blank")) exit();
			}
		});
		
		//进度条
		bar=(ProgressBar)findViewById(R.id.arrange_ProgressBar);
		// The maximum of 100 matches the whole-number percent carried in arg1.
		bar.setMax(100);
		bar2=findViewById(R.id.progress);
		linear=(LinearLayout)findViewById(R.id.progress_inner);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Sets the overlay's minimum height to the screen height so it covers the whole display.
		linear.setMinimumHeight(dm.heightPixels);
		percent=(TextView)findViewById(R.id.downloadpercent);
		percent.setTextColor(Color.WHITE);
		speed=(TextView)findViewById(R.id.speed);
		speed.setTextColor(Color.WHITE);
		
		webView.getSettings().setBuiltInZoomControls (true); 
		webView.getSettings().setSaveFormData(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE );
			
			torName=course.torname;
			// config.xml is appended directly to the "url" extra, so that extra is expected to end
			// with a slash.
			String url=bundle.getString("url")+"config.xml";
			sid=bundle.getString("sid");
			href=bundle.getString("href");
			// The network fetch and parsing run off the main thread, and results come back only
			// through handler messages.
			new Thread()
			{
				@Override
				public void run()
				{
					init(url);
				}
			}.start();	
			cancel=false;
			// Polls every 2 seconds, starting 1 second after creation.
			timer.schedule(task, 1 * 1000, 2 * 1000);
		}
	}
	
	private void onBack()
	{
		// When the chrome client does not consume the back press, about:blank is loaded and its
		// onPageFinished then calls exit().
		if(!webChromeClient.onBackPressed())
		{
			bar2.setVisibility(View.VISIBLE);
			webView.loadUrl("about:blank");
		}
	}
	
	@Override
	public void onBackPressed()
	{
		if(!doBack)
		{
			doBack=true;
			bar2.setVisibility(View.VISIBLE);
			bar2.bringToFront();
			
			if(!webChromeClient.isVideoFullscreen())
			{
				
			}
			// The actual back handling is deferred by the zoom controls timeout plus 500 ms
			// through message 11, while the overlay stays visible.
			long delayTime=ViewConfiguration.getZoomControlsTimeout()+500;
			handler.sendEmptyMessageDelayed(11, delayTime);
		}
	}
	
	private void init(String url)
	{
		String content=NetUtil.getHtml_data(url);

		// An empty response is reported through message 7 and no URL is loaded.
		if(content.length()==0)
		{
			Message msg=new Message();
			msg.what=7;
			msg.obj="config文件为空";
			handler.sendMessage(msg);
		}
		else
		{
			try
			{
				//create a sax parser factory
				SAXParserFactory saxFactory = SAXParserFactory.newInstance();
				//obtain a parser
				SAXParser parser = saxFactory.newSAXParser();
				//gain a reader
				XMLReader reader = parser.getXMLReader();
				
				// The SAX handler fills the shared list field; an empty list makes get(0) throw,
				// which the catch turns into the parse-failure message.
				ConfigSAXHandler mhandler = new ConfigSAXHandler(list);
				//catch the corresponding event handler
				reader.setContentHandler(mhandler);
				//read and parse
				reader.parse(new InputSource(new ByteArrayInputStream(content.getBytes())));
				mhandler.getResult();
				ConfigItem item=list.get(0);
			
				// For example, torname "local" with filename "c1" gives "/jalnorioData/wats/c1/";
				// any other torname, including null, uses the "/WHATYP2PDATA/wats/" root.
				String path=(course.torname!=null&&course.torname.equals("local")?"/jalnorioData/wats/":"/WHATYP2PDATA/wats/")+course.filename+"/";
			
				// The URL targets the local nginx port and passes the same path as both coursepath
				// and imspath.
				String courseUrl="http://127.0.0.1:"+WebServerManager.getNginxPort()+"/lua/course.htm?coursename="+course.filename+"&courseID="+course.courseid+"&coursemode="+item.mode+"&coursepath="+path+"&scoid="+sid+"&href="+href+"&imspath="+path+"&courseNameOfPlatform="+item.name;
				
				Message msg=new Message();
				msg.what=8;
				msg.obj=courseUrl;
				handler.sendMessage(msg);
				Log.i("tag", "course url "+courseUrl);
			}
			catch(Exception e)
			{
				Message msg=new Message();
				msg.what=7;
				msg.obj="config文件解析失败";
				handler.sendMessage(msg);
			}
		}
	}
	  
	@Override
	protected void onPause()
	{
		super.onPause();
		if(!download)WebServerManager.stoptor(torName);
		String name=getClass().getName();
		MobclickAgent.onPageEnd(name.substring(name.lastIndexOf(".")+1, name.length()));
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the polling so the task no longer posts to a finished activity.
		timer.cancel();
	}
	
	private static class MyHandler extends Handler
	{
	    /**
	     * The weak reference keeps delayed messages from holding the activity; messages that
	     * arrive after it has been collected are ignored.
	     */
	    private final WeakReference<NewWebActivity> mActivity;

	    MyHandler(NewWebActivity activity)
		{
			mActivity = new WeakReference<NewWebActivity>(activity);
		}

	    @Override
		public void handleMessage(Message msg)
		{
	    	NewWebActivity activity=mActivity.get();
	    	if(activity!=null)
	    	{
	    		super.handleMessage(msg);
				try
				{
					if(msg.what==0)
					{
						activity.bar.setProgress(msg.arg1);
						activity.percent.setText(msg.arg1+"%");
						//换算网速
						DecimalFormat df_two = new DecimalFormat("######0.0");
						String s;
						// Speeds above 1000 are shown divided by 1000: 1500 gives "1.5 MBps",
						// while 800 gives "800.0 KBps".
						if(msg.arg2>1000.0)
						{
							s=df_two.format((double)msg.arg2/1000.0)+" MBps";
						}
						else
						{
							s=df_two.format(msg.arg2)+" KBps";
						}
						activity.speed.setText(s);
						// At 100% polling stops for good, and cancel records that so exit() does
						// not cancel the timer again.
						if(msg.arg1>=100)
						{
							activity.speed.setText("0.00KBps");
							activity.cancel=true;
							//停止计时
							activity.timer.cancel();
						}
						
					}
					else if(msg.what==1)
					{
						activity.webView.loadUrl("about:blank");
					}
					else if(msg.what==7)
					{
						Toast.makeText(activity, "解析config.xml错误\n"+msg.obj, Toast.LENGTH_LONG).show();
					}
					else if(msg.what==8)
					{			
						activity.url=msg.obj.toString();
						activity.webView.loadUrl(activity.url);
						// The time spent in the course is measured from this moment.
						activity.stayTime=System.currentTimeMillis();
					}
					else if(msg.what==10)
					{
						activity.exit();
					}
					else if(msg.what==11)
					{
						// Clears the guard and hides the overlay before onBack(), which may show
						// the overlay again while about:blank loads.
						activity.doBack=false;
						activity.bar2.setVisibility(View.GONE);
						activity.onBack();
					}
				}
				catch(Exception e)
				{
					Log.e("tag", e.toString());
				}
			}
		}
	}
	
	/**
	 * Filled by ConfigSAXHandler during init(); only the first entry is read.
	 */
	private List<ConfigItem> list=new ArrayList<ConfigItem>();
		
	private void exit()
	{
		if(!cancel) timer.cancel();//结束计时
		
		if(stayTime>0)
		{
			// Whole seconds since the course URL loaded: 2500 ms records 2, while anything under
			// 1000 ms gives 0 and nothing is recorded.
			int tmp=(int)((System.currentTimeMillis()-stayTime)/1000);
			if(tmp>0)
			{
				CrashApplication appState = ((CrashApplication) getApplication());
				appState.recordFile(tmp);
			}
		}
		
		course.getRecord=false;
		Handler h=Whatyurls.myController.getHandler();
		
		// The controller is told through message 315, but only if it currently has a handler.
		if(h!=null)h.sendEmptyMessage(315);
		
		if (!download)WebServerManager.stoptor(torName);			
		finish();		
	}
	
	private void ExitDialog()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(NewWebActivity.this);
		builder.setTitle("提示");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("下载内容过少，请稍后观看课件");
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Stays 0 until message 8 loads the course, so exit() skips recording when no course page was
	 * opened.
	 */
	private long stayTime=0;//进入课件的时间点
	
}
