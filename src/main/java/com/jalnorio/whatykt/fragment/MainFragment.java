/*
 * Shows a swipeable carousel of recommended courses with a row of dot indicators. onCreateView
 * builds the view once and calls refresh. refresh fills the shared list on a worker thread through
 * Recommond, asking for page pageID with pageNum items. Results return through MyHandler, which
 * hides the spinner, shows the refresh button while the list is still empty, and builds or updates
 * the pager adapter. A click message (what 50, item index in arg1) becomes a Course passed to the
 * registered OnCourseClickListener.
 */
package com.jalnorio.whatykt.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.adapter.MainAdapter;
import com.jalnorio.whatykt.items.Course;
import com.jalnorio.whatykt.items.RecommondItem;
import com.jalnorio.whatykt.util.Recommond;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class MainFragment extends Fragment {
	private View view;
	private ProgressBar bar;
	private Button refreshBtn;
	private Handler handler;
	private ViewPager pager;
	private MainAdapter adapter;
	/**
	 * Request page and page size; neither changes here, so every load asks for page 1 with 5
	 * items.
	 */
	private int pageID = 1;
	private int pageNum = 5;

	/**
	 * One dot per list item, sized when the adapter is first built.
	 */
	private ImageView[] tips;
	/**
	 * Filled by Recommond on the worker thread and read by the adapter and dealClick; the same
	 * instance is shared throughout.
	 */
	private LinkedList<RecommondItem> list = new LinkedList<RecommondItem>();
	/**
	 * Index of the selected pager page, used to pick the focused dot.
	 */
	private int current = 0;
	private Recommond util;
	/**
	 * Weak reference, so late messages are dropped once the fragment is gone. Refresh-button
	 * visibility is set from list emptiness before dispatch. Codes 0 and 20 both build or refresh
	 * the adapter.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<MainFragment> mFragment;

		MyHandler(MainFragment fragment) {
			mFragment = new WeakReference<MainFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			final MainFragment fragment = mFragment.get();
			if (null == fragment) {
				return;
			}
			super.handleMessage(msg);
			try {
				fragment.bar.setVisibility(View.GONE);
				if (fragment.list.isEmpty()) {
					fragment.refreshBtn.setVisibility(View.VISIBLE);
				} else {
					fragment.refreshBtn.setVisibility(View.GONE);
				}
				switch (msg.what) {
				case 0:
					fragment.setAdapter();
					break;
				case 1:
					Toast.makeText(fragment.getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case 20:
					fragment.setAdapter();
					break;
				case 50:
					fragment.dealClick(msg.arg1);
					break;
				}
			} catch (Exception e) {
				Log.e("tag", e.toString());
			}
		}
	}

	private MainItemFragment.OnCourseClickListener onCourseClickListener;

	public void setOnCourseClickListener(MainItemFragment.OnCourseClickListener l) {
		onCourseClickListener = l;
	}

	/**
	 * i must be a valid index into list. Only the id and name are copied into the Course, as id
	 * and title.
	 */
	private void dealClick(int i) {
		if (onCourseClickListener != null) {
			Course course=new Course();
			RecommondItem item=list.get(i);
			course.id=item.id;
			course.title=item.name;
			onCourseClickListener.onCourseClick(course);
		}
	}

	/**
	 * Inflation, listeners and the first load happen only once. Later calls detach the cached view
	 * from its old parent and return it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.main_fragment, container, false);
			bar = (ProgressBar) view.findViewById(R.id.bar);
			refreshBtn = (Button) view.findViewById(R.id.refresh);
			refreshBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					refreshBtn.setVisibility(View.GONE);
					refresh();
				}
			});
			handler = new MyHandler(MainFragment.this);
			pager = (ViewPager) view.findViewById(R.id.viewPager);
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int arg0) {

				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageSelected(int arg0) {
					// Selecting a page moves the focused dot and tells the adapter which image to
					// show.
					current = arg0;
					setTip();
					adapter.setImage(arg0);
				}
			});

			util = new Recommond(getActivity(), handler);
			refresh();
		} else {
			ViewGroup p = (ViewGroup) view.getParent();
			if (p != null) {
				p.removeAllViewsInLayout();
			}
		}
		return view;
	}

	/**
	 * A visible spinner marks a load in progress, so the call is ignored. A non-empty list skips
	 * the network and redraws through message 0.
	 */
	public void refresh() {
		if (!(bar.getVisibility() == View.VISIBLE)) {
			bar.setVisibility(View.VISIBLE);
			if (list.isEmpty()) {
				new Thread() {
					public void run() {
						util.getRecommond(pageID, pageNum, list);
					};
				}.start();
			} else {
				handler.sendEmptyMessage(0);
			}
		}
	}

	private void setTip() {
		for (int a = 0; a < tips.length; a++) {
			if (a == current) {
				tips[a].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[a].setBackgroundResource(R.drawable.page_indicator);
			}
		}
	}

	/**
	 * Rounds to the nearest pixel, e.g. density 1.5 gives 5dp → 7.5 + 0.5 = 8px.
	 */
	private int dip2px(float dipValue) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Runs once, before the adapter exists, so the dot count matches the list size only at that
	 * moment.
	 */
	private void initPic() {
		ViewGroup group = (ViewGroup) view.findViewById(R.id.viewGroup);
		tips = new ImageView[list.size()];
		for (int a = 0; a < list.size(); a++) {
			ImageView imageView = new ImageView(getActivity());

			imageView.setLayoutParams(new LinearLayout.LayoutParams(dip2px(5), dip2px(5)));
			tips[a] = imageView;
			if (a == current) {
				tips[a].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[a].setBackgroundResource(R.drawable.page_indicator);
			}

			// These params, passed to addView, replace the ones set on the view above.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(dip2px(5), dip2px(5)));
			layoutParams.leftMargin = dip2px(2);
			layoutParams.rightMargin = 0;
			layoutParams.bottomMargin = dip2px(5);
			group.addView(imageView, layoutParams);
		}
	}

	/**
	 * The first call creates the dots and adapter; later calls only notify the existing adapter.
	 */
	private void setAdapter() {
		if (adapter == null) {
			initPic();
			adapter = new MainAdapter(getActivity(), list, handler);
			pager.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

}
