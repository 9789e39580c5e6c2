package com.jalnorio.whatykt.fragment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.whatykt.JobTest;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.Course;
import com.jalnorio.whatykt.ui.LeftAndRightActivity;
import com.jalnorio.whatykt.ui.LoginActivity;

/** Steps of the main screen's jobs: getting there, the course list, results, what is shown. */
abstract class MainScreenJob extends JobTest {

	/** Pictures decode as on a phone: a file that is empty or still being written gives none. */
	@Before
	public void decodeLikeAPhone() {
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	/** From the launcher by the "look" button. */
	static LeftAndRightActivity guest() {
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.look).performClick();
		return follow(login, LeftAndRightActivity.class);
	}

	/** From the launcher by logging in to an account of one institution. */
	static LeftAndRightActivity logIn(String usr, String pass) {
		LoginActivity login = launch(LoginActivity.class);
		((EditText) login.findViewById(R.id.usr)).setText(usr);
		((EditText) login.findViewById(R.id.password)).setText(pass);
		login.findViewById(R.id.login).performClick();
		// Login answers on a worker thread; the start is only peeked here, so follow can still
		// take it.
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		return follow(login, LeftAndRightActivity.class);
	}

	static PullToRefreshListView pullList(Activity main) {
		return (PullToRefreshListView) main.findViewById(R.id.list);
	}

	/** The course list once it shows n classes. */
	static ListView courses(Activity main, int n) {
		ListView lv = pullList(main).getRefreshableView();
		// Waits for the exact count; a list that never has exactly n rows times out.
		waitFor(n + " classes", () -> rows(lv) == n);
		return lv;
	}

	static int rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// The list's adapter wraps the course adapter for its header; only the wrapped courses are
		// counted, and no adapter yet means zero rows.
		return a == null ? 0 : ((HeaderViewListAdapter) a).getWrappedAdapter().getCount();
	}

	static String title(ListView lv, int row) {
		return ((Course) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getItem(row)).title;
	}

	/** Taps the course row of that title (position 0 is the list's pull header). */
	static void open(ListView lv, String title) {
		for (int i = 0; i < rows(lv); i++) {
			if (title(lv, i).equals(title)) {
				// Positions include the header, so course i is clicked at i + 1.
				lv.performItemClick(null, i + 1, i + 1);
				return;
			}
		}
		fail("no course " + title);
	}

	/** Opens a course of the list and waits for its detail to load. */
	static void openCourse(Activity main, String title) {
		// Expects the first page of ten classes; a list already grown to twelve times out here.
		open(courses(main, 10), title);
		waitForDetail(main);
	}

	/** Waits for the course detail to show its data and its join button to work. */
	static void waitForDetail(Activity main) {
		// Both must hold before a test taps anything: the entry views exist and the join button
		// has its listener.
		waitFor("the course detail", () -> top(main).findViewById(R.id.toDes) != null
				&& top(main).findViewById(R.id.join).hasOnClickListeners());
	}

	/** What the main screen shows on top: the course list, or the course detail above it. */
	static View top(Activity main) {
		ViewGroup frame = (ViewGroup) main.findViewById(R.id.content_frame);
		// The detail is added above the list in the same frame, so the last child is what shows on
		// top.
		return frame.getChildAt(frame.getChildCount() - 1);
	}

	/** Pulls the list up from its end, as a finger does, until it starts refreshing. */
	static void pullUp(PullToRefreshListView v) {
		// Up to ten swipes; a swipe that does not start a refresh is followed by one looper step
		// and tried again.
		for (int k = 0; k < 10 && !v.isRefreshing(); k++) {
			long t = SystemClock.uptimeMillis();
			// Starts 10 px above the bottom and moves 20 px every 10 ms, 400 px in all, so the
			// pull goes well past the list's end.
			int x = v.getWidth() / 2, y = v.getHeight() - 10;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= 20; i++) {
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 20, 0));
			}
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y - 400, 0));
			if (!v.isRefreshing()) {
				waitFor("the list to settle", () -> true);
			}
		}
	}

	/** The back key. */
	static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// One looper step lets whatever the key posted run before the caller looks.
		waitFor("the back key", () -> true);
	}

	/** Starts the activity that from started for a result, as the system would. */
	static <T extends Activity> T followForResult(Activity from, Class<T> expected, int requestCode) {
		ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
		if (next == null || next.requestCode != requestCode
				|| !expected.getName().equals(next.intent.getComponent().getClassName())) {
			fail("expected " + expected.getSimpleName() + " for result " + requestCode);
		}
		// Taken off the queue only after the check, so a failed check leaves the start in place.
		shadowOf(from).getNextStartedActivityForResult();
		return Robolectric.buildActivity(expected, next.intent).setup().get();
	}

	/** Hands the result of the finished activity back to the one that started it. */
	static void returnResult(Activity to, Activity finished) {
		waitFor(finished.getClass().getSimpleName() + " to finish", () -> finished.isFinishing());
		// The finished activity's own intent is passed because receiveResult matches it to the
		// earlier start to find the request code.
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		waitFor("the result", () -> true);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The visible texts under root, one a line. */
	static String shown(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView) {
				sb.append(((TextView) v).getText()).append('\n');
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					sb.append(shown(((ViewGroup) v).getChildAt(i)));
				}
			}
		}
		return sb.toString();
	}

	/** Width of the picture an image view shows (the stand-in's pictures are named by their size). */
	static int pictureWidth(View image) {
		// Throws unless the view shows a bitmap; inside waitFor that reads as not yet.
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
	}

	static View screen(Activity a) {
		return a.getWindow().getDecorView();
	}

	static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}
}
