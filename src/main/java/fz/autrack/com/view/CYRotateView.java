package fz.autrack.com.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Scroller;

/**
 * A row of pages shown as the faces of a turning cube: index 0 is the previous page, 1 the
 * current one and 2 the next. Each page is as large as the view; dragging sideways turns the
 * faces up to the set angle.
 *
 * A touch down is reported to the TouchDownListener. On release a drag past a third of the width
 * (or a fling) is reported as 1 (towards the next page) or -1 (towards the previous page), and a
 * tap as 0. Without circulation the view then turns back to the current page and the listener
 * puts the new content there; with circulation it stays on the new face and the pages are
 * rotated round so that it is the middle one again.
 */
public class CYRotateView extends ViewGroup {
	public interface CYRotateViewTouchUpListener {
		void TouchUpListener(int dir);
	}

	public interface CYRotateViewTouchDownListener {
		void TouchDownListener();
	}

	/**
	 * In pixels per second, as computeCurrentVelocity(1000) gives; it is not scaled by density.
	 */
	private static final int SNAP_VELOCITY = 600;
	private static final int SNAP_DURATION = 400;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	/**
	 * Starts on the middle of three pages, so each side has a page.
	 */
	private int mCurScreen = 1;
	private float mAngle = 90;
	private boolean mIsNeedCirculate = true;
	/**
	 * computeScroll runs on every frame, so without this flag mRecenter would be posted again and
	 * again before it runs.
	 */
	private boolean mRecenterPending = false;

	private float mDownX, mDownY, mLastMotionX;
	private boolean mDragging = false;
	private boolean mMoved = false;

	private CYRotateViewTouchUpListener mTouchUpListener;
	private CYRotateViewTouchDownListener mTouchDownListener;

	private String mZoomJs;
	/**
	 * The script is read when a page finishes loading, so a later setHF changes the script for
	 * pages still loading.
	 */
	private final WebViewClient mZoomClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			if (mZoomJs != null) {
				view.loadUrl(mZoomJs);
			}
		}
	};

	private final Runnable mRecenter = new Runnable() {
		@Override
		public void run() {
			// Cleared before recenter, so a recenter that returns early can be posted again by
			// computeScroll.
			mRecenterPending = false;
			recenter();
		}
	};

	public CYRotateView(Context context) {
		super(context);
		init(context);
	}

	public CYRotateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CYRotateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setRotateViewTouchUpListener(CYRotateViewTouchUpListener l) {
		mTouchUpListener = l;
	}

	public void setRotateViewTouchDownListener(CYRotateViewTouchDownListener l) {
		mTouchDownListener = l;
	}

	/**
	 * The angle in degrees a face is turned by when it is a whole page away from the front.
	 */
	public void setRoateAngle(int angle) {
		mAngle = angle;
		updateFaces();
	}

	public void setIsNeedCirculate(boolean isNeedCirculate) {
		mIsNeedCirculate = isNeedCirculate;
	}

	/**
	 * Turns to the next page, if there is one.
	 */
	public void rorateToNext() {
		// There is no wrap-around here. Circulation comes only from recenter after the snap.
		if (mCurScreen + 1 < getChildCount()) {
			snapToScreen(mCurScreen + 1);
		}
	}

	/**
	 * Turns to the previous page, if there is one.
	 */
	public void rorateToPre() {
		if (mCurScreen - 1 >= 0 && mCurScreen - 1 < getChildCount()) {
			snapToScreen(mCurScreen - 1);
		}
	}

	/**
	 * Shows page index at once, without turning.
	 */
	public void toScreen(int index) {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		mCurScreen = index;
		// Before layout the width is 0. onLayout then scrolls to mCurScreen * width. The index is
		// not clamped.
		scrollTo(index * getWidth(), 0);
		updateFaces();
	}

	/**
	 * Loads the pages beside the current one, when they are web views, and applies zoomJs to them
	 * once loaded.
	 */
	public void setHF(String prevUrl, String nextUrl, String zoomJs) {
		mZoomJs = zoomJs;
		loadFace(mCurScreen - 1, prevUrl);
		loadFace(mCurScreen + 1, nextUrl);
	}

	private void loadFace(int index, String url) {
		if (index < 0 || index >= getChildCount() || url == null) {
			return;
		}
		View child = getChildAt(index);
		if (child instanceof WebView) {
			WebView web = (WebView) child;
			web.setWebViewClient(mZoomClient);
			// A page already showing this url is not loaded again; only the script is run.
			if (url.equals(web.getUrl())) {
				if (mZoomJs != null) {
					web.loadUrl(mZoomJs);
				}
			} else {
				web.loadUrl(url);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// Every page is forced to exactly the size of this view.
		int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			// Pages sit side by side, so a scroll of i * width shows page i.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
		}
		// Not while a snap runs; otherwise the animation would jump to its end.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
		updateFaces();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateFaces();
	}

	/**
	 * Turns every page by its distance from the front: a page on the left turns about its right
	 * edge and a page on the right about its left edge, so the two meet like faces of a cube.
	 */
	private void updateFaces() {
		int width = getWidth();
		if (width == 0) {
			return;
		}
		// The camera distance grows with density, keeping the perspective of the turn similar on
		// every screen.
		float distance = getResources().getDisplayMetrics().density * 5000;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// pos is 0 for the page in front, -1 for the one to the left and 1 for the one to the
			// right. With width 400, left 800 and scrollX 400, pos is 1 and the page turns by the
			// full mAngle. Pages further away are clamped to the same angle.
			float pos = (child.getLeft() - getScrollX()) / (float) width;
			if (pos < -1) {
				pos = -1;
			} else if (pos > 1) {
				pos = 1;
			}
			child.setCameraDistance(distance);
			// The pivot is the edge the page shares with the page in front.
			child.setPivotX(pos < 0 ? width : 0);
			child.setPivotY(getHeight() / 2f);
			child.setRotationY(mAngle * pos);
		}
	}

	private void snapToScreen(int which) {
		int count = getChildCount();
		if (count == 0) {
			return;
		}
		// The target is clamped to the pages that exist.
		which = Math.max(0, Math.min(which, count - 1));
		mCurScreen = which;
		int dx = which * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (needRecenter() && !mRecenterPending) {
			mRecenterPending = true;
			post(mRecenter);
		}
	}

	private boolean needRecenter() {
		int count = getChildCount();
		// Needs at least three pages, and only when the shown page is at an end.
		return mIsNeedCirculate && !mDragging && count >= 3
				&& (mCurScreen == 0 || mCurScreen == count - 1);
	}

	/**
	 * With circulation, moves the page at the far end round to the other end, so the page shown
	 * is in the middle and has a page on each side.
	 */
	private void recenter() {
		if (!needRecenter() || !mScroller.isFinished()) {
			return;
		}
		int count = getChildCount();
		View child;
		if (mCurScreen == 0) {
			child = getChildAt(count - 1);
			// Detaching and attaching moves the page without removing it, so a loaded web view
			// keeps its content.
			detachViewFromParent(count - 1);
			attachViewToParent(child, 0, child.getLayoutParams());
			// The shown page is now at index 1. Since the scroller has finished, onLayout scrolls
			// to one width, so nothing visibly jumps.
			mCurScreen = 1;
		} else {
			child = getChildAt(0);
			detachViewFromParent(0);
			attachViewToParent(child, count - 1, child.getLayoutParams());
			// With 3 pages, showing index 2: the first page moves to the end and the shown page
			// becomes index 1.
			mCurScreen = count - 2;
		}
		requestLayout();
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		// Every event is recorded, including those the children handle, so a fling also counts
		// moves made before the drag began.
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		float y = ev.getY();
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			// A touch during a snap ends it at its target, so the scroll position matches
			// mCurScreen.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
				scrollTo(mScroller.getFinalX(), 0);
			}
			mDownX = x;
			mDownY = y;
			mLastMotionX = x;
			mDragging = false;
			mMoved = false;
			if (mTouchDownListener != null) {
				mTouchDownListener.TouchDownListener();
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			// A move past the slop in any direction means the touch is no longer a tap, even if it
			// never becomes a drag.
			if (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop) {
				mMoved = true;
			}
		}
		// The children see the event first; the tap (0) is reported after them.
		boolean handled = super.dispatchTouchEvent(ev);
		if (action == MotionEvent.ACTION_UP) {
			if (mDragging) {
				endDrag();
			} else if (!mMoved && mTouchUpListener != null) {
				mTouchUpListener.TouchUpListener(0);
			}
			releaseVelocityTracker();
		} else if (action == MotionEvent.ACTION_CANCEL) {
			if (mDragging) {
				mDragging = false;
				// A cancelled drag snaps back and reports nothing.
				snapToScreen(mCurScreen);
			}
			releaseVelocityTracker();
		}
		return handled;
	}

	private void releaseVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/**
	 * Takes the touch from the pages once it moves sideways past the touch slop.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDragging) {
			// Once dragging, the rest of the gesture goes to onTouchEvent.
			return true;
		}
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
			startDragIfSideways(ev.getX(), ev.getY());
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Claims the down, so the moves still arrive when no page takes the touch.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging) {
				startDragIfSideways(x, ev.getY());
			}
			if (mDragging) {
				dragBy(mLastMotionX - x);
				mLastMotionX = x;
			}
			return true;
		}
		return true;
	}

	private void startDragIfSideways(float x, float y) {
		float dx = Math.abs(x - mDownX);
		// Horizontal movement must beat vertical movement, so a vertical scroll stays with the
		// page.
		if (getChildCount() > 0 && dx > mTouchSlop && dx > Math.abs(y - mDownY)) {
			mDragging = true;
			mLastMotionX = x;
			if (getParent() != null) {
				// Keeps the parent from taking the drag away.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	/**
	 * Moves by delta pixels, at most one page away from the current one and never past the first
	 * or last page.
	 */
	private void dragBy(float delta) {
		int width = getWidth();
		int min = Math.max(0, mCurScreen - 1) * width;
		// With width 400, mCurScreen 1 and three pages, the scroll stays within 0..800.
		int max = Math.min(getChildCount() - 1, mCurScreen + 1) * width;
		int to = (int) (getScrollX() + delta);
		if (to < min) {
			to = min;
		} else if (to > max) {
			to = max;
		}
		scrollTo(to, 0);
	}

	private void endDrag() {
		mDragging = false;
		int width = getWidth();
		int offset = getScrollX() - mCurScreen * width;
		mVelocityTracker.computeCurrentVelocity(1000);
		float velocityX = mVelocityTracker.getXVelocity();
		int dir = 0;
		// A positive offset means the drag went towards the next page. A fling counts only in the
		// direction already dragged. With width 600, an offset beyond 200 is enough without a
		// fling.
		if (offset > 0 && (offset > width / 3 || velocityX < -SNAP_VELOCITY)) {
			dir = 1;
		} else if (offset < 0 && (-offset > width / 3 || velocityX > SNAP_VELOCITY)) {
			dir = -1;
		}
		// With circulation the view stays on the new face. Without it, it turns back, and the
		// listener puts the new content in the middle page.
		if (mIsNeedCirculate) {
			snapToScreen(mCurScreen + dir);
		} else {
			snapToScreen(mCurScreen);
		}
		if (dir != 0 && mTouchUpListener != null) {
			mTouchUpListener.TouchUpListener(dir);
		}
	}
}
