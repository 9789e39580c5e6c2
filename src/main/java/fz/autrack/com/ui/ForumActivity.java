/*
 * Shows the forum for the course held by the application by placing a ForumFragment, built from
 * false and the course's online id, into frame_content. Without a course it finishes before any
 * layout is set. The back button finishes the activity, and onResume and onPause report the simple
 * class name to Umeng as the page.
 */
package fz.autrack.com.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;

import fz.autrack.com.fragment.ForumFragment;
import fz.autrack.com.item.Course;

public class ForumActivity extends FragmentActivity implements OnClickListener {
	private ImageButton back;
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
        if(loadedCourse== null) ForumActivity.this.finish();
        else{
	        // The title bar must be removed before setContentView, so this happens first inside
	        // the branch.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.activity_forum_phone);
	        back= (ImageButton)findViewById(R.id.back);
			back.setOnClickListener(this);
	        ForumFragment frag = ForumFragment.newInstance(false,loadedCourse.onlineid);
	        FragmentManager mFragmentManager = getSupportFragmentManager();
	        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
	        // replace swaps out whatever fragment is already in frame_content, and commit applies
	        // the change asynchronously.
	        mFragmentTransaction.replace(R.id.frame_content,frag);
	        mFragmentTransaction.commit();
        }
    }
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back: ForumActivity.this.finish(); break;
		}
	}
}
