/*
 * Shows a course description text with back and next buttons. newInstance stores the text in the
 * fragment arguments, and onCreate reads it back. onCreateView inflates the layout only once and
 * keeps it, returning the same view on later calls after detaching it. The button handlers look up
 * their listeners at click time, so listeners may be set before or after the view exists.
 */
package com.jalnorio.whatykt.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnorio.whatykt.R;

/**
 * The course description page, with back and next buttons forwarded to listeners. The text is
 * kept in the arguments under "des".
 */
public class CourseDesFragment extends Fragment {
	/**
	 * Null until set; a click with no listener does nothing.
	 */
	private OnDesNextClickListener onNextClickListener;
	private OnDesBackClickListener onBackClickListener;
	public interface OnDesNextClickListener{
		public abstract void onDesNextClick();
	}
	public interface OnDesBackClickListener{
		public abstract void onDesBackClick();
	}
	public void setOnDesNextClickListener(OnDesNextClickListener on){
		onNextClickListener=on;
	}
	public void setOnDesBackClickListener(OnDesBackClickListener on){
		onBackClickListener=on;
	}
	/**
	 * This is filled in onCreate from the "des" argument, not passed in directly.
	 */
	private String des;
	public static CourseDesFragment newInstance(String des){
		CourseDesFragment df=new CourseDesFragment();
		Bundle b=new Bundle();
		b.putString("des", des);
		df.setArguments(b);
		return df;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment created without newInstance has no arguments, so this line would throw
		// NullPointerException.
		des=super.getArguments().getString("des");
	}
	private View view;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built once per fragment instance and reused whenever the fragment's view is
		// created again.
		if(view==null){
			view=inflater.inflate(R.layout.des_fragment, container, false);
			TextView tv=(TextView)view.findViewById(R.id.des);
			tv.setText(des);
			view.findViewById(R.id.back).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener field is read on each click, so one set after the view was
					// built still takes effect.
					if(onBackClickListener!=null){
						onBackClickListener.onDesBackClick();
					}
				}
			});
			view.findViewById(R.id.next).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onNextClickListener!=null){
						onNextClickListener.onDesNextClick();
					}
				}
			});
		}else{
			// reuse the cached view: detach it from its old parent first
			ViewGroup parent = (ViewGroup) view.getParent();
			// removeAllViewsInLayout clears every child of the old parent, this view included, so
			// it can be added to the new container.
			if(parent != null) {
				parent.removeAllViewsInLayout();
			}
		}
		return view;
	}
}
