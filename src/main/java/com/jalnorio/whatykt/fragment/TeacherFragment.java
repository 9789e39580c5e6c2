/*
 * Shows a course's teachers one per page in a ViewPager, titled with the teacher's name and
 * position, plus back and next buttons that forward to optional listeners. setCourse supplies the
 * course, its teacher list and a starting page, and must run before the first onCreateView. That
 * call builds the views, the Teacher helper and MyHandler. refresh then either fetches teachers on
 * a background thread or posts a delayed what=2 message to reuse entries already in the list. On
 * what=2 the handler calls setAdapter, which sets the title once, attaches or updates the pager
 * adapter and jumps to the starting page.
 */
package com.jalnorio.whatykt.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.adapter.TeacherPagerAdapter;
import com.jalnorio.whatykt.items.Course;
import com.jalnorio.whatykt.items.TeacherInfo;
import com.jalnorio.whatykt.util.Teacher;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class TeacherFragment extends Fragment{
	private onTeachNextClickListener onNextClickListener;
	private onTeachBackClickListener onBackClickListener;
	public interface onTeachNextClickListener{
		public abstract void onTeachNextClick();
	}
	public interface onTeachBackClickListener{
		public abstract void onTeachBackClick();
	}
	public void setonTeachNextClickListener(onTeachNextClickListener on){
		onNextClickListener=on;
	}
	public void setonTeachBackClickListener(onTeachBackClickListener on){
		onBackClickListener=on;
	}
	private TextView title;
	private ProgressBar bar;
	private Handler handler;
	private LinkedList<TeacherInfo> list;
	private int position;
	private Teacher util;
	private TeacherPagerAdapter adapter;
	private Course course;
	private ViewPager pager;
	/**
	 * list is the course's own list object, so teachers fetched into it stay on the course and a
	 * later fragment for the same course skips the fetch.
	 */
	public void setCourse(Course c,int position){
		course=c;
		list=course.list;
		this.position=position;
	}
	/**
	 * Holds the fragment weakly; messages for a collected fragment are dropped, and exceptions in
	 * handling are printed and swallowed.
	 */
	private static class MyHandler extends Handler{
		private final WeakReference<TeacherFragment> mFragment;
		MyHandler(TeacherFragment fragment) {
			mFragment = new WeakReference<TeacherFragment>(fragment);
	    }
		@Override
		public void handleMessage(Message msg) {
			TeacherFragment fragment=mFragment.get();
			if(fragment!=null){
				super.handleMessage(msg);
				try{
					// Any message ends the busy state, so refresh can run again.
					fragment.bar.setVisibility(View.GONE);
					switch (msg.what) {
					case 2:
						fragment.setAdapter();
						break;
					case 3:
						Toast.makeText(fragment.getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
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
			view=inflater.inflate(R.layout.teacher_fragment, container, false);
			pager=(ViewPager)view.findViewById(R.id.viewPager);
			bar=(ProgressBar)view.findViewById(R.id.bar);
			handler=new MyHandler(this);
			util=new Teacher(getActivity(),handler);
			pager.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageSelected(int arg0) {
					// title is found in init, which setAdapter runs before the pager gets an
					// adapter, so it is ready before any page is selected. Example: index 1 of 3
					// teachers gives "(2/3)".
					title.setText("导师--"+list.get(arg0).name+" ("+(arg0+1)+"/"+list.size()+")");
				}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			view.findViewById(R.id.back).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onBackClickListener!=null){
						onBackClickListener.onTeachBackClick();
					}
				}
			});
			view.findViewById(R.id.next).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onNextClickListener!=null){
						onNextClickListener.onTeachNextClick();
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
		if(bar.getVisibility()!=View.VISIBLE){
			bar.setVisibility(View.VISIBLE);
			// A non-empty list skips the helper and posts what=2 after 500 ms, reusing the fetched
			// teachers.
			if(list.isEmpty()){
				new Thread(){
					public void run(){
						util.getTeacher(course.id, list);
					}
				}.start();
			}else{
				Message msg=handler.obtainMessage(2, 0, 0);
				handler.sendMessageDelayed(msg,500);
			}
		}
	}
	/**
	 * Lets the title lookup and first label happen once; later setAdapter calls leave the text to
	 * the page listener.
	 */
	private boolean inited=false;
	private void init(){
		if(!inited){
			inited=true;
			title=(TextView)view.findViewById(R.id.title);
			if(!list.isEmpty()){
				title.setText("导师--"+list.get(0).name+" (1/"+list.size()+")");
			}else{
				title.setText("导师--暂无");
			}
		}
	}
	private void setAdapter(){
		init();
		if(adapter==null){
			// Pages go through the child fragment manager because they live inside this fragment.
			adapter=new TeacherPagerAdapter(getChildFragmentManager(), list);
			pager.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
		// An out-of-range position is ignored, e.g. position 4 with 3 teachers leaves the pager on
		// its current page.
		if(position<list.size()){
			pager.setCurrentItem(position);
		}
	}
}
