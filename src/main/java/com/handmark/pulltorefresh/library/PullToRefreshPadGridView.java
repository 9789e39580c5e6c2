/*
 * Builds the vertically scrolling PadGridView that the pull-to-refresh base class wraps. It
 * follows the same scheme as the MyGridView wrapper. createRefreshableView chooses an inner
 * subclass by platform level and gives it a fixed id. Empty views set on the grid go to the
 * wrapper, and setEmptyViewInternal still reaches the grid. On API 9 and later each overscroll is
 * also passed to OverscrollHelper once the grid has handled it.
 */
package com.handmark.pulltorefresh.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * Pull-to-refresh wrapper around the app's PadGridView, made like the library's
 * PullToRefreshGridView.
 */
public class PullToRefreshPadGridView extends PullToRefreshAdapterViewBase<PadGridView> {

	public PullToRefreshPadGridView(Context context) {
		super(context);
	}

	public PullToRefreshPadGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshPadGridView(Context context, Mode mode) {
		super(context, mode);
	}

	public PullToRefreshPadGridView(Context context, Mode mode, AnimationStyle style) {
		super(context, mode, style);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		// The direction reported to the base class matches the grid's vertical scrolling.
		return Orientation.VERTICAL;
	}

	@Override
	protected final PadGridView createRefreshableView(Context context, AttributeSet attrs) {
		final PadGridView gv;
		// overScrollBy only exists from API 9 (GINGERBREAD), so older devices get the subclass
		// that does not override it.
		if (VERSION.SDK_INT >= VERSION_CODES.GINGERBREAD) {
			gv = new InternalPadGridViewSDK9(context, attrs);
		} else {
			gv = new InternalPadGridView(context, attrs);
		}

		// id from the library's res/values/ids.xml
		gv.setId(R.id.gridview);
		return gv;
	}

	class InternalPadGridView extends PadGridView implements EmptyViewMethodAccessor {

		public InternalPadGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			// Callers that set an empty view on the grid reach the wrapper's setEmptyView rather
			// than the grid's own.
			PullToRefreshPadGridView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			// This calls the grid's real setEmptyView through the EmptyViewMethodAccessor
			// interface, skipping the redirect so no loop arises.
			super.setEmptyView(emptyView);
		}
	}

	@TargetApi(9)
	final class InternalPadGridViewSDK9 extends InternalPadGridView {

		public InternalPadGridViewSDK9(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
				int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

			// Calling super first leaves the grid's own overscroll behaviour and result untouched.
			final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
					scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);

			// The arguments are reordered to deltaX, scrollX, deltaY, scrollY, the order the
			// helper takes.
			OverscrollHelper.overScrollBy(PullToRefreshPadGridView.this, deltaX, scrollX, deltaY, scrollY,
					isTouchEvent);

			// Only the grid's own result is returned.
			return returnValue;
		}
	}
}
