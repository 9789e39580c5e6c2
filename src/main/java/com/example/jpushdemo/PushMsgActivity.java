/*
 * Shows a pull-to-refresh list of pushed messages, loaded over the network through JPush on a
 * worker thread when any connection is up, and otherwise read from the local PushDB store. Each
 * load ends in a MyHandler message on the UI thread. Message 0 puts the result into the list and
 * binds or refreshes the adapter. Message 1 clears the list, shows a toast and falls back to local
 * data. Tapping a row opens NoticeActivity with that message's fields, and a result code of 1
 * marks the tapped item read both in memory and in the database. On phones, landscape is forced
 * back to portrait.
 */
package com.example.jpushdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.R;

import fz.autrack.com.adapter.JPushAdapter;
import fz.autrack.com.db.PushDB;
import fz.autrack.com.item.JPushItem;
import fz.autrack.com.ui.NoticeActivity;
import fz.autrack.com.util.JPush;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class PushMsgActivity extends Activity{
	/**
	 * The one list instance the adapter is built on; it is changed in place, so the adapter sees
	 * new contents after notifyDataSetChanged.
	 */
	private ArrayList<JPushItem> list = new ArrayList<JPushItem>();
	private	PullToRefreshListView listview;
	private JPushAdapter adapter;
	private Handler handler;
	private JPush util;
	private PushDB db;
	/**
	 * The last tapped row, kept so onActivityResult knows which message to mark read.
	 */
	private JPushItem item;
	private ProgressBar bar;
	private TextView tip;
	/**
	 * fromNet records whether the last finished load came from the network; it is written on the
	 * worker thread and passed on to NoticeActivity.
	 */
	private boolean isPad, fromNet;
	private ListView lv;
	@Override
	public void onResume() {
		super.onResume();
		
		String className=getClass().getName();
		// Uses the simple class name after the last dot, e.g.
		// "com.example.jpushdemo.PushMsgActivity" gives "PushMsgActivity"; with no dot,
		// lastIndexOf returns -1 and the whole name is used.
		MobclickAgent.onPageStart(className.substring(className.lastIndexOf(".")+1,className.length()));
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		String className=getClass().getName();
		MobclickAgent.onPageEnd(className.substring(className.lastIndexOf(".")+1,className.length()));
		MobclickAgent.onPause(this);
		
	}
	
	/**
	 * Only phones are held to portrait; when isPad is true any orientation is left alone.
	 */
	private void setBack(){
		if(!isPad){
			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {   
        super.onConfigurationChanged(newConfig);   
        // Rechecked on every configuration change, so rotating a phone to landscape is undone.
        setBack();
    }
	
	/**
	 * Returns true as soon as any network reports CONNECTED; an exception is logged and counts as
	 * no network.
	 */
	private boolean checkNetwork() {
		try {
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] netinfo_arry = conMan.getAllNetworkInfo();

			for (int i = 0; i < netinfo_arry.length; i++) {
				if (netinfo_arry[i].getState() == NetworkInfo.State.CONNECTED) {
					// 网络正常
					return true;
				}
			}
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
		return false;
	}
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.page_notice);      	
        // The launching intent must carry an extras bundle; a missing isPad key reads as false,
        // i.e. phone.
        isPad = getIntent().getExtras().getBoolean("isPad");
        setBack();
       
        bar = (ProgressBar)findViewById(R.id.bar);
        TextView t = (TextView) findViewById(R.id.common_titlebar_name);
		t.setText("消息列表");
		ImageButton btn = (ImageButton) findViewById(R.id.common_titlebar_left);
		 btn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		 tip = (TextView)findViewById(R.id.tip);
		 tip.setText("暂无消息");
		 
	    listview = (PullToRefreshListView) findViewById(R.id.listview);
		listview.setOnRefreshListener(new OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(PushMsgActivity.this,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull stamps the header with the current date and time, then reruns the same
				// load path as startup.
				init();
			}
		});
		lv = listview.getRefreshableView();
		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(PushMsgActivity.this,
						NoticeActivity.class);
				// The position counts the header row the pull-to-refresh list puts at the top, so
				// tapping position 1 reads list index 0.
				item = list.get(arg2-1);
				intent.putExtra("title", item.title);
				intent.putExtra("author", item.author);
				intent.putExtra("id", item.id);
				intent.putExtra("time", item.date);
				intent.putExtra("isPad", isPad);
				intent.putExtra("type", 1);
				intent.putExtra("fromNet", fromNet);//是否来自网络
				intent.putExtra("content", item.content);
				// Request code 0 is the one onActivityResult checks for.
				startActivityForResult(intent, 0);
			}
		});
		
		db = new PushDB(this,true);
		util = new JPush(this, db);
		// The handler must exist before init runs, because both the worker thread and getLocalData
		// post to it.
		handler = new MyHandler(this);	

		init();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first back event closes the database and finishes; held-key repeats get the
			// default handling.
			if (event.getRepeatCount() == 0) {
				db.close();
				finish();
				flag = true;
			} else {
				flag = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 0 && resultCode == 1) {
			// Relies on item still holding the row that was tapped, then stores read status 1 for
			// its id.
			item.isRead = true;
			adapter.notifyDataSetChanged();
			db.update(item.id, 1);
		}
	}
	/**
	 * Fills list from the database on the calling thread, then sends message 0 with no object, so
	 * the handler keeps the list as filled and only rebinds the view.
	 */
	private void getLocalData(){
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		db.getData(list, map);
		handler.sendEmptyMessage(0);
	}
	private void init(){
		// A visible bar means a network load is running; this check stops a second one from
		// starting.
		if(bar.getVisibility()!=View.VISIBLE){
			// Without a connection the cached data is loaded at once, and the progress bar stays
			// hidden.
			if (!checkNetwork()) {
				fromNet = false;
				Toast.makeText(this, "没有可用网络", Toast.LENGTH_SHORT).show();
				getLocalData();
			} else {
				// The bar is made visible before the thread starts, so a pull during the load
				// finds it visible and does nothing.
				tip.setVisibility(View.GONE);
				bar.setVisibility(View.VISIBLE);
				new Thread() {
					@Override
					public void run() {
						try {
							// getMsgList fills a new list on the worker thread; message 0 hands it
							// to the UI thread, which puts it into the list the adapter shows.
							ArrayList<JPushItem> got = new ArrayList<JPushItem>();
							util.getMsgList(got);
							fromNet = true;
							handler.obtainMessage(0, got).sendToTarget();
						} catch (Exception e) {
							// Any failure in getMsgList leads to message 1, which shows cached
							// data instead.
							fromNet = false;
							handler.sendEmptyMessage(1);
						} 
					}
				}.start();
			}	
		}
	}
	/**
	 * Holds the activity weakly, so a queued message does not keep a closed activity alive;
	 * messages that arrive after it is collected are dropped.
	 */
	private static class MyHandler extends Handler{
		private final WeakReference<PushMsgActivity> mActivity;
		
	   MyHandler(PushMsgActivity activity){
	    	mActivity = new WeakReference<PushMsgActivity>(activity);
	   }
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			PushMsgActivity activity = mActivity.get(); 
			if(activity!=null){
				super.handleMessage(msg);
				try{
					switch (msg.what) {
					case 0:
						// obj is null when getLocalData sent the message, since the list is
						// already filled; a network result replaces the contents.
						if (msg.obj != null) {
							activity.list.clear();
							activity.list.addAll((ArrayList<JPushItem>) msg.obj);
						}
						activity.listview.onRefreshComplete();
						activity.bar.setVisibility(View.GONE);
						activity.setAdapter();
						break;
					case 1:
						activity.listview.onRefreshComplete();
						activity.bar.setVisibility(View.GONE);	
						if(activity.adapter != null){
							activity.list.clear();
							activity.adapter.notifyDataSetChanged();
						}
						Toast.makeText(activity, "获取消息列表错误，加载缓存数据", Toast.LENGTH_SHORT).show();
						activity.getLocalData();
						break;
					// Only ends the refresh animation.
					case 2:
						activity.listview.onRefreshComplete();
						break;
					default:break;	
				}
			  }catch(Exception e){}
		 	}
		}
	}
    /**
     * The first call creates the adapter on list; later calls only notify it. The empty-list tip
     * is then shown or hidden to match.
     */
    private void setAdapter(){
	if(adapter == null){
		adapter = new JPushAdapter(PushMsgActivity.this, list);
		lv.setAdapter(adapter);
	}
	else{
		adapter.notifyDataSetChanged();
	}	
	if(list.isEmpty()){
		tip.setText("暂无消息");
		tip.setVisibility(View.VISIBLE);
	}
	else{
		tip.setVisibility(View.GONE);
	}
    }
}
