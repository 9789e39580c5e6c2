/*
 * Wraps VideoView so that each start() and pause(), whether from app code or a MediaController,
 * first runs the platform behaviour and then tells the listener from setPlayPauseListener, if one
 * is set.
 */
package fz.autrack.com.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that reports play and pause to a PlayPauseListener, also when the MediaController
 * does them.
 */
public class MyVideoView extends VideoView {
	private PlayPauseListener mListener;

	public MyVideoView(Context context) {
		super(context);
	}

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPlayPauseListener(PlayPauseListener listener) {
		mListener = listener;
	}

	@Override
	public void start() {
		// The platform call comes first, so the listener sees a player that has already started.
		super.start();
		if (mListener != null) {
			mListener.onPlay();
		}
	}

	@Override
	public void pause() {
		super.pause();
		if (mListener != null) {
			mListener.onPause();
		}
	}

	public interface PlayPauseListener {
		void onPlay();

		void onPause();
	}
}
