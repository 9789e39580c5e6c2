package com.jalnorio.whatykt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.db.ClassdbUtil;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.fragment.CourseDetailFragment;
import com.jalnorio.whatykt.fragment.MainItemFragment;
import com.jalnorio.whatykt.items.Course;
import com.jalnorio.whatykt.items.Urls;

/**
 * Main screen after the login screen. It shows the course list (MainItemFragment) and, for a
 * clicked course, a new CourseDetailFragment over it in R.id.content_frame. The list fragment is
 * only hidden while a detail is shown, so its loaded pages and banner stay as they were.
 */
public class LeftAndRightActivity extends FragmentActivity implements
		MainItemFragment.OnCourseClickListener {

	private MainItemFragment listFrag;
	/**
	 * The detail page on top of the list, or null while the list is showing.
	 */
	private CourseDetailFragment detailFrag;

	@Override
	protected void onResume() {
		super.onResume();
		String classTag = this.getClass().getName();
		String pageName = classTag.substring(classTag.lastIndexOf(".") + 1,
				classTag.length());
		MobclickAgent.onPageStart(pageName);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		String classTag = this.getClass().getName();
		String pageName = classTag.substring(classTag.lastIndexOf(".") + 1,
				classTag.length());
		MobclickAgent.onPageEnd(pageName);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.content_frame);
		// true after a successful login, false when the user only looks around as a guest.
		Urls.login = getIntent().getBooleanExtra("login", false);
		if (Urls.login) {
			// Brings back the classes this user joined earlier, for the classroom's course list.
			ClassdbUtil db = new ClassdbUtil(this);
			db.open();
			db.fetchAllCourses();
			db.close();
		}
		listFrag = new MainItemFragment();
		// Must be set before the fragment's first onCreateView, which hands it on to the banner.
		listFrag.setOnCourseClickListener(this);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.content_frame, listFrag).commit();
	}

	@Override
	public void onCourseClick(Course course) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// A second click that arrives before the list is hidden replaces the first detail.
		if (detailFrag != null) {
			ft.remove(detailFrag);
		}
		// A new detail fragment per course: it builds its view once, from the course set here.
		detailFrag = new CourseDetailFragment();
		detailFrag.setCourse(course);
		ft.hide(listFrag).add(R.id.content_frame, detailFrag).commit();
	}

	/**
	 * One step back: from a detail sub page to the detail list, from the detail list to the
	 * course list, and from the course list out of this screen.
	 */
	public void dealBack() {
		if (detailFrag != null) {
			// -1 means the detail's own list is showing. Any other index is a sub page, and reset
			// leaves it without removing the fragment.
			if (detailFrag.getIndex() != -1) {
				detailFrag.reset();
			} else {
				getSupportFragmentManager().beginTransaction()
						.remove(detailFrag).show(listFrag).commit();
				// Null again marks the list as showing for the next back and the next course
				// click.
				detailFrag = null;
			}
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held key counts, so holding back steps out one level rather
		// than through every level.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dealBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			// MainMenuActivity: RESULT_OK carries the chosen category in "current"; otherwise
			// only the menu button is restored.
			int current = -1;
			if (resultCode == Activity.RESULT_OK && data != null) {
				current = data.getIntExtra("current", -1);
			}
			// -1 is passed when the menu was cancelled or returned no data.
			listFrag.resetMoreBtn(current);
		} else if (requestCode == 1) {
			// The classroom: 0 is a plain back, 1 an update being installed, 2 a logout and 3 a
			// login refused because the account is in use on another device.
			if (resultCode == 1) {
				finish();
			} else if (resultCode == 2 || resultCode == 3) {
				// Cleared before LoginActivity starts, since the flag is static and outlives this
				// activity.
				Urls.login = false;
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}
}
