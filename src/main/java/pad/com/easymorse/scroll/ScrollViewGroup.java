/*
 * Lays its children side by side, each as wide as the group, and turns pages by scrolling the
 * group's content. Touch moves drag the content directly. On release, snapToScreen picks a page
 * from the fling velocity or the scroll position and animates there through the Scroller, which
 * computeScroll steps each frame. mCurScreen holds the current page and is changed only in
 * snapToScreen. That method reports the new page to the callback and sends message 0 to the
 * handler whenever the page equals total.
 */
package pad.com.easymorse.scroll;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages laid side by side, each as wide as the group, turned by a horizontal swipe that snaps to
 * a whole page. The page index is reported to the ScrollToScreenCallback; landing on the page at
 * index total (a page added after the last real one) sends message 0 to the handler.
 */
public class ScrollViewGroup extends ViewGroup {
	public interface ScrollToScreenCallback {
		void callback(int currentIndex);
	}

	/**
	 * In pixels per second, as computed with units of 1000 in onTouchEvent; a faster release turns
	 * one page however little was dragged.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * How far a finger must move sideways before the group takes the gesture away from its
	 * children.
	 */
	private int mTouchSlop;
	private int mCurScreen = 0;
	private float mLastMotionX;
	/**
	 * Set once the gesture belongs to the group, so later moves are taken without checking the
	 * slop again.
	 */
	private boolean mDragging = false;
	private Handler handler;
	/**
	 * Compared with mCurScreen in snapToScreen; it is 0 until setTotal is called.
	 */
	private int total;
	private ScrollToScreenCallback scrollToScreenCallback;

	public ScrollViewGroup(Context context) {
		super(context);
		init(context);
	}

	public ScrollViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * The number of real pages; the page at this index closes the screen.
	 */
	public void setTotal(int total) {
		this.total = total;
	}

	public void setScrollToScreenCallback(ScrollToScreenCallback callback) {
		scrollToScreenCallback = callback;
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child is measured at exactly the group's own size, so each page fills the group.
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				// Child i spans x from i*width to (i+1)*width; with width 480 the third child sits
				// at 960..1440 and shows when scrollX is 960. A GONE child leaves its slot empty,
				// since positions use i.
				child.layout(i * width, 0, (i + 1) * width, height);
			}
		}
		// Realigns the scroll with the current page after a layout such as a size change, but not
		// while a snap animation runs, which this would cut short.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	/**
	 * Snaps to the page that holds most of the screen.
	 */
	private void snapToDestination() {
		int width = getWidth();
		// Adding half a width rounds to the nearest page: width 480 and scrollX 700 give
		// (700+240)/480 = 1.
		snapToScreen((getScrollX() + width / 2) / width);
	}

	private void snapToScreen(int whichScreen) {
		// Clamped to the existing children, so a fling past either end snaps to the first or last
		// page.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int dx = whichScreen * getWidth() - getScrollX();
		// The duration is twice the distance in milliseconds: 480 px takes 960 ms.
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2);
		invalidate();
		// The callback fires only on a real page change, but the check below runs on every snap,
		// so settling back onto page total sends message 0 again.
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			if (scrollToScreenCallback != null) {
				scrollToScreenCallback.callback(mCurScreen);
			}
		}
		if (mCurScreen == total && handler != null) {
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public void computeScroll() {
		// True while the animation runs; each frame scrolls to the Scroller's position and
		// requests another draw.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_MOVE && mDragging) {
			return true;
		}
		float x = ev.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			// A touch that lands while a snap is still animating is taken by the group at once, so
			// the user can catch the moving pages.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(x - mLastMotionX) > mTouchSlop) {
				mDragging = true;
				mLastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		// Returning true sends the rest of the gesture to onTouchEvent, and the children receive a
		// cancel.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive delta and scrolls toward later pages.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			int to = getScrollX() + deltaX;
			// Keeps the scroll between the first and last page, so a drag never shows past either
			// edge.
			int max = (getChildCount() - 1) * getWidth();
			if (to < 0) {
				to = 0;
			} else if (to > max) {
				to = max;
			}
			scrollTo(to, 0);
			break;
		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000);
			// Positive means the finger moved right, toward the previous page.
			int velocityX = (int) mVelocityTracker.getXVelocity();
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			releaseVelocityTracker();
			mDragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			releaseVelocityTracker();
			mDragging = false;
			break;
		}
		// Claims every event so the group keeps getting the moves of a gesture it started.
		return true;
	}

	private void releaseVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
