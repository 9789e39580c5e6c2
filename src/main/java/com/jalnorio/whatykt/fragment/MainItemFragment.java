/*
 * Shows a course-recommendation screen: a header panel holding a child MainFragment, a title for
 * the current recommendation type, and a pull-up list of courses for that type. Background threads
 * load the type list into the static tlist and each page of courses into a per-type bucket in
 * listAll, then post messages to MyHandler, which runs the next step on the UI thread. The
 * progress bar's visibility doubles as a busy flag, so only one load starts at a time. Once types
 * arrive, initList must run before refresh or nextPage index listAll, pageId or tlist by
 * currentType.
 */
package com.jalnorio.whatykt.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.adapter.CourseListAdapter;
import com.jalnorio.whatykt.items.Course;
import com.jalnorio.whatykt.items.RecommondType;
import com.jalnorio.whatykt.ui.MainMenuActivity;
import com.jalnorio.whatykt.util.RecommondList;
import com.jalnorio.whatykt.util.RecommondTypeUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;

public class MainItemFragment extends Fragment {
	
	/**
	 * Static, so it is shared by every instance; it is cleared only when a fresh view is inflated.
	 */
	public static ArrayList<RecommondType> tlist = new ArrayList<RecommondType>();
	/**
	 * Next page number to request for each type, parallel to tlist and listAll; it starts at 1.
	 */
	private ArrayList<Integer> pageId = new ArrayList<Integer>();
	/**
	 * One cached course bucket per type index; the loader appends fetched courses into the bucket
	 * it is given.
	 */
	private LinkedList<LinkedList<Course>> listAll = new LinkedList<LinkedList<Course>>();
	/**
	 * Copy of the current type's bucket that the adapter displays; setAdapter rebuilds it.
	 */
	private LinkedList<Course> list = new LinkedList<Course>();
	private RecommondTypeUtil util;
	private RecommondList market;
	private ProgressBar bar;
	private TextView typeTv;
	private Button moreBtn;
	private PullToRefreshListView listview;
	private ListView lv;
	private int eachPage = 10;
	private CourseListAdapter adapter;
	private int currentType = 0;
	private Handler handler;
	private View view;
	private RelativeLayout top;
	private MainFragment frag;
	/**
	 * Type indexes whose loads failed with the error text that case 2 checks; pull-up stays off
	 * for these.
	 */
	private ArrayList<Integer> typeList = new ArrayList<Integer>();
	private OnCourseClickListener onCourseClickListener;
	
	@Override
	public void onResume() {
		super.onResume();
		String name = this.getClass().getName();
		// Keeps the simple class name for analytics, e.g.
		// "com.jalnorio.whatykt.fragment.MainItemFragment" becomes "MainItemFragment"; onPause
		// uses the same name so page start and end pair up.
		name = name.substring(name.lastIndexOf(".") + 1, name.length());
		MobclickAgent.onPageStart(name); 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		String name = this.getClass().getName();
		name = name.substring(name.lastIndexOf(".") + 1, name.length());
		MobclickAgent.onPageEnd(name); 
	}
	
	public interface OnCourseClickListener{
		public void onCourseClick(Course course);
	}
	
	public void setOnCourseClickListener(OnCourseClickListener l) {
		this.onCourseClickListener = l;
	}
	
	@Override
	public void onDetach() {
	    super.onDetach();

	    try {
	        // Clears the support Fragment's private child manager field after detach; if the field
	        // is missing or cannot be set, the error is rethrown as a RuntimeException.
	        Field f = Fragment.class.getDeclaredField("mChildFragmentManager");  
	        f.setAccessible(true);  
	        f.set(this, null);  
	    } catch (NoSuchFieldException e) {  
	        throw new RuntimeException(e);  
	    } catch (IllegalAccessException e) {  
	        throw new RuntimeException(e);  
	    }  
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The view is built once and cached; later calls reuse it and its listeners.
		if (view == null) {
			view = inflater.inflate(R.layout.main_item_fragment, container, false);
	        tlist.clear();
			DisplayMetrics dm = new DisplayMetrics();
			this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			// The header is 46.2% of the screen width, e.g. 1080 px wide gives (int)(1080*0.462) =
			// 498 px high.
			int width_height = (int)(width*0.462);
			top = (RelativeLayout)view.findViewById(R.id.top);
			top.setLayoutParams(new RelativeLayout.LayoutParams(width, width_height));
			typeTv = (TextView)view.findViewById(R.id.type_tv);
			handler = new MyHandler(this);
			bar = (ProgressBar)view.findViewById(R.id.bar);
			util = new RecommondTypeUtil(this.getActivity(), handler);
			getType();
			moreBtn = (Button)view.findViewById(R.id.more_menu);
			moreBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Opens the menu only when no load is running; the request goes through the
					// activity, so the result reaches the activity's onActivityResult and not this
					// fragment's.
					if (bar.getVisibility() != View.VISIBLE) {
						Intent intent = new Intent(getActivity(), MainMenuActivity.class);
						intent.putExtra("index", currentType);
						getActivity().startActivityForResult(intent, 0);		
						// Greys the button while the menu is open; resetMoreBtn restores its
						// drawable.
						moreBtn.setBackgroundColor(0xffcccccc);
					}
				}
			});
			listview = (PullToRefreshListView)view.findViewById(R.id.list);
			listview.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
			listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
	
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					if (!CrashApplication.wifi) {
						// What 1 only shows a toast, but the handler hides the bar and ends the
						// refresh animation for every message, so this also stops the spinner
						// after one second.
						Message msg = handler.obtainMessage(1, 
								"没有可用网络");
						handler.sendMessageDelayed(msg, 1000);
						return;
					}
					if (tlist.isEmpty()) {
						getType();
					}else{
						refresh(true);
					}
				}
	
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					nextPage();
				}
				
			});
			lv = listview.getRefreshableView();
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					if (onCourseClickListener != null) {
						// Subtracts one, so item position 1 maps to the first course in list.
						Course c = list.get(arg2-1);
						onCourseClickListener.onCourseClick(c);
					}
				}
				
			});
		} else {
			ViewGroup p = (ViewGroup)view.getParent();
            // Detaches the cached view from its old parent so it can be returned and attached
            // again.
            if(p!=null)
                p.removeAllViewsInLayout();
		}
        // The child fragment is created once and gets the click listener as it stands at that
        // moment, so setOnCourseClickListener must be called before the first onCreateView for the
        // header to receive it.
        if (frag == null) {
        	frag = new MainFragment();
        	frag.setOnCourseClickListener(onCourseClickListener);
        }
        this.getChildFragmentManager().beginTransaction().replace(R.id.top, frag).commit();
		return view;
	}
	
	private void getType() {
		// A visible bar means a load is running, so a second request is dropped.
		if (bar.getVisibility() == View.VISIBLE) {
			return;
		}
		bar.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				util.getRecommondType(tlist);
			}
		}.start();
	}
	
	/**
	 * Takes a type index, or a negative value to only restore the button. An unchanged index also
	 * returns early; otherwise the new type's cached courses are shown or its first page is
	 * fetched.
	 */
	public void resetMoreBtn(int current) {
		if (moreBtn != null) {
			moreBtn.setBackgroundResource(R.drawable.setting_click_trans);
		}
		if (current < 0 || currentType == current) {
			return;
		}
		currentType = current;
		refresh(true);
		RecommondType item = tlist.get(currentType);
		typeTv.setText(item.name + " " + item.num);
		if (typeList.contains(currentType)) {
			// Types recorded in typeList keep pull-up disabled.
			listview.setMode(PullToRefreshBase.Mode.DISABLED);
		}else{
			listview.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		}
	}
	
	/**
	 * With self true this call claims the busy flag itself; nextPage passes false because it has
	 * already shown the bar.
	 */
	private void refresh(boolean self) {
		if (tlist.isEmpty()) {
			return;
		}
		if (listAll.isEmpty()) {
			// The first refresh after the types load builds the per-type buckets and resets
			// currentType to 0.
			initList();
		}
		if (self) {
			if (bar.getVisibility() == View.VISIBLE) {
				return;
			}
			bar.setVisibility(View.VISIBLE);
		}
		if (market == null) {
			market = new RecommondList(this.getActivity(), handler);
		}
		if (listAll.get(currentType).isEmpty()) {
			if (adapter != null) {
				// Empties the visible list right away so the previous type's courses are not shown
				// while this one loads.
				list.clear();
				adapter.notifyDataSetChanged();
			}
			new Thread() {
				public void run() {
					market.getRecommondList(pageId.get(currentType), 
							eachPage, listAll.get(currentType), tlist.get(currentType).id, 
							currentType);
				}
			}.start();
		}else{
			if (adapter != null) {
				// The bucket is already cached, so no fetch runs; arg1 0 makes case 3 redisplay it
				// without advancing pageId.
				Message msg = handler.obtainMessage(3, 0, 0);
				handler.sendMessageDelayed(msg, 1000);
			}
		}
	}
	
	private void nextPage() {
		if (tlist.isEmpty()) {
			getType();
			return;
		}
		if (bar.getVisibility() == View.VISIBLE) {
			return;
		}
		bar.setVisibility(View.VISIBLE);
		// An empty bucket has had no first page yet, so loading goes through refresh, which also
		// clears the visible list.
		if (listAll.get(currentType).isEmpty()) {
			refresh(false);
			return;
		}
		new Thread() {
			public void run() {
				market.getRecommondList(pageId.get(currentType), 
						eachPage, listAll.get(currentType), tlist.get(currentType).id, 
						currentType);
			}
		}.start();
	}
	
	private void setAdapter() {
		if(tlist.isEmpty()) {
			return;
		}
		// Copies the bucket rather than handing it over, so the adapter only sees new courses when
		// this runs on the UI thread.
		list.clear();
		LinkedList<Course> tmp = listAll.get(currentType);
		for (int i = 0; i < tmp.size(); i ++) {
			list.add(tmp.get(i));
		}
		if (adapter == null) {
			adapter = new CourseListAdapter(list, handler, getActivity());
			lv.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Resets to the first type and adds one empty bucket and a page number of 1 for each loaded
	 * type, then shows the first type's title.
	 */
	private void initList() {
		currentType = 0;
		int i = 0;
		int len = 0;
		if ((len = tlist.size()) == 0) {
			return;
		}
		for (i = 0; i < len; i ++) {
			LinkedList<Course> list = new LinkedList<Course>();
			listAll.add(list);
			pageId.add(1);
		}
		RecommondType item = tlist.get(0);
		typeTv.setText(item.name + " " + item.num);
	}
	
	/**
	 * Holds the fragment weakly so queued messages do not keep it alive; messages that arrive
	 * after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<MainItemFragment> mFragment;
		
		MyHandler(MainItemFragment fragment) {
			mFragment = new WeakReference<MainItemFragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			MainItemFragment fragment = mFragment.get();
			if (fragment == null) {
				return;
			}
			super.handleMessage(msg);
			// Every message, success or error, ends the busy state first.
			fragment.bar.setVisibility(View.GONE);
			fragment.listview.onRefreshComplete();
			try{
				switch(msg.what) {
				case 1:
					Toast.makeText(fragment.getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case 3:
					// A positive arg1 moves that type's next page up by one before the list is
					// redisplayed.
					if (msg.arg1 > 0) {
						int tmp = fragment.pageId.get(fragment.currentType);
						fragment.pageId.set(fragment.currentType, tmp + 1);
					}
					fragment.setAdapter();
					break;
				case 0:
					// What 0 follows a successful type load: it builds the buckets and fetches the
					// first type's courses.
					fragment.initList();
					fragment.refresh(true);
					break;
				case 20:
					fragment.setAdapter();
					break;
				case 51:
					Toast.makeText(fragment.getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case 2:
					String errInfo = (String)msg.obj;
					int type = msg.arg1;
					// Only this exact error text marks the type in arg1 as exhausted. Other errors
					// just show the toast.
					if (errInfo.equals("数据库没有数据了")) {
						fragment.typeList.add(type);
						fragment.listview.setMode(PullToRefreshBase.Mode.DISABLED);
					}
					Toast.makeText(fragment.getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
