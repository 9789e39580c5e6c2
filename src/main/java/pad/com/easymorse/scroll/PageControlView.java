/*
 * Draws a page indicator for a ScrollViewGroup. bindScrollViewGroup records the group's child
 * count once and registers as its page callback. Each page change then rebuilds every dot, with
 * the current one focused.
 */
package pad.com.easymorse.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnorio.whatykt.R;

/**
 * A row of dots, one per page of the bound ScrollViewGroup at bind time, with the dot of the
 * current page highlighted.
 */
public class PageControlView extends LinearLayout {
	private int count;

	public PageControlView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void bindScrollViewGroup(ScrollViewGroup scrollViewGroup) {
		// The count is read only here, so pages added to the group later get no dot until bind is
		// called again.
		count = scrollViewGroup.getChildCount();
		generatePageControl(scrollViewGroup.getCurScreen());
		scrollViewGroup.setScrollToScreenCallback(new ScrollViewGroup.ScrollToScreenCallback() {
			@Override
			public void callback(int currentIndex) {
				generatePageControl(currentIndex);
			}
		});
	}

	private void generatePageControl(int currentIndex) {
		// Old dots are removed first, so the row holds exactly count dots after each call.
		removeAllViews();
		// 4 dp in pixels, e.g. 8 px at density 2, set on both sides of every dot.
		int margin = (int) (getResources().getDisplayMetrics().density * 4);
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(getContext());
			if (i == currentIndex) {
				dot.setImageResource(R.drawable.page_indicator_focused);
			} else {
				dot.setImageResource(R.drawable.page_indicator);
			}
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(margin, 0, margin, 0);
			addView(dot, params);
		}
	}
}
