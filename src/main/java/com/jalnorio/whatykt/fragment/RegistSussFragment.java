/*
 * Shows a registration-success screen with one button that forwards its click to a listener set by
 * the host. Like the other fragments here, it inflates its view once and reuses it on later
 * onCreateView calls. onResume and onPause report its simple class name to analytics.
 */
package com.jalnorio.whatykt.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.R;

public class RegistSussFragment extends Fragment{
	
	@Override
	public void onResume() {
		super.onResume();
		String name = this.getClass().getName();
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
	
	
	public interface onRegSusLoginClickListener {
		public void onRegSusLoginClick();
	}
	
	public void setOnRegSusLoginClickListener(onRegSusLoginClickListener l) {
		this.l = l;
	}
	
	private onRegSusLoginClickListener l;
	private View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The cached view keeps its click listener. On reuse it is removed from its old parent
		// before being returned.
		if (view == null) {
			view = inflater.inflate(R.layout.regist_suss_activity, container, false);
			view.findViewById(R.id.regist_suss).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (l != null) {
						l.onRegSusLoginClick();
					}
				}
			});
		} else {
			ViewGroup p = (ViewGroup)view.getParent();
            if(p!=null)
                p.removeAllViewsInLayout();
		}
		return view;
	}
}
