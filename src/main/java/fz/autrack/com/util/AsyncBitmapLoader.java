package fz.autrack.com.util;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnorio.whatykt.items.Urls;

import fz.autrack.com.item.Whatyurls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a course cover in the background. The cover of ".../abc.wat" is ".../abc.jpg" on the
 * server and SPATH+"html/jalnorioData/wats/abc.jpg" on the device (the rule of
 * Market.getCoursePicURL). When the local picture is ready, Urls.UPDATEIMAGE is sent with
 * "position" and, if asked for, "bitmapURL" (the local path) in its data. Nothing is sent on
 * failure: the receivers redraw, and a redraw starts a new loader.
 */
public class AsyncBitmapLoader {
	private Handler handler;
	private int position;
	private boolean report;

	/**
	 * @param position
	 *            sent back, to tell which item the picture is for
	 * @param report
	 *            true when the receiver takes the picture path from "bitmapURL" (it is then also
	 *            sent for a picture that was already on the device); false when the receiver
	 *            only redraws from the course's own picture path, so only a fresh download is
	 *            reported
	 */
	public AsyncBitmapLoader(Handler handler, int position, boolean report) {
		this.handler = handler;
		this.position = position;
		this.report = report;
	}

	/**
	 * @param courseUrl
	 *            the course's download url (".../name.wat")
	 */
	public void loadBitmap(final String courseUrl) {
		new Thread() {
			@Override
			public void run() {
				load(courseUrl);
			}
		}.start();
	}

	private void load(String courseUrl) {
		try {
			String name = courseUrl.substring(courseUrl.lastIndexOf("/") + 1,
					courseUrl.lastIndexOf("."));
			String remote = courseUrl.substring(0, courseUrl.lastIndexOf("."))
					+ ".jpg";
			File file = new File(Whatyurls.SPATH + "html/jalnorioData/wats/"
					+ name + ".jpg");

			boolean fresh = false;
			// A file that is there but does not decode, such as one cut short, is deleted and
			// fetched again.
			if (!isPicture(file)) {
				file.delete();
				if (!download(remote, file)) {
					return;
				}
				fresh = true;
			}
			// A picture that was already on the device is reported only when the receiver reads
			// "bitmapURL".
			if (fresh || report) {
				Message msg = new Message();
				msg.what = Urls.UPDATEIMAGE;
				Bundle bundle = new Bundle();
				bundle.putInt("position", position);
				if (report) {
					bundle.putString("bitmapURL", file.getAbsolutePath());
				}
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}

	private boolean isPicture(File file) {
		if (!file.isFile()) {
			return false;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read, so no bitmap memory is taken. A file that cannot be decoded
		// leaves the sizes not positive.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		return options.outWidth > 0 && options.outHeight > 0;
	}

	/**
	 * Saves the url to file through a temporary file, so a half-written picture is never seen;
	 * true if file then holds a picture.
	 */
	private boolean download(String path, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path)
				.openConnection();
		conn.setConnectTimeout(10 * 1000);
		conn.setReadTimeout(10 * 1000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// The folder is created before the first write, because FileOutputStream fails when
			// the parent is missing.
			file.getParentFile().mkdirs();
			// The thread id keeps two loaders of the same course from writing the same temporary
			// file.
			File tmp = new File(file.getAbsolutePath() + "."
					+ Thread.currentThread().getId() + ".tmp");
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
			// If the temporary file is not a picture or cannot be renamed, it is removed and the
			// target is left as it was.
			if (!isPicture(tmp) || !tmp.renameTo(file)) {
				tmp.delete();
				return false;
			}
			return true;
		} finally {
			conn.disconnect();
		}
	}
}
