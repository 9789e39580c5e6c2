package fz.autrack.com.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that does not page on a swipe; pages change only through setCurrentItem, i.e. the
 * tab buttons. Touches go to the pages themselves.
 */
public class TestViewPage extends ViewPager {

	public TestViewPage(Context context) {
		super(context);
	}

	public TestViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Never intercepting leaves every touch to the page under it.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches reaching the pager itself are dropped, so a swipe never changes the page.
		return false;
	}
}
