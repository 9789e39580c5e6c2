/*
 * Shows homework for the course held by the application inside the forum layout, with
 * bookshelf_layout hidden and a HomeworkFragment, built from false and the course's online id,
 * placed into frame_content. Without a course the activity finishes at once. onResume and onPause
 * report the simple class name to Umeng. No click handler is attached here.
 */
package fz.autrack.com.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;

import fz.autrack.com.fragment.HomeworkFragment;
import fz.autrack.com.item.Course;

public class HomeworkActivity extends FragmentActivity{
	public void onResume() {
	    super.onResume();
	    String className = this.getClass().getName();
	    MobclickAgent.onPageStart(className.substring(    
                 className.lastIndexOf(".")+1, className.length()));  
	    MobclickAgent.onResume(this);
	}
	public void onPause() {
	    super.onPause();
	    String className = this.getClass().getName();
	    MobclickAgent.onPageEnd(className.substring(    
                 className.lastIndexOf(".")+1, className.length())); 
	    MobclickAgent.onPause(this);
	}
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Course loadedCourse = ((CrashApplication)getApplication()).getCourse(); 
        // Finishing here skips the layout entirely, so nothing below runs for a missing course.
        if(loadedCourse== null) HomeworkActivity.this.finish();
        else{
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.activity_forum_phone);
			// The forum layout is shared, and only its bookshelf area is hidden for this screen.
			findViewById(R.id.bookshelf_layout).setVisibility(View.GONE);
	        HomeworkFragment frag = HomeworkFragment.newInstance(false,loadedCourse.onlineid);
	        FragmentManager mFragmentManager = getSupportFragmentManager();
	        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
	        mFragmentTransaction.replace(R.id.frame_content,frag);
	        mFragmentTransaction.commit();
        }
    }
}
