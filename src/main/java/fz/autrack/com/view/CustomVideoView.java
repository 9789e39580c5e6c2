package fz.autrack.com.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * MyVideoView that, with type 1, takes the size given by changeVideoSize instead of the video's
 * own aspect.
 */
public class CustomVideoView extends MyVideoView {
	private int type = 0;
	private int videoWidth = 0;
	private int videoHeight = 0;

	public CustomVideoView(Context context) {
		super(context);
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Stores the size the view should take in type 1 and lays it out again.
	 */
	public void changeVideoSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
		// A new layout pass is needed so that onMeasure applies the new size.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only type 1 with both sizes positive applies. The parent's constraints are then ignored;
		// otherwise MyVideoView measures as usual.
		if (type == 1 && videoWidth > 0 && videoHeight > 0) {
			setMeasuredDimension(videoWidth, videoHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
