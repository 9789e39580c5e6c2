package fz.autrack.com.view;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen video: the page hands over its video view, which is put full size
 * into activityVideoView while activityNonVideoView is hidden, and the other way round when the
 * video leaves full screen.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {
	public interface ToggledFullscreenCallback {
		void toggledFullscreen(boolean fullscreen);
	}

	private View activityNonVideoView;
	private ViewGroup activityVideoView;
	private View loadingView;
	private VideoEnabledWebView webView;

	private boolean isVideoFullscreen = false;
	private View videoView;
	private CustomViewCallback videoViewCallback;
	private ToggledFullscreenCallback toggledFullscreenCallback;

	/**
	 * @param activityNonVideoView the view hidden while a video is full screen
	 * @param activityVideoView the container that holds the full-screen video
	 * @param loadingView shown while the video loads
	 * @param webView the web view this client is set on
	 */
	public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView,
			View loadingView, VideoEnabledWebView webView) {
		this.activityNonVideoView = activityNonVideoView;
		this.activityVideoView = activityVideoView;
		this.loadingView = loadingView;
		this.webView = webView;
	}

	public boolean isVideoFullscreen() {
		return isVideoFullscreen;
	}

	public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
		toggledFullscreenCallback = callback;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		if (isVideoFullscreen) {
			// A second video while one is shown is refused.
			callback.onCustomViewHidden();
			return;
		}
		// Set first, so a second onShowCustomView arriving before this one finishes is refused.
		isVideoFullscreen = true;
		videoView = view;
		videoViewCallback = callback;
		// INVISIBLE, not GONE, keeps the rest of the layout in place behind the video.
		activityNonVideoView.setVisibility(View.INVISIBLE);
		// MATCH_PARENT makes the page's video fill the container.
		activityVideoView.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		activityVideoView.setVisibility(View.VISIBLE);
		if (toggledFullscreenCallback != null) {
			toggledFullscreenCallback.toggledFullscreen(true);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		// The orientation the page asks for is ignored.
		onShowCustomView(view, callback);
	}

	/**
	 * Called by the web view when the page leaves full screen.
	 */
	@Override
	public void onHideCustomView() {
		// The page closed the video itself, so unlike onBackPressed its callback is not called
		// here.
		hideVideo();
	}

	@Override
	public View getVideoLoadingProgressView() {
		// Without a loadingView the platform's default progress view is used.
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
			return loadingView;
		}
		return super.getVideoLoadingProgressView();
	}

	/**
	 * Leaves full screen if a video is shown there. Returns true if it did, so the caller does not
	 * handle the back press any further.
	 */
	public boolean onBackPressed() {
		if (isVideoFullscreen) {
			// Kept here because hideVideo() clears videoViewCallback.
			CustomViewCallback callback = videoViewCallback;
			hideVideo();
			// Tells the page that the app closed the video view.
			if (callback != null) {
				callback.onCustomViewHidden();
			}
			return true;
		}
		return false;
	}

	private void hideVideo() {
		// Makes a second call harmless, e.g. onHideCustomView arriving after onBackPressed already
		// hid the video.
		if (!isVideoFullscreen) {
			return;
		}
		isVideoFullscreen = false;
		activityVideoView.setVisibility(View.INVISIBLE);
		// Only the page's view is removed; other children of activityVideoView stay.
		activityVideoView.removeView(videoView);
		activityNonVideoView.setVisibility(View.VISIBLE);
		videoView = null;
		videoViewCallback = null;
		if (toggledFullscreenCallback != null) {
			toggledFullscreenCallback.toggledFullscreen(false);
		}
	}
}
