/*
 * Inflates the web_mouse layout into this relative layout and keeps references to its WebView and
 * MouseImageView. Getters hand both out, so callers drive the two children directly.
 */
package fz.autrack.com.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.jalnorio.whatykt.R;

public class Web_Mouse extends RelativeLayout {
	private WebView wb;
	private MouseImageView image;

	public Web_Mouse(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		View view = LayoutInflater.from(context)
				.inflate(R.layout.web_mouse, this, true);
		wb = (WebView) view.findViewById(R.id.web);
		image = (MouseImageView) view.findViewById(R.id.image);
		// 设置背景透明
		image.setBackgroundColor(0x00000000);
	}

	public WebView getWeb() {
		return wb;
	}

	public MouseImageView getImage() {
		return image;
	}
}
