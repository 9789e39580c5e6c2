/*
 * Displays a notice or a message in a WebView under its title, author and date. A type of 0
 * fetches a notice body from a server as JSON on a background thread; any other type uses a JPush
 * helper and either fetches the message or uses the content passed in the extras. Every path posts
 * to MyHandler, which hides the spinner and either renders the content through setData or shows an
 * error and goes back. The result code sent back tells the caller whether any content was
 * rendered.
 */
package fz.autrack.com.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.util.SendData;

import fz.autrack.com.item.JPushItem;
import fz.autrack.com.util.JPush;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;

public class NoticeActivity extends Activity
{

	private String time, content, title, author;
	private WebView wb_article;
	private Handler handler;
	private ProgressBar bar;
	private boolean isPad;
	/**
	 * Endpoint for notice bodies; the notice id is sent as the "id" parameter.
	 */
	private String url = "http://notice.platform.example/snscomponent/announcement/entity/noticeDetail.jsp";
	private String id;
	private int type;
	private JPush util;
	/**
	 * fromNet selects fetching the message instead of using the passed content; done turns true
	 * once setWeb has rendered something.
	 */
	private boolean fromNet = false;
	private boolean done=false;
	
	@Override
	public void onResume()
	{
		super.onResume();
		String name=getClass().getName();
		MobclickAgent.onPageStart(name.substring(name.lastIndexOf(".")+1, name.length()));
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		String name=getClass().getName();
		MobclickAgent.onPageEnd(name.substring(name.lastIndexOf(".")+1, name.length()));
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice);
		Bundle bundle = getIntent().getExtras();
		id = bundle.getString("id");// 文档标识
		title = bundle.getString("title");// 标题
		author = bundle.getString("author");// 作者
		time = bundle.getString("time");// 日期
		isPad = bundle.getBoolean("isPad");
		type = bundle.getInt("type");// 通知or消息
		fromNet=bundle.getBoolean("fromNet");
		content=bundle.getString("content");
		wb_article = (WebView) findViewById(R.id.content);
		wb_article.getSettings().setSaveFormData(true);
		wb_article.getSettings().setLoadsImagesAutomatically(true);
		wb_article.getSettings().setSupportMultipleWindows(true);
		wb_article.getSettings().setAllowFileAccess(true);
		wb_article.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wb_article.getSettings().setJavaScriptEnabled(true);
		wb_article.getSettings().setUseWideViewPort(false);
		wb_article.getSettings().setLoadWithOverviewMode(true);
		wb_article.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		handler = new MyHandler(this);
		bar = (ProgressBar) findViewById(R.id.bar);
		ImageButton btn = (ImageButton) findViewById(R.id.back);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				dealBack();
			}
		});

		// Phones are locked to portrait before any content loads; pads keep their orientation.
		setBack();
		TextView tv = (TextView) findViewById(R.id.top);// 顶部标题
		if (type == 0)
		{
			tv.setText("通知内容");// 如果是通知
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("id", id));
			getData(params, id);
		}
		else
		{
			tv.setText("消息内容");
			util=new JPush(this);
			// Without fromNet, the content taken from the extras is rendered directly.
			if(fromNet) getMessage();//是否从服务器端获取信息（内容为空）
			else handler.sendEmptyMessage(0);
		}
	}
	
	private void getMessage()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					JPushItem item= util.getMessage(id);
					content=item.content;
					// Values from the server fill time and author only where the extras left them
					// empty.
					if(time.isEmpty()) time=item.date;
					if(author.isEmpty()) author=item.author;
					
					handler.sendEmptyMessage(0);
				}
				catch(Exception e)
				{
					//获取失败
					handler.sendEmptyMessage(3);
				}
			}
		}.start();
	}
	
	
	/**
	 * 通过网络请求数据
	 * @param params
	 * @param id
	 */
	private void getData(final List<NameValuePair> params, String id)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					String str = SendData.sendData(url, params, NoticeActivity.this, true);
					// Only the "body" field of the JSON response is kept; network or JSON failure
					// posts 1, which leaves the screen.
					content = new JSONObject(str).getString("body");
					handler.sendEmptyMessage(0);
				}
				catch (Exception e)
				{
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	/**
	 * 使用webview显示内容
	 * @param contents
	 */
	private void setWeb(String contents)
	{
		done=true;
		// Line breaks are converted before cleaning so they survive as br tags; for example
		// "a\r\nb" becomes "a<br/>b".
		contents = contents.replace("\r\n", "<br/>");
		// Sanitising with the relaxed whitelist removes scripts and other markup outside the list
		// from the content before it is wrapped.
		Document doc = Jsoup.parseBodyFragment(Jsoup.clean(contents, Whitelist.relaxed()));
		String tmp = doc.toString();
		String newC = "<body style=\"background-color:#f8f8f8;font-size:18px;word-break:break-all;line-height:150%\">";
		// Swaps the plain body tag emitted by Jsoup for a styled one, then appends a script that
		// makes every image full width and drops its height and inline style.
		tmp = tmp.replace("<body>", newC);
		tmp = tmp.replace("</body>", "</body>" + "<script type=\"text/javascript\">"
				+ "var imgs=document.getElementsByTagName(\"img\");" + "var cssText=\"width:100%\";" +"for(i=0;i<imgs.length; i++){" + "imgs[i].removeAttribute(\"height\");"
				+ "imgs[i].removeAttribute(\"style\");" + "imgs[i].setAttribute(\"style\",cssText);}" + "</script>");

		wb_article.loadDataWithBaseURL("", tmp, "text/html", "utf-8", null);
		wb_article.setVisibility(WebView.VISIBLE);
	}

	private void setData()
	{
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(title);
		TextView authorTv = (TextView) findViewById(R.id.author);
		authorTv.setText(author);
		TextView dateTv = (TextView) findViewById(R.id.date);
		dateTv.setText(time);
		setWeb(content);
		// Messages (type 1) are also passed to util.update on a background thread after display.
		if (type == 1)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					util.update(id);
				}
			}.start();

		}
	}

	/**
	 * 处理webview返回
	 */
	private boolean dealBack()
	{
		// Result 1 tells the caller that content was rendered; 0 means that nothing was shown.
		if(done) setResult(1);
		else setResult(0);
		finish();
		return true;
	}

	/**
	 * 设置强制竖屏
	 */
	private void setBack()
	{
		if ((isPad == false) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		setBack();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back key event is handled, and returning true consumes it; repeated
		// events go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
		{
			return dealBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	private static class MyHandler extends Handler
	{
		private final WeakReference<NoticeActivity> mActivity;

		MyHandler(NoticeActivity activity)
		{
			mActivity = new WeakReference<NoticeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			NoticeActivity activity = mActivity.get();
			if (activity != null)
			{
				super.handleMessage(msg);
				try
				{
					// Every message hides the spinner, because each one ends a load attempt.
					activity.bar.setVisibility(View.GONE);
					switch (msg.what)
					{
						case 0:// 成功响应了网络数据
							activity.setData();
							break;
						case 1:// 失败，返回
							Toast.makeText(activity, "获取通知错误，请稍后重试", Toast.LENGTH_SHORT).show();
							// Waits 1 second so the toast can be seen, then message 2 leaves with
							// result 0.
							activity.handler.sendEmptyMessageDelayed(2, 1000);
							break;
						case 2:
							activity.dealBack();
							break;
						case 3:// 获取消息错误
							Toast.makeText(activity, "获取消息错误，加载缓存数据", Toast.LENGTH_SHORT).show();
							// A failed message fetch still renders whatever content already holds,
							// so it falls back to case 0.
							activity.handler.sendEmptyMessage(0);
							break;
					}
				}
				catch (Exception e)
				{
					
				}
			}
		}
	}

}
