/*
 * Shows one forum topic with its replies, loads the replies page by page and lets the user post a
 * new reply. onCreate reads the topic's fields from the intent extras, builds a Forum helper
 * around a MyHandler and asks for the first page. Every result then comes back as a message to
 * that handler, which appends pages, reports errors and adds a posted reply locally through
 * addReply. Pulling the list asks for the next page only while fewer replies are held than the
 * reply count. So pageID, list, reply and my are shared between the pull listener, the handler and
 * addReply.
 */
package fz.autrack.com.ui.pad;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.whatykt.R;

import fz.autrack.com.adapter.ReplyAdapter;
import fz.autrack.com.item.ForumItem;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.Forum;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ForumActivity extends Activity implements View.OnClickListener{
	/**
	 * pageID is the 1-based page that getData asks for next; eachPage is the page size sent with
	 * it.
	 */
	private int pageID=1,eachPage=20;
	private String topicId,courseId;
	/**
	 * isRefresh marks a load started by a pull, so the handler knows it must end the pull spinner.
	 */
	private boolean isPad, isRefresh=false;
	private PullToRefreshListView listview;
	private ListView lv;
	private List<ForumItem> list = new LinkedList<ForumItem>();
	private ReplyAdapter adapter = null;
	private Forum util;
	private EditText edit;
	private Handler handler;
	private ImageView top;
	private ProgressBar bar;
	private View view;
	private Button sub;
	// my: position of the reply the user just posted, or -1
	private int reply = 0, my = -1;
	private TextView rtv;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Bundle extras = getIntent().getExtras();
		isPad = extras.getBoolean("isPad");
		setContentView(R.layout.activity_forum_detail);
		ImageButton it = (ImageButton) findViewById(R.id.back);
		it.setOnClickListener(this);
		it = (ImageButton) findViewById(R.id.freply);
		it.setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText("  " + extras.getString("title"));
		rtv = (TextView) findViewById(R.id.reply);
		String tmp = extras.getString("reply");
		// reply is the topic's reply count from the extras. If it does not parse it stays 0, and
		// since list.size() >= 0 always holds, every pull then only ends the spinner without
		// loading anything.
		try {
			reply = Integer.parseInt(tmp);
		} catch (Exception e) {}
		rtv.setText("  " + tmp);
		tv = (TextView) findViewById(R.id.creator);
		tv.setText(extras.getString("creator"));
		tv = (TextView) findViewById(R.id.creat_time);
		tv.setText(extras.getString("ctime"));
		tv = (TextView) findViewById(R.id.content);
		tv.setText(extras.getString("content"));
		// The content box is capped at 80 dp and scrolls inside itself; at density 1.5 that is 80
		// * 1.5 + 0.5 = 120.5, cut to 120 px.
		tv.setMaxHeight(dip2px(80));
		tv.setVerticalScrollBarEnabled(true);
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());
		listview = (PullToRefreshListView) findViewById(R.id.list);
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Once the held replies reach the count, no further page is asked for, and message
				// 600 ends the spinner after one second. Example: with reply 45 and 20 held, 20 <
				// 45, so pageID goes to 2 and message 20 runs getData on the handler.
				if (list.size() >= reply){
					handler.sendEmptyMessageDelayed(600, 1000);
				}else{
					isRefresh = true;
					pageID++;
					handler.sendEmptyMessage(20);
				}
			}
		});

		lv = listview.getRefreshableView();
		edit = (EditText) findViewById(R.id.edit);
		// The handler must exist before Forum is built, because Forum is given it to post its
		// results.
		handler = new MyHandler(this);
		view = findViewById(R.id.send_layout);
		sub = (Button) findViewById(R.id.sub);
		sub.setOnClickListener(this);
		bar = (ProgressBar) findViewById(R.id.progressBar1);
		top = (ImageView) findViewById(R.id.list_top);
		util = new Forum(handler, this);
		courseId = extras.getString("id");
		topicId = extras.getString("fid");
		// Only the first page is asked for here; later pages come from pulls.
		getData();
	}

	/**
	 * Holds the activity weakly so a pending message does not keep a finished activity alive;
	 * messages that arrive after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<ForumActivity> mActivity;  
  
        MyHandler(ForumActivity activity) {  
        	mActivity = new WeakReference<ForumActivity>(activity);  
        }  
  
        @SuppressWarnings("unchecked")
		@Override  
        public void handleMessage(Message msg) {  
        	ForumActivity activity = mActivity.get();  
            if (activity != null) {
            	super.handleMessage(msg);
            	// Any message, including 20 and 600, hides the progress bar.
            	activity.bar.setVisibility(View.GONE);
            	if (msg.what == 501) {
            		if (activity.isRefresh){
            			activity.isRefresh = false;
            			activity.listview.onRefreshComplete();
            		}
            		// A failed load undoes the pageID step made by the pull, so the same page is
            		// asked for again next time.
            		if (activity.pageID > 1)
            			activity.pageID--;
            		Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_LONG).show();
            	} else if (msg.what == 500) {
            		if (activity.isRefresh){
            			activity.isRefresh = false;
            			activity.listview.onRefreshComplete();
            		}
            		// The obj of message 500 is the page's replies, which are appended to the held
            		// list in order.
            		LinkedList<ForumItem> list = (LinkedList<ForumItem>) msg.obj;
        			int len = list.size();
        			for (int i = 0; i < len; i++)
        				activity.list.add(list.get(i));
        			// the first page's leading entry is dropped
        			if (activity.pageID == 1 && !activity.list.isEmpty())
            			activity.list.remove(0);
            		// If nothing is left after the drop, only a notice is shown; the adapter is
            		// not created and the top marker stays hidden.
            		if (activity.list.size() == 0) {
            			Toast.makeText(activity, "没有回帖", Toast.LENGTH_SHORT).show();
            			return;
            		}
        			activity.top.setVisibility(View.VISIBLE);
        			if (activity.adapter == null) {
            			activity.adapter = new ReplyAdapter(activity, activity.list, null, activity.isPad);
            			activity.lv.setAdapter(activity.adapter);
            		} else {
            			// keep the user's own reply at the end of the list
            			if (activity.my >= 0) {
            				ForumItem it = activity.list.get(activity.my);
            				activity.list.remove(activity.my);
            				activity.my = activity.list.size();
            				activity.list.add(it);
            			}
            			activity.adapter.notifyDataSetChanged();
            		}
            	} else if (msg.what == 20) {
            		activity.getData();
            	} else if (msg.what == 502) {
            		activity.view.setVisibility(View.GONE);
            		Toast.makeText(activity, "回帖成功", Toast.LENGTH_SHORT).show();
            		// my is set to the size before addReply appends, so it is the index where the
            		// new item lands.
            		activity.my = activity.list.size();
            		activity.addReply(msg.obj.toString());
            	} else if (msg.what == 503) {
            		Toast.makeText(activity, "回帖失败", Toast.LENGTH_SHORT).show();
            	} else if (msg.what == 600){
					activity.listview.onRefreshComplete();
				}
            }	
        }  
	};
	
	private void getData(){
		util.getReplys(courseId, topicId, pageID, eachPage);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.sub:
		{
			hideInput();
			// The text is trimmed, so input of only spaces counts as empty. The box is cleared
			// before sending, and the outcome comes back as message 502 or 503.
			String text = edit.getText().toString().trim();
			if (!text.isEmpty()){
				bar.setVisibility(View.VISIBLE);
				edit.setText("");
				util.send(text, courseId, topicId);
			}else
				Toast.makeText(this, "回帖不能为空", Toast.LENGTH_SHORT).show();
			break;
		}
		case R.id.freply:
			view.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	private int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	private void hideInput() {
		// With no focused view, the token lookup throws; the catch only logs it, so the send still
		// goes on.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm.isActive())
				imm.hideSoftInputFromWindow(ForumActivity.this.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}
	
	private void addReply(String content) {
		// reply and list each grow by one here, so the pull check list.size() >= reply keeps the
		// same margin.
		reply++;
    	rtv.setText("  " + reply);
    	ForumItem item = new ForumItem();
    	item.creator = Whatyurls.info.username;
    	SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    	String date = sDateFormat.format(new Date());
    	item.create_time = date;
    	// Only the text before the first "#@S" is shown; with no such marker the whole string is
    	// kept.
    	item.content = content.split("#@S")[0];
    	list.add(item);
    	// The adapter may still be missing when the first page was empty, so the first posted
    	// reply creates it.
    	if (adapter == null) {
			adapter = new ReplyAdapter(ForumActivity.this, list, null, isPad);
			lv.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}
}
