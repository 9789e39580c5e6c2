/*
 * Pages through the shared list held by CrashApplication in a ViewPager, starting at the position
 * passed in the intent and showing a 1-based page counter. The intent also supplies the type and
 * isPad values that choose the layout and are handed to DetailPagerAdapter. Leaving through the
 * back button or the hardware back key clears the application's list. A result for request 100
 * clears its course, adapter and ims. The ImsAdapter field is only set and read through its two
 * accessors.
 */
package fz.autrack.com.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;

import fz.autrack.com.adapter.DetailPagerAdapter;
import fz.autrack.com.adapter.ImsAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CourseDetailActivity extends FragmentActivity implements View.OnClickListener {

	private DetailPagerAdapter adapter;
	private ArrayList<LinkedHashMap<String, Object>> list;
	private ViewPager pager;
	private ImageButton back;
	private TextView current;
	private int position;
	private String type;
	private boolean isPad;
	private ImsAdapter imsAdapter;
	
	@Override
	public void onResume() {
		super.onResume();
		String cName=getClass().getName();
		MobclickAgent.onPageStart(cName.substring(cName.lastIndexOf(".")+1, cName.length()));
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		String cName=getClass().getName();
		MobclickAgent.onPageEnd(cName.substring(cName.lastIndexOf(".")+1, cName.length()));
		MobclickAgent.onPause(this);
	}

	private void setBack(){
		// A phone in landscape is forced to portrait; the tablet branch requests no change.
		if (!isPad&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (isPad) {
			if (getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
		setBack();
	}
	
	public void setImsAdapter(ImsAdapter adapter){
		imsAdapter=adapter;
	}
	
	public ImsAdapter getImsAdapter(){
		return imsAdapter;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 100 is the only one handled; other results leave the application state as
		// it is.
		if (requestCode==100){
			((CrashApplication) getApplication()).setCourse(null);
			((CrashApplication) getApplication()).setImsAdapter(null);
			((CrashApplication) getApplication()).setIms(null);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Bundle bundle = this.getIntent().getExtras(); 
		if(bundle != null){	
			position=bundle.getInt("position");
			type=bundle.getString("type");
			isPad=bundle.getBoolean("isPad");				
		}
		// Without extras, isPad stays false and the phone layout is used.
		if(isPad)
			setContentView(R.layout.activity_detail);
		else setContentView(R.layout.activity_detail_phone);
		setBack();
		// The pager shows the list already stored on the application, read once here.
		list = ((CrashApplication) getApplication()).getList();
		back=(ImageButton)findViewById(R.id.back);
		back.setOnClickListener(this);
		current=(TextView)findViewById(R.id.current);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setOnPageChangeListener(new TestPagerListener());
		adapter=new DetailPagerAdapter(getSupportFragmentManager(),list,type,isPad);
		pager.setAdapter(adapter);
		pager.setCurrentItem(position);
		// The counter is 1-based: position 0 shows 1.
		current.setText((position+1)+"");
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			((CrashApplication) getApplication()).setList(null);
			this.finish();
			break;
		}		
	}
	
	class TestPagerListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int arg0) {
			// Keeps the counter in step as pages change; page index 4 shows 5.
			current.setText((arg0+1)+"");
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first key-down of a press is handled, so holding back does not click
	    // repeatedly. The press goes through the back button so both exits clear the shared list.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	    	back.performClick();
			return true;
	    } else {
		    return super.onKeyDown(keyCode, event);
	    }
	}
}
