/*
 * Shows a course's students as a pull-to-refresh grid with a head count, plus back and next
 * buttons that forward to optional listeners. The id comes from newInstance's argument bundle. The
 * first onCreateView builds the widgets, the Student helper and MyHandler, then starts a load.
 * refresh runs util.getStudent on a background thread with the current page and page size, filling
 * the shared list. MyHandler then hides the bar and ends the pull on the main thread before
 * redrawing, advancing the page, toasting or switching pulling off. The bar's visibility marks a
 * load in progress.
 */
package com.jalnorio.whatykt.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.adapter.StudentAdapter;
import com.jalnorio.whatykt.items.StudentItem;
import com.jalnorio.whatykt.util.Student;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class StudentFragment extends Fragment {
	private PullToRefreshGridView gridview;
	private onStudentNextClickListener onNextClickListener;
	private onStudentBackClickListener onBackClickListener;
	private TextView tv;
	public interface onStudentNextClickListener{
		public abstract void onStudentNextClick();
	}
	public interface onStudentBackClickListener{
		public abstract void onStudentBackClick();
	}
	public void setonStudentNextClickListener(onStudentNextClickListener on){
		onNextClickListener=on;
	}
	public void setonStudentBackClickListener(onStudentBackClickListener on){
		onBackClickListener=on;
	}
	private ProgressBar bar;
	private Handler handler;
	private LinkedList<StudentItem> list=new LinkedList<StudentItem>();
	private GridView grid;
	private Student util;
	private StudentAdapter adapter;
	private String id;
	/**
	 * curPage is the next page to request and only grows after a what=0 message.
	 */
	private int curPage=1;
	private int pageSize=10;
	/**
	 * onCreate reads the "url" argument unchecked, so instances must come from here.
	 */
	public static StudentFragment newInstance(String id){
		StudentFragment sf=new StudentFragment();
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
	 * The weak reference lets the fragment be collected while messages are queued; those messages
	 * are then ignored, and exceptions during handling are printed and swallowed.
	 */
	private static class MyHandler extends Handler{
		private final WeakReference<StudentFragment> mFragment;
		MyHandler(StudentFragment fragment) {
			mFragment = new WeakReference<StudentFragment>(fragment);
	    }
		@Override
		public void handleMessage(Message msg) {
			StudentFragment fragment=mFragment.get();
			if(fragment!=null){
				super.handleMessage(msg);
				try{
					fragment.bar.setVisibility(View.GONE);
					fragment.gridview.onRefreshComplete();
					switch (msg.what) {
					case 0:
						// The page is advanced after redrawing: starting from curPage=1, one
						// what=0 message makes the next refresh ask for page 2.
						fragment.setAdapter();
						fragment.curPage++;
						break;
					case 1:
						Toast.makeText(fragment.getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
						break;
					case 11:
						Toast.makeText(fragment.getActivity(), "暂无数据了", Toast.LENGTH_SHORT).show();
						fragment.gridview.setMode(Mode.DISABLED);
						break;
					// Redraws the grid and count label without moving curPage.
					case 20:
						fragment.setAdapter();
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
		if(view==null){
			view=inflater.inflate(R.layout.student_fragment, container, false);
			bar=(ProgressBar)view.findViewById(R.id.bar);
			tv=(TextView)view.findViewById(R.id.tv2);
			// Handler and helper are made before the grid listener is attached and before refresh,
			// both of which use them.
			handler=new MyHandler(this);
			util=new Student(getActivity(),handler);
			gridview=(PullToRefreshGridView)view.findViewById(R.id.grid);
			gridview.setMode(Mode.PULL_UP_TO_REFRESH);
			gridview.setOnRefreshListener(new OnRefreshListener<GridView>() {
				@Override
				public void onRefresh(PullToRefreshBase<GridView> refreshView) {
					// Stamps the pull header with the current date and time, abbreviated, before
					// loading.
					String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					refresh();
				}
			});
			grid=gridview.getRefreshableView();
			view.findViewById(R.id.back).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onBackClickListener!=null){
						onBackClickListener.onStudentBackClick();
					}
				}
			});
			view.findViewById(R.id.next).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onNextClickListener!=null){
						onNextClickListener.onStudentNextClick();
					}
				}
			});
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
	private void refresh(){
		// Pulls are ignored while a load is running; only a handler message hides the bar again.
		if(bar.getVisibility()!=View.VISIBLE){
			bar.setVisibility(View.VISIBLE);
			new Thread(){
				public void run(){
					util.getStudent(id, list,curPage,pageSize);
				}
			}.start();
		}
	}
	private void setAdapter(){
		if(adapter==null){
			// The adapter wraps the same list and also receives the handler; later results just
			// notify it.
			adapter=new StudentAdapter(getActivity(), list,handler);
			grid.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
		// The label reads "共N人", e.g. "共12人" for 12 students, and is blanked when the list is
		// empty.
		if(list.isEmpty()){
			tv.setText("");
		}else{
			tv.setText("共"+list.size()+"人");
		}
	}
}
