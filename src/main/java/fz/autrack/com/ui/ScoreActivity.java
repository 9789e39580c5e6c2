/*
 * Hosts ScoreFragment for the application's current course and finishes at once if no course is
 * set. The back key is passed to the fragment's onBack method instead of closing the activity
 * directly.
 */
package fz.autrack.com.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;

import fz.autrack.com.fragment.ScoreFragment;
import fz.autrack.com.item.Course;

/**
 * 该页面为“考试成绩”界面。内容请查阅"ScoreFragment"。
 * 
 *
 */
public class ScoreActivity extends FragmentActivity {

	private ScoreFragment frag;
	
	@Override
    public void onResume() {
        super.onResume();
        String cl =this.getClass().getName();
        MobclickAgent.onPageStart(cl.substring(cl.lastIndexOf(".") + 1, cl.length()));
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        String cl =this.getClass().getName();
        MobclickAgent.onPageEnd(cl.substring(cl.lastIndexOf(".") + 1, cl.length()));
        MobclickAgent.onPause(this);
    }

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_score_phone);
		
		// The layout is inflated before this check; with no course the activity finishes before
		// any fragment is added.
		Course course = ((CrashApplication)getApplication()).getCourse();
		if(course==null){
			finish();
			return ;
		}
		// The fragment gets false plus the course's onlineid and coursename.
		frag = ScoreFragment.newInstance(false, course.onlineid, course.coursename);
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.frame_content, frag)
			.commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event goes to the fragment; other keys return false, and the default
		// handling is not called.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			frag.onBack();
			return true;
		}
		return false;
	}
	
}
