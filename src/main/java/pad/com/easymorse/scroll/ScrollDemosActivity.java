/*
 * Shows a full-screen pager of image pages, each with a button that closes the screen, and ends
 * the pager with one transparent page. Decode options are computed once in getOption and shared by
 * every image. Phones are held in portrait. The back key, or a what-0 message to the handler given
 * to the scroll group, finishes the activity.
 */
package pad.com.easymorse.scroll;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.R;

import java.lang.ref.WeakReference;

public class ScrollDemosActivity extends Activity {
	@Override
	public void onResume() {
		super.onResume();
		// The analytics page name is the simple class name, the text after the last dot.
		String className = getClass().getName();
		MobclickAgent.onPageStart(className.substring(
				className.lastIndexOf(".") + 1, className.length()));
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		String className = getClass().getName();
		MobclickAgent.onPageEnd(className.substring(
				className.lastIndexOf(".") + 1, className.length()));
		MobclickAgent.onPause(this);
	}

	private static final String TAG = "scroller";
	private ScrollViewGroup viewGroup;
	private PageControlView pageControl;
	private Resources res;
	private BitmapFactory.Options opt;
	private int[] resIds = new int[4];
	private boolean isPad;
	private Handler handler;

	private int dip2px(float dipValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Reads only the first image's bounds and picks one sample size for every image, so images of
	 * other sizes get the same factor. It must run after res and resIds are set.
	 */
	private void getOption() {
		opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resIds[0], opt);
		int w = dip2px(opt.outWidth);
		int h = dip2px(opt.outHeight);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// On a pad the limit is the shorter screen side, and only width decides the factor.
		if (isPad) {
			// >=用屏高的图
			if (screenWidth >= screenHeight)
				screenWidth = screenHeight;
			opt.inSampleSize = 1;
			if (w > screenWidth)
				opt.inSampleSize = (w + screenWidth - 1) / screenWidth;
		} else {
			// Ceiling division per axis, keeping the larger result. For example, w 1000 on a 480
			// screen gives (1000+479)/480 = 3, and h 800 on 800 gives 1, so the factor is 3.
			opt.inSampleSize = (w + screenWidth - 1) / screenWidth;
			int t = (h + screenHeight - 1) / screenHeight;
			opt.inSampleSize = opt.inSampleSize > t ? opt.inSampleSize : t;
			if (opt.inSampleSize <= 1)
				opt.inSampleSize = 1;
		}
		// RGB_565 stores two bytes per pixel. Clearing inJustDecodeBounds makes later decodes
		// return real bitmaps.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inJustDecodeBounds = false;
	}

	/**
	 * Only phones are forced back to portrait; pads keep any orientation.
	 */
	private void setBack() {
		if (!isPad) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setBack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scroll);

		isPad = getIntent().getExtras().getBoolean("isPad", false);
		for (int i = 0; i < resIds.length; i++)
			resIds[i] = R.drawable.ic_launcher;
		setBack();
		handler = new MyHandler(this);
		viewGroup = (ScrollViewGroup) findViewById(R.id.scrollViewGroup);
		viewGroup.setHandler(handler);
		// The total counts only the image pages, not the transparent page added last.
		viewGroup.setTotal(resIds.length);
		res = getApplicationContext().getResources();
		// 用图的个数
		int len = resIds.length;
		// 得到options
		getOption();
		for (int i = 0; i < len; i++) {
			View view = View.inflate(this, R.layout.help_item, null);
			view.setBackgroundColor(0xff000000);

			ImageView image = (ImageView) view.findViewById(R.id.image);
			Bitmap bitmap = BitmapFactory.decodeResource(res, resIds[i], opt);
			image.setImageBitmap(bitmap);

			Button btn = (Button) view.findViewById(R.id.button);
			btn.setBackgroundColor(0x00000000);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			viewGroup.addView(view);
		}
		pageControl = (PageControlView) findViewById(R.id.pageControl);
		pageControl.bindScrollViewGroup(viewGroup);

		// 末尾追加一个透明页
		View view = View.inflate(this, R.layout.help_item, null);
		view.setBackgroundColor(0x00000000);
		// This page is added after the page indicator is bound and lies past the counted total.
		viewGroup.addView(view);
	}

	/**
	 * Consumes only the first back-key event. Other keys and repeated back events return false,
	 * leaving them to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0))
			finish();
		else
			ret = false;
		return ret;
	}

	/**
	 * Holds the activity weakly so a pending message does not keep it alive. Messages that arrive
	 * after the activity is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<ScrollDemosActivity> mActivity;

		MyHandler(ScrollDemosActivity mActivity) {
			this.mActivity = new WeakReference<ScrollDemosActivity>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			ScrollDemosActivity activity = mActivity.get();
			if (activity != null) {
				super.handleMessage(msg);
				if (msg.what == 0)
					activity.finish();
			}
		}
	}
}
