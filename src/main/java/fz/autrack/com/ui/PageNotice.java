/*
 * Shows a pull-to-refresh list of either course notices (from 0) or platform messages (from 1) and
 * opens a tapped entry, either in NoticeActivity or in the embedded WebView. getData uses the
 * progress bar's visibility as a busy flag and runs Notice or PublicMsg on a background thread,
 * handing it the shared list, page number and page size. Replies come back through MyHandler,
 * which clears the busy flag and either shows a toast or calls setData with a count. dealBack
 * switches between list mode (bound container visible) and web mode, and the back key and several
 * web events are routed into it.
 */
package fz.autrack.com.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.Urls;

import fz.autrack.com.adapter.NoticeListAdapter;
import fz.autrack.com.item.NoticeItem;
import fz.autrack.com.util.Notice;
import fz.autrack.com.util.PublicMsg;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 该页面显示课程通知或平台公告。
 *
 */
public class PageNotice extends Activity {

	private Handler handler;
	private ListView lv;
	/**
	 * Container over the WebView; VISIBLE means list mode and GONE means a web page is showing,
	 * which is the state dealBack tests.
	 */
	private View view;
	private ProgressBar bar;
	private ProgressBar bar2;
	
	private Notice notice;
	private PublicMsg pMsg;
	private ArrayList<NoticeItem> list = new ArrayList<NoticeItem>();
	/**
	 * Next page to request, starting at 1; setData advances it only when a reply carries a
	 * positive count.
	 */
	private int pageID = 1;
	private int eachPage = 20;
	private String courseid;
	/**
	 * Read from the "from" extra: 0 loads course notices and 1 loads platform messages.
	 */
	private int from;
	
	private WebView webView;
	private NoticeListAdapter adapter;
	private PullToRefreshListView listview;
	
	@Override
    public void onResume() {
        super.onResume();
        String cl =this.getClass().getName();
        // The page name is the class name after its last dot, so "fz.autrack.com.ui.PageNotice" is
        // logged as "PageNotice".
        MobclickAgent.onPageStart(cl.substring(cl.lastIndexOf(".") + 1, cl.length()));
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        String cl =this.getClass().getName();
        MobclickAgent.onPageEnd(cl.substring(cl.lastIndexOf(".") + 1, cl.length()));
        MobclickAgent.onPause(this);
    }
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.page_notice);
		
		// The launching intent must carry the "from" and "title" extras.
		Bundle bun = getIntent().getExtras();
		from = bun.getInt("from");
		
		TextView tv = (TextView)findViewById(R.id.common_titlebar_name);
		tv.setText(bun.getString("title"));
		ImageButton btn = (ImageButton) findViewById(R.id.common_titlebar_left);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dealBack();
			}
		});
		
		bar = (ProgressBar)findViewById(R.id.bar);
		listview = (PullToRefreshListView) findViewById(R.id.listview);
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(PageNotice.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				getData();
			}
		});
		lv = listview.getRefreshableView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> listview, View arg1, int position, long arg3) {
				// Taps are ignored while a load runs, because the background thread may still be
				// writing to list.
				if(bar.getVisibility() == View.VISIBLE)
					return ;
				// 列表头部占用第一个位置
				int pos = position-1;
				// Course notices open in NoticeActivity with the item's fields, always with isPad
				// false and type 0.
				if(from==0){
					Intent intent = new Intent(PageNotice.this, NoticeActivity.class);
					NoticeItem item = list.get(pos);
					intent.putExtra("title", item.getTitle());
					intent.putExtra("author", item.getAuthor());
					intent.putExtra("id", item.getID());
					intent.putExtra("time", item.getTime());
					intent.putExtra("isPad", false);
					intent.putExtra("type", 0);
					startActivity(intent);
				}
				else {
					String url = list.get(pos).getUrl();
					// Relative values are turned into a full address; for example "57" becomes
					// Urls.yu + "/fzxxzx/announcement/getWebSitePublicMsg/57". The scheme check
					// ignores case and surrounding spaces.
					if(!url.toLowerCase(Locale.US).trim().startsWith("http://") && !url.toLowerCase(Locale.US).trim().startsWith("https://")){
						url = Urls.yu + "/fzxxzx/announcement/getWebSitePublicMsg/" + url;
					}
					webView.loadUrl(url);
					// Hiding the list container reveals the WebView, so dealBack now returns to
					// the list instead of finishing.
					view.setVisibility(View.GONE);
				}
			}
		});
		
		view = findViewById(R.id.bound);
		bar2 = (ProgressBar)findViewById(R.id.arrange_ProgressBar);
		webView = (WebView) findViewById(R.id.web);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);	
				bar2.setProgress(0);
				bar2.setVisibility(View.VISIBLE);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				bar2.setVisibility(View.GONE);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				dealBack();
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				bar2.setProgress(newProgress);
			}
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				result.confirm();
				dealBack();
				return true;
			}
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
				result.confirm();
				dealBack();
				return true;
			}
		});
		
		// Only course notices need a course id, taken from the application's current course.
		if(from==0)
			courseid = ((CrashApplication)getApplication()).getCourse().courseid;
		// The handler must exist before getData, because the loader is built with it.
		handler = new MyHandler(this);
		getData();
	}
	
	/**
	 * The first back closes the web page and blanks it so its loading stops; back from list mode
	 * finishes the activity.
	 */
	private void dealBack(){
		if(view.getVisibility() == View.VISIBLE){
			finish();
		}else{
			view.setVisibility(View.VISIBLE);
			webView.loadUrl("about:blank");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event of a press is handled here; repeats fall through to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			dealBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The bar check and set both run on the main thread, which prevents two loads at once. Each
	 * loader is created on first use and reused after that, and it appends into list for the
	 * current pageID with 20 items per page.
	 */
	private void getData(){
		if(bar.getVisibility() == View.VISIBLE)
			return ;
		bar.setVisibility(View.VISIBLE);
		new Thread(){
			@Override
			public void run(){
				if(from==0){
					if(notice==null)
						notice = new Notice(handler, PageNotice.this);
					notice.getNotice(list, pageID, eachPage, courseid);
				}else if(from==1){
					if(pMsg==null)
						pMsg = new PublicMsg(handler, PageNotice.this);
					pMsg.getMsg(list, pageID, eachPage);
				}
			}
		}.start();
	} 
	
	/**
	 * An empty list shows the "none yet" tip. Otherwise the first call creates the adapter and
	 * later calls only notify it. For example, a reply of 20 items after page 1 sets pageID to 2.
	 */
	private void setData(int len){
		if(list.isEmpty()){
			TextView tv = (TextView)findViewById(R.id.tip);
			tv.setText((from==0) ? "暂无课程通知" : "暂无平台公告");
			tv.setVisibility(View.VISIBLE);
		}else{
			if (adapter == null) {
				adapter = new NoticeListAdapter(this, list);			
				lv.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
			if(len>0){
				pageID++;
				if (list.isEmpty()) {
					getData();
				}
			}
		}
	}
	
	/**
	 * Holds the activity weakly, so queued messages do not keep a finished page alive.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<PageNotice> mActivity;

		MyHandler(PageNotice activity) {
			mActivity = new WeakReference<PageNotice>(activity);
		}

		@Override
		public void handleMessage(Message msg) { 
			PageNotice activity = mActivity.get();
			if (activity != null) {
				super.handleMessage(msg);
				// Every reply ends the pull gesture and hides the bar, which clears getData's busy
				// flag before the message is dispatched.
				activity.listview.onRefreshComplete();
				activity.bar.setVisibility(View.GONE);
				switch (msg.what) {
				// 8 carries an error text in obj; 9 carries the loaded count in arg1.
				case 8:
					Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case 9:
					activity.setData(msg.arg1);
					break;
				}
			}
		}
	}
}
