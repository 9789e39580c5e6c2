/*
 * Shows a pull-to-refresh expandable list of resource groups and their children for the id passed
 * through newInstance. Loading runs on a background thread that fills the shared group and child
 * lists in place and then messages MyHandler, which builds or updates the adapter over those same
 * lists. The progress bar's visibility acts as a busy flag. Back and next buttons only forward
 * their clicks to listeners set by the host.
 */
package com.jalnorio.whatykt.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.adapter.ResourceAdapter;
import com.jalnorio.whatykt.items.ResourceChild;
import com.jalnorio.whatykt.items.ResourceGroup;
import com.jalnorio.whatykt.util.Resource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

public class ResourceFragment extends Fragment{
	
	private PullToRefreshExpandableListView listview;
	private ExpandableListView lv;
	private Resource util;
	private ArrayList<ResourceGroup> group = new ArrayList<ResourceGroup>();
	/**
	 * Parallel to group: the children for group index i are held at child index i.
	 */
	private ArrayList<LinkedList<ResourceChild>> child = new ArrayList<LinkedList<ResourceChild>>();
	private ResourceAdapter adapter;
	private View view;
	private Handler handler;
	private String id;
	private ProgressBar bar;
	
	private onResourceBackClickListener onBackClickListener;
	private onResourceNextClickListener onNextClickListener;

	public interface onResourceBackClickListener {
		public void onResourceBackClick();
	}
	
	public void setonResourceNextClickListener(onResourceNextClickListener l) {
		this.onNextClickListener = l;
	}
	
	public void setonResourceBackClickListener(onResourceBackClickListener l) {
		this.onBackClickListener = l;
	}
	
	public interface onResourceNextClickListener {
		public void onResourceNextClick();
	}
	
	/**
	 * Stores the value under "url"; onCreate reads it into id, which is the key passed to the
	 * loader.
	 */
	public static ResourceFragment newInstance(String url){
		ResourceFragment df = new ResourceFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		df.setArguments(args);
		return df;
	}
	
	@Override
	public void onCreate(Bundle myBundle) {
		super.onCreate(myBundle);
		Bundle bundle = getArguments();
		id = bundle.getString("url");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.resource_fragment, container, false);
			listview = (PullToRefreshExpandableListView)view.findViewById(R.id.list);
			// Pull gestures are turned off, so loading starts from onCreateView.
			listview.setMode(PullToRefreshBase.Mode.DISABLED);
			listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
					String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                    // Update the LastUpdatedLabel
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					refresh();
				}
		
			});
			
			lv = listview.getRefreshableView();
			lv.setGroupIndicator(null);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					// Shows the clicked item's position number as a toast.
					Toast.makeText(getActivity(), "" + arg2, Toast.LENGTH_SHORT).show();
				}
				
			});
			view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (onBackClickListener != null) {
						onBackClickListener.onResourceBackClick();
					}
				}
			});
			view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (onNextClickListener != null) {
						onNextClickListener.onResourceNextClick();
					}
				}
			});
			bar = (ProgressBar)view.findViewById(R.id.bar);
			handler = new MyHandler(this);
			util = new Resource(this.getActivity(), handler);
			refresh();
		} else {
			ViewGroup p = (ViewGroup)view.getParent();
            if(p!=null)
                p.removeAllViewsInLayout();
		}
		return view;
	}
	
	/**
	 * A visible bar means a load is running, so a second call is ignored.
	 */
	private void refresh() {
		if (bar.getVisibility() == View.VISIBLE) {
			return;
		}else {
			bar.setVisibility(View.VISIBLE);
		}
		// Data is fetched only while group is empty; after that, what 0 is posted one second
		// later, which only rebuilds the adapter from the lists already held.
		if (group.isEmpty()) {
			new Thread() {
				public void run() {
					util.getResource(id, group, child);
				}
			}.start();
		} else {
			handler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	private void setAdapter() {
		if (adapter == null) {
			// The adapter is given the same group and child lists that the loader fills, so
			// notifyDataSetChanged is enough to show new data.
			adapter = new ResourceAdapter(getActivity(), group, child);
			lv.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Holds the fragment weakly and drops messages once it is gone. What 0 shows the data and what
	 * 1 shows obj as a toast.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<ResourceFragment> mFragment;
		
		MyHandler(ResourceFragment fragment) {
			mFragment = new WeakReference<ResourceFragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			ResourceFragment fragment = mFragment.get();
			if (fragment == null) {
				return;
			}
			super.handleMessage(msg);
			try {
				// Every message ends the busy state and any refresh animation before it is
				// handled.
				fragment.bar.setVisibility(View.GONE);
				fragment.listview.onRefreshComplete();
				switch(msg.what) {
				case 0:
					fragment.setAdapter();
					break;
				case 1:
					Toast.makeText(fragment.getActivity(), msg.obj.toString(), 
							Toast.LENGTH_SHORT).show();
					break;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
