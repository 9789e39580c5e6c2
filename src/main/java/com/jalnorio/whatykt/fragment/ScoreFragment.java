/*
 * Shows one course's scores as a paged pull-up list, with back and next buttons that forward to
 * optional listeners. The course id arrives through newInstance's argument bundle and is read in
 * onCreate. The first onCreateView builds the views, the Score helper and MyHandler, then starts a
 * load. Each load runs util.getScore on a plain background thread against the shared list, and
 * MyHandler reacts on the main thread by hiding the bar, ending the pull and then redrawing,
 * toasting or stopping paging. The visible progress bar serves as the busy flag that keeps loads
 * from overlapping.
 */
package com.jalnorio.whatykt.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.adapter.ScoreAdapter;
import com.jalnorio.whatykt.items.ScoreItem;
import com.jalnorio.whatykt.util.Score;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class ScoreFragment extends Fragment{
	private onScoreNextClickListener onNextClickListener;
	private onScoreBackClickListener onBackClickListener;
	public interface onScoreNextClickListener{
		public abstract void onScoreNextClick();
	}
	public interface onScoreBackClickListener{
		public abstract void onScoreBackClick();
	}
	public void setonScoreNextClickListener(onScoreNextClickListener on){
		onNextClickListener=on;
	}
	public void setonScoreBackClickListener(onScoreBackClickListener on){
		onBackClickListener=on;
	}
	private ProgressBar bar;
	private Handler handler;
	/**
	 * Filled in place by util.getScore and wrapped by the adapter, so new rows show after
	 * notifyDataSetChanged without rebuilding the adapter.
	 */
	private LinkedList<ScoreItem> list=new LinkedList<ScoreItem>();
	private Score util;
	/**
	 * pageId is the next page to request and only moves forward in setAdapter; pageNum is the page
	 * size sent with it.
	 */
	private int pageId=1,pageNum=10;
	private String id;
	private PullToRefreshListView listview;
	private ListView lv;
	private ScoreAdapter adapter;
	/**
	 * Instances must come from here, because onCreate reads the "url" argument without a null
	 * check.
	 */
	public static ScoreFragment newInstance(String id){
		ScoreFragment sf=new ScoreFragment();
		Bundle b=new Bundle();
		b.putString("url", id);
		sf.setArguments(b);
		return sf;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id=super.getArguments().getString("url");
	}
	/**
	 * Holds the fragment weakly so a queued message doesn't keep it alive; once it is collected,
	 * messages are dropped. Exceptions during handling are printed and swallowed.
	 */
	private static class MyHandler extends Handler{
		private final WeakReference<ScoreFragment> mFragment;
		MyHandler(ScoreFragment fragment) {
			mFragment = new WeakReference<ScoreFragment>(fragment);
	    }
		@Override
		public void handleMessage(Message msg) {
			ScoreFragment fragment=mFragment.get();
			if(fragment!=null){
				super.handleMessage(msg);
				try{
					// Every message, unknown codes included, ends the busy state so the next pull
					// can start a load.
					fragment.bar.setVisibility(View.GONE);
					fragment.listview.onRefreshComplete();
					switch (msg.what) {
					case 0:
						// arg1 carries how many rows arrived; setAdapter advances the page only
						// when it is above zero.
						fragment.setAdapter(msg.arg1);
						break;
					case 1:
						Toast.makeText(fragment.getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
						break;
					case 11:
						Toast.makeText(fragment.getActivity(), "暂无数据了", Toast.LENGTH_SHORT).show();
						// With pulling disabled, nextPage is never triggered again for this
						// fragment.
						fragment.listview.setMode(Mode.DISABLED);
						break;
					default:
						break;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
				  
	}
	private View view;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is kept across calls, so widgets, handler and the first load are set up once
		// per fragment instance.
		if(view==null){
			view=inflater.inflate(R.layout.score_fragment, container, false);
			bar=(ProgressBar)view.findViewById(R.id.bar);
			listview=(PullToRefreshListView)view.findViewById(R.id.list);
			listview.setMode(Mode.PULL_UP_TO_REFRESH);
			listview.setOnRefreshListener(new OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					refresh();
				}
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					nextPage();
				}
			});
			view.findViewById(R.id.back).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onBackClickListener!=null){
						onBackClickListener.onScoreBackClick();
					}
				}
			});
			view.findViewById(R.id.next).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onNextClickListener!=null){
						onNextClickListener.onScoreNextClick();
					}
				}
			});
			lv=listview.getRefreshableView();
			handler=new MyHandler(this);
			util=new Score(getActivity(),handler);
			refresh();
		}else{
			// reuse the cached view: detach it from its old parent first
			ViewGroup parent = (ViewGroup) view.getParent();
			if(parent != null) {
				parent.removeAllViewsInLayout();
			}
		}
		return view;
	}
	private void nextPage(){
		// While the bar is visible a load is in flight, so repeated pulls are ignored.
		if(bar.getVisibility()!=View.VISIBLE){
			bar.setVisibility(View.VISIBLE);
			new Thread(){
				public void run(){
					util.getScore(id, pageId, pageNum, list);
				}
			}.start();
		}
	}
	private void refresh(){
		if(bar.getVisibility()!=View.VISIBLE){
			bar.setVisibility(View.VISIBLE);
			// A non-empty list is not refetched: a what=0 message with arg1=0 is posted after 1000
			// ms, which only redraws and leaves pageId unchanged.
			if(list.isEmpty()){
				new Thread(){
					public void run(){
						util.getScore(id, pageId, pageNum, list);
					}
				}.start();
			}else{
				Message msg=handler.obtainMessage(0, 0, 0);
				handler.sendMessageDelayed(msg,1000);
			}
		}
	}
	private void setAdapter(int size){
		// Example: a page of 10 rows arrives with arg1=10, so pageId goes from 1 to 2 and the next
		// pull asks for page 2.
		if(size>0){
			pageId++;
		}
		if(adapter==null){
			adapter=new ScoreAdapter(getActivity(), list);
			lv.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}
}
