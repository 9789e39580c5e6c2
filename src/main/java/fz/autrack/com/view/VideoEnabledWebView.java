package fz.autrack.com.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebView that keeps the VideoEnabledWebChromeClient it is given, so it can tell whether a video
 * is shown full screen.
 */
public class VideoEnabledWebView extends WebView {
	private VideoEnabledWebChromeClient videoEnabledWebChromeClient;

	public VideoEnabledWebView(Context context) {
		super(context);
	}

	public VideoEnabledWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * True while the chrome client shows a video in full screen.
	 */
	public boolean isVideoFullscreen() {
		// False whenever no VideoEnabledWebChromeClient is set.
		return videoEnabledWebChromeClient != null && videoEnabledWebChromeClient.isVideoFullscreen();
	}

	@Override
	public void setWebChromeClient(WebChromeClient client) {
		// Any other client, or null, drops the one kept before, so isVideoFullscreen() then
		// reports false.
		if (client instanceof VideoEnabledWebChromeClient) {
			videoEnabledWebChromeClient = (VideoEnabledWebChromeClient) client;
		} else {
			videoEnabledWebChromeClient = null;
		}
		// The web view gets the client in every case.
		super.setWebChromeClient(client);
	}
}
