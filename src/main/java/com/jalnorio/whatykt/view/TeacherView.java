/*
 * Shows one teacher row with name, job and an icon read from the teachicon folder under
 * CrashApplication.path. setData fills the texts, then setImage shows the cached middle picture,
 * or the default one while a DownLoadThread fetches it. getBigImage fetches the big picture into
 * the same folder, and MyHandler calls setImage again when code 10 or 20 arrives.
 */
package com.jalnorio.whatykt.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.TeacherInfo;
import com.jalnorio.whatykt.util.DownLoadThread;

import java.io.File;
import java.lang.ref.WeakReference;

public class TeacherView extends RelativeLayout {

	private TextView tv1, tv3;
	/**
	 * When true, the split divider is hidden; only the constructor that takes a boolean sets it.
	 */
	private boolean isLast;
	private ImageView image;
	private Handler handler;
	private String url;
	private boolean iconFailed = false;
	/**
	 * RGB_565 decodes at two bytes per pixel instead of four, which halves the memory each icon
	 * bitmap uses.
	 */
	private BitmapFactory.Options options;

	public TeacherView(Context context, boolean isLast) {
		super(context);
		// This must be set before init, because init reads it.
		this.isLast = isLast;
		init(context);
	}

	public TeacherView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		View view = LayoutInflater.from(context)
				.inflate(R.layout.teacher_item, this, true);
		tv1 = (TextView) view.findViewById(R.id.teacher);
		tv3 = (TextView) view.findViewById(R.id.job);
		image = (ImageView) view.findViewById(R.id.icon);
		options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// The handler holds this view only weakly, so queued download messages do not keep the
		// view alive.
		handler = new MyHandler(this);
		if (isLast) {
			view.findViewById(R.id.split).setVisibility(View.INVISIBLE);
		}
	}

	public void setData(TeacherInfo info) {
		tv1.setText(info.name);
		tv3.setText(info.job);
		// Kept in a field because MyHandler later calls setImage with no argument.
		url = info.middle;
		setImage();
		getBigImage(info.big);
	}

	private void setImage() {
		String tmp = url;
		if (tmp != null && tmp.contains("/") && tmp.contains(".")) {
			tmp = tmp.substring(tmp.lastIndexOf("/") + 1);
			File f = new File(CrashApplication.path + "teachicon/" + tmp);
			Bitmap bitmap = null;
			if (f.exists() && f.isFile()) {
				bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
				image.setImageBitmap(bitmap);
			}
			// Also covers a file that exists but does not decode; it is deleted first so the
			// download writes a new copy, unless a download already failed: the default picture
			// stays then.
			if (bitmap == null) {
				image.setImageResource(R.drawable.user_pic_big);
				f.delete();
				if (!iconFailed) {
					// This view's handler is passed along, and MyHandler answers codes 10 and 20
					// by calling setImage again.
					DownLoadThread thread = new DownLoadThread(url,
							CrashApplication.path + "teachicon", handler, 0, getClass().getName());
					thread.start();
				}
			}
		} else {
			image.setImageResource(R.drawable.user_pic_big);
		}
	}

	/**
	 * Nothing reports back here, since no handler is passed, and iconFailed is not checked, so
	 * each call that finds the file missing or undecodable starts a new download.
	 */
	private void getBigImage(String url) {
		String tmp = url;
		if (tmp != null && tmp.contains("/") && tmp.contains(".")) {
			tmp = tmp.substring(tmp.lastIndexOf("/") + 1);
			File f = new File(CrashApplication.path + "teachicon/" + tmp);
			Bitmap bitmap = null;
			if (f.exists() && f.isFile()) {
				bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
				if (bitmap == null) {
					f.delete();
				}
			}
			if (bitmap == null) {
				DownLoadThread thread = new DownLoadThread(url,
						CrashApplication.path + "teachicon", null, 0, getClass().getName());
				thread.start();
			}
		}
	}

	private static class MyHandler extends Handler {
		private final WeakReference<TeacherView> mView;

		MyHandler(TeacherView view) {
			this.mView = new WeakReference<TeacherView>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			// A cleared reference means the view is gone, so the message is dropped.
			TeacherView view = mView.get();
			if (view != null) {
				super.handleMessage(msg);
				try {
					switch (msg.what) {
					// Both codes reload the icon from the cache folder; other codes are ignored.
					// 10 is a failed download, which is not tried again.
					case 10:
						view.iconFailed = true;
					case 20:
						view.setImage();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
