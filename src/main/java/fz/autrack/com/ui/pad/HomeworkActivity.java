/*
 * Shows one homework assignment and the list of handed-in work for it, loading the list in pages
 * and letting the user hand in text or delete an entry by long press. onCreate picks the layout
 * from isPad, fills the header from intent extras, builds a Homework helper around a MyHandler and
 * starts the first load through refresh. Each network result returns to MyHandler as a message
 * from 6 to 11. The handler ends the pull spinner, steps pageID back on failure, redraws the
 * adapter or removes a deleted row. The hand-in dialog is built once by subDialog and reused, and
 * tipDialog asks for confirmation before a deletion is sent.
 */
package fz.autrack.com.ui.pad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.whatykt.R;

import fz.autrack.com.adapter.HwAdapter;
import fz.autrack.com.item.HomeworkItem;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.Homework;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class HomeworkActivity extends Activity implements View.OnClickListener{
	private boolean isPad;
	/**
	 * pageID is the 1-based page passed to getInnerList; a pull raises it and a successful hand-in
	 * resets it to 1.
	 */
	private int pageID = 1, eachPage = 20;
	private PullToRefreshListView listview;
	private ListView lv;
	private List<HomeworkItem> list = new LinkedList<HomeworkItem>();
	private HwAdapter adapter = null;
	private Homework util;
	private String courseId, topicId;
	private TextView content,scontent,tip;
	private Button sub,submit,cancel;
	private EditText edit;
	/**
	 * Built on first use by subDialog and kept for later opens.
	 */
	private Dialog subDialog = null;
	private Handler handler;
	private ProgressBar bar;
	/**
	 * Set by a pull so the handler ends the pull spinner on message 6 or 7.
	 */
	private boolean isRefreshing = false;

	/**
	 * Loads only when no adapter exists yet or usebar is true, so a call with false after the
	 * first display does nothing. With usebar false the progress bar is shown; with true the pull
	 * spinner already signals loading. The list itself is passed in; message 6 adds nothing to it
	 * and only redisplays it.
	 */
	private void refresh(boolean usebar) {
		if (adapter == null || usebar) {
			if (!usebar)
				bar.setVisibility(View.VISIBLE);
			util.getInnerList(courseId, pageID, eachPage, list, topicId);
		}
	}

	/**
	 * index is the pressed row's position in list. The row's item is kept, so its position is
	 * taken again when the deletion is confirmed.
	 */
	private void tipDialog(final int index) {
		final HomeworkItem item = list.get(index);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("删除该作业？");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				bar.setVisibility(View.VISIBLE);
				// the row's index is passed along so the 10 reply can remove the same row in arg2.
				util.deleteHandinHomework(courseId, item.id, topicId, list.indexOf(item));
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Converts dp to pixels, rounding to nearest: 120 dp at density 2 gives 240.5, cut to 240.
	 */
	private int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Bundle extras = getIntent().getExtras();
		isPad = extras.getBoolean("isPad");
		// Tablet and phone use different layouts, and the ids looked up below are read from
		// whichever one is set.
		if (isPad)
			setContentView(R.layout.activity_forum);
		else
			setContentView(R.layout.activity_homework_phone);
		ImageButton it = (ImageButton) findViewById(R.id.back);
		it.setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(extras.getString("title"));
		tv = (TextView) findViewById(R.id.header);
		if (isPad)
			tv.setText("课 程 作 业");
		else
			tv.setText("课程作业");
		tv = (TextView) findViewById(R.id.creator);
		tv.setText(extras.getString("author"));
		tv = (TextView) findViewById(R.id.creator_time);
		tv.setText(extras.getString("time"));
		content = (TextView) findViewById(R.id.content);
		content.setText(extras.getString("content"));
		content.setMaxHeight(dip2px(80));
		content.setVerticalScrollBarEnabled(true);
		content.setMovementMethod(ScrollingMovementMethod.getInstance());
		tv = (TextView) findViewById(R.id.end);
		tv.setText(extras.getString("end"));
		listview = (PullToRefreshListView) findViewById(R.id.list);
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(HomeworkActivity.this, System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				isRefreshing = true;
				// With an adapter, the pull asks for the next page. Before the first list arrives,
				// a pull starts a load only if the bar is not already showing; otherwise
				// isRefreshing stays set and the pending result ends the spinner.
				if (adapter != null) {
					pageID++;
					refresh(true);
				} else if (bar.getVisibility() != View.VISIBLE) {
					refresh(false);
				}
			}
		});
		lv = listview.getRefreshableView();

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// position is offset by the pull-to-refresh header
				tipDialog(position - 1);
				return true;
			}
		});

		sub = (Button) findViewById(R.id.sub);
		// The hand-in button is shown only when getRole(0) returns 1.
		if (Whatyurls.info.getRole(0) == 1)
			sub.setVisibility(View.VISIBLE);
		else
			sub.setVisibility(View.GONE);
		sub.setOnClickListener(this);
		courseId = extras.getString("cid");
		topicId = extras.getString("id");
		bar = (ProgressBar) findViewById(R.id.bar);
		tip = (TextView) findViewById(R.id.tip);
		handler = new MyHandler(this);
		util = new Homework(handler, this);
		// The handler is created before Homework because Homework is given it for its results;
		// refresh(false) then shows the bar and asks for the first page.
		refresh(false);
	}
	
	/**
	 * Keeps the activity weakly; a message that arrives after it is collected does nothing.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<HomeworkActivity> mActivity;  
  
        MyHandler(HomeworkActivity activity) {  
        	mActivity = new WeakReference<HomeworkActivity>(activity);  
        }  
  
        @Override  
        public void handleMessage(Message msg) {  
        	HomeworkActivity activity = mActivity.get();  
            if (activity != null) {
            	super.handleMessage(msg);
            	// The progress bar is hidden on every message, whatever its code.
            	activity.bar.setVisibility(View.GONE);
            	switch (msg.what) {
            	case 6:// update
            		if (activity.isRefreshing) {
						activity.isRefreshing = false;
						activity.listview.onRefreshComplete();
					}
					// The adapter is made on the first successful load and wraps list itself, so
					// later loads only notify it.
					if (activity.adapter == null) {
						activity.adapter = new HwAdapter(activity, activity.list, activity.isPad);
						activity.lv.setAdapter(activity.adapter);
					} else
						activity.adapter.notifyDataSetChanged();
					// The empty-list tip follows the list's state after each load.
					if (activity.list.isEmpty())
						activity.tip.setVisibility(View.VISIBLE);
					else
						activity.tip.setVisibility(View.GONE);
            		break;
            	case 7:// fail
            		if (activity.isRefreshing) {
						activity.isRefreshing = false;
						activity.listview.onRefreshComplete();
					}
					// Undoes the pull's page step, so the failed page is asked for again on the
					// next pull.
					if (activity.pageID > 1)
						activity.pageID--;
					Toast.makeText(activity, "获取作业列表错误，请稍后重试", Toast.LENGTH_SHORT).show();
            		break;
            	case 8:// submit
            		if (msg.arg1 == 1) {
						// After a successful hand-in the typed text is cleared and the list is
						// reloaded from the first page; arg1 of 1 means success, otherwise obj holds
						// the message.
						activity.edit.setText("");
						activity.pageID = 1;
						activity.refresh(true);
					} else
						Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
            		break;
            	case 9:// submit fail
            		Toast.makeText(activity, "提交作业错误，请稍后重试", Toast.LENGTH_SHORT).show();
            		break;
            	case 10:// delete
            		if (msg.arg1 == 1) {
						// arg2 is the index given to deleteHandinHomework, -1 when the list was
						// loaded again since the row was pressed; adapter is assumed already set
						// since deletion starts from a list row.
						if (msg.arg2 >= 0)
							activity.list.remove(msg.arg2);
						activity.adapter.notifyDataSetChanged();
					} else
						Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
            		break;
            	case 11:// delete fail
            		Toast.makeText(activity, "删除作业出错，请稍后重试", Toast.LENGTH_SHORT).show();
            		break;
            	default:
            		break;
            	}
            }
        }
	};

	/**
	 * Each open copies the assignment text into the dialog, so a cancel that cleared it is filled
	 * again the next time.
	 */
	private void subDialog() {
		// The dialog's views, including edit, are looked up only on the first build.
		if (subDialog == null) {
			subDialog = new Dialog(this, R.style.dialog);
			View view = View.inflate(this, R.layout.submit_dialog_phone, null);
			subDialog.setContentView(view);
			scontent = (TextView) view.findViewById(R.id.content);
			scontent.setMaxHeight(dip2px(120));
			scontent.setVerticalScrollBarEnabled(true);
			scontent.setMovementMethod(ScrollingMovementMethod.getInstance());
			submit = (Button) view.findViewById(R.id.sub);
			edit = (EditText) view.findViewById(R.id.edit);
			
			submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideInput();
					String str = edit.getText().toString().trim();
					// The text is trimmed, so input of only spaces counts as empty and nothing is
					// sent.
					if (str.isEmpty())
						Toast.makeText(HomeworkActivity.this, "请填写内容", Toast.LENGTH_SHORT).show();
					else {
						bar.setVisibility(View.VISIBLE);
						util.handinHomework(courseId, str, topicId);
						// The dialog is closed before the result arrives; the typed text stays in it
						// until the hand-in succeeds.
						subDialog.dismiss();
					}
				}
			});
			cancel = (Button) view.findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel discards the typed text, while submit keeps it until the hand-in
					// succeeds.
					scontent.setText("");
					edit.setText("");
					subDialog.dismiss();
					hideInput();
				}
			});
		}
		scontent.setText(content.getText());
		subDialog.show();
	}
	
	private void hideInput() {
		// With no focused view, getCurrentFocus returns null and the call throws; the catch only
		// logs it.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(HomeworkActivity.this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.sub:
			// Opens the hand-in dialog; this button is visible only for the role checked in
			// onCreate.
			subDialog();
			break;
		default:
			break;
		}
	}
}
