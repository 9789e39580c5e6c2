/*
 * Shows a course's site name, note, description and icon on a page whose back button forwards to
 * an optional listener and whose next button is hidden. setCourse must run before the first
 * onCreateView, which reads course fields directly and fills the views once, keeping the inflated
 * view for later calls.
 */
package com.jalnorio.whatykt.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.Course;

import java.io.File;

public class SiteFragment extends Fragment {
	private onSiteNextClickListener onNextClickListener;
	private onSiteBackClickListener onBackClickListener;
	public interface onSiteNextClickListener{
		public abstract void onSiteNextClick();
	}
	public interface onSiteBackClickListener{
		public abstract void onSiteBackClick();
	}
	public void setonSiteNextClickListener(onSiteNextClickListener on){
		onNextClickListener=on;
	}
	public void setonSiteBackClickListener(onSiteBackClickListener on){
		onBackClickListener=on;
	}
	private Course course;
	/**
	 * Must be called before the view is created; onCreateView and setImage dereference course
	 * without a null check.
	 */
	public void setCourse(Course c){
		course=c;
	}
	private ImageView image;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(view==null){
			view=inflater.inflate(R.layout.site_fragment,container ,false);
			image=(ImageView)view.findViewById(R.id.icon);
			setImage();
			TextView tv=(TextView)view.findViewById(R.id.site);
			tv.setText(course.site);
			TextView tv1=(TextView)view.findViewById(R.id.site_note);
			tv1.setText(course.siteNote);
			TextView tv2=(TextView)view.findViewById(R.id.des);
			tv2.setText(course.siteDes);
			view.findViewById(R.id.back).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onBackClickListener!=null){
						onBackClickListener.onSiteBackClick();
					}
				}
			});
			view.findViewById(R.id.next).setVisibility(View.GONE);
		}else{
			// reuse the cached view: detach it from its old parent first
			ViewGroup parent = (ViewGroup) view.getParent();
			if(parent != null) {
				parent.removeAllViewsInLayout();
			}
		}
		return view;
	}
	private void setImage(){
		String tmp=course.siteImageUrl;
		// The URL must contain both '/' and '.' to be looked up; anything else, null included,
		// falls back to the bundled icon.
		if(tmp!=null&&tmp.contains("/")&&tmp.contains(".")){
			// Keeps only the part after the last '/': "img/site/a.png" gives "a.png", read from
			// CrashApplication.path + "siteicon/a.png".
			tmp=tmp.substring(tmp.lastIndexOf("/")+1);
			File f=new File(CrashApplication.path+"siteicon/"+tmp);
			Bitmap bitmap=null;
			if(f.exists()&&f.isFile()){
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 uses 2 bytes per pixel and no alpha, half the memory of the default
				// ARGB_8888.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap=BitmapFactory.decodeFile(f.getAbsolutePath(), options);
				image.setImageBitmap(bitmap);
			}
			// Covers both a missing file and a file that fails to decode.
			if(bitmap==null){
				image.setImageResource(R.drawable.site_icon);
			}
		}else{
			image.setImageResource(R.drawable.site_icon);
		}
	}
	/**
	 * Used by onCreateView above; null until the first call inflates the layout.
	 */
	private View view;
}
