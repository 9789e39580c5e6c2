/*
 * Hosts QuestionFragment for the application's current course and finishes at once if no course is
 * set. The back key is passed to the fragment's back method instead of closing the activity
 * directly.
 */
package fz.autrack.com.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;

import fz.autrack.com.fragment.QuestionFragment;
import fz.autrack.com.item.Course;

/**
 * 该页面为“作业”界面。
 * 
 *
 */
public class QuestionActivity extends FragmentActivity {
	private QuestionFragment frag;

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

	/**
	 * The course check comes before setContentView, so a missing course never inflates the layout;
	 * the fragment gets false and the course's onlineid.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Course course = ((CrashApplication)getApplication()).getCourse();
		if(course==null){
			finish();
			return ;
		}
		
		setContentView(R.layout.activity_score_phone);
		frag = QuestionFragment.newInstance(false, course.onlineid);
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.frame_content, frag)
			.commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event goes to the fragment; other keys return false without calling
		// the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			frag.back();
			return true;
		}
		return false;
	}

}
