package fz.autrack.com.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnorio.WebServerManager;

import fz.autrack.com.item.Course;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Looks for downloaded courses whose package changed on the server: the info-hash of the torrent
 * the local server holds (WebServerManager.gettorhash) is compared with the info-hash of the
 * torrent now on the server (course.url + ".torrent", the one Controller.addTorrentUrl added).
 * The outdated courses are marked selected ("select" = "t") and their names sent as message
 * 500 (obj = ArrayList<String>); nothing is sent when all are current.
 */
public class CheckHash {
	private Handler handler;

	public CheckHash(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Checks in a background thread. Each map holds "course" (Course) and "select".
	 */
	public void checkTorrentHash(ArrayList<LinkedHashMap<String, Object>> listAll) {
		// The list is copied so the caller may change its own list while the thread runs. The maps
		// are still shared, and "select" is written into them from this thread.
		final ArrayList<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>(
				listAll);
		new Thread() {
			@Override
			public void run() {
				check(list);
			}
		}.start();
	}

	private void check(ArrayList<LinkedHashMap<String, Object>> list) {
		ArrayList<String> names = new ArrayList<String>();
		for (LinkedHashMap<String, Object> map : list) {
			Course course = (Course) map.get("course");
			// Courses with nothing to compare are skipped and never marked.
			if (course.local || course.url == null || course.url.isEmpty()
					|| course.torname == null) {
				continue;
			}
			try {
				String local = WebServerManager.gettorhash(course.torname);
				// Without a local hash the course counts as current.
				if (local == null || local.isEmpty()) {
					continue;
				}
				String remote = infoHash(download(course.url + ".torrent"));
				// The local hash is trimmed and compared without regard to case, so upper-case hex
				// still matches.
				if (!remote.equalsIgnoreCase(local.trim())) {
					map.put("select", "t");
					names.add(course.coursename);
				}
			} catch (Exception e) {
				Log.e("tag", "check hash " + course.coursename + ": " + e.toString());
			}
		}
		if (!names.isEmpty()) {
			Message msg = new Message();
			msg.what = 500;
			msg.obj = names;
			handler.sendMessage(msg);
		}
	}

	private byte[] download(String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path)
				.openConnection();
		conn.setConnectTimeout(10 * 1000);
		conn.setReadTimeout(10 * 1000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// A missing torrent throws, so the course is skipped rather than marked outdated.
				throw new Exception("HTTP " + conn.getResponseCode() + " for " + path);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * SHA-1, as lower-case hex, of the bencoded "info" value of a torrent file.
	 */
	private String infoHash(byte[] torrent) throws Exception {
		if (torrent.length == 0 || torrent[0] != 'd') {
			throw new Exception("not a torrent");
		}
		int i = 1;
		// This walks the keys of the top-level dictionary. Each key is taken as its raw bencoding,
		// length prefix included, which is why "info" appears as "4:info". Input that runs past
		// the end throws an index exception, which check() catches.
		while (torrent[i] != 'e') {
			int keyStart = i;
			i = skip(torrent, i);
			String key = new String(torrent, keyStart, i - keyStart, "ISO-8859-1");
			int valueStart = i;
			i = skip(torrent, i);
			if (key.equals("4:info")) {
				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				// The hash covers the value's bytes exactly as stored, from its 'd' to its closing
				// 'e'.
				sha1.update(torrent, valueStart, i - valueStart);
				StringBuffer hex = new StringBuffer();
				for (byte b : sha1.digest()) {
					int v = b & 0xff;
					// Each byte gives two digits: 10 gives "0a", not "a".
					if (v < 16) {
						hex.append("0");
					}
					hex.append(Integer.toHexString(v));
				}
				return hex.toString();
			}
		}
		throw new Exception("torrent has no info");
	}

	/**
	 * Returns the index just after the bencoded value that starts at i.
	 */
	private int skip(byte[] b, int i) throws Exception {
		byte c = b[i];
		if (c == 'i') {
			// An integer such as "i42e" ends after its 'e'.
			while (b[i] != 'e') {
				i++;
			}
			return i + 1;
		} else if (c == 'l' || c == 'd') {
			i++;
			// The elements are skipped one by one until the 'e' that closes the list or
			// dictionary.
			while (b[i] != 'e') {
				i = skip(b, i);
			}
			return i + 1;
		} else if (c >= '0' && c <= '9') {
			int colon = i;
			while (b[colon] != ':') {
				colon++;
			}
			int len = Integer.parseInt(new String(b, i, colon - i, "ISO-8859-1"));
			// For "4:spam" starting at 0, the colon is at 1 and the result is 1 + 1 + 4 = 6.
			return colon + 1 + len;
		}
		throw new Exception("bad torrent at " + i);
	}
}
