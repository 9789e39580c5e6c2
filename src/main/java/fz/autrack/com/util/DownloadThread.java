/*
 * Downloads a URL into a given file on a background thread, creating the parent directory first.
 * When the download completes, or when the file already exists with exactly the reported content
 * length, empty message 13 goes to the handler if one was given; in the second case down_file
 * sends it as well, so 13 arrives twice. Failures are only logged and send no message.
 */
package fz.autrack.com.util;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class DownloadThread extends Thread {
	private Handler handler;
	private String url;
	private File file;
	private int fileSize;
	

	public DownloadThread(String url, Handler handler, File file) {
		this.url = url;
		this.file = file;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			String tmp = file.getAbsolutePath();
			// The parent path is everything before the last "/": "/a/b/c.bin" gives "/a/b".
			tmp = tmp.substring(0, tmp.lastIndexOf("/"));
			File f = new File(tmp);
			if (!f.exists() || !f.isDirectory()) {
				f.mkdirs();
			}
			down_file(url);
			if(handler != null) {
				handler.sendEmptyMessage(13);
			}
		} catch (Exception e) {
			Log.e("tag", getName() + ", " + e.toString());
		}

	}

	public void down_file(String url) throws Exception {
		URL myURL = new URL(url);
		URLConnection conn = myURL.openConnection();
		conn.setConnectTimeout(20 * 1000);
		// Asks for an uncompressed body so the content length matches the bytes written and the
		// size check below holds.
		conn.setRequestProperty("Accept-Encoding", "identity");
		conn.connect();
		InputStream is = conn.getInputStream();
		fileSize = conn.getContentLength();
		// A missing length (-1) or a zero length aborts with an exception, which run logs.
		if (fileSize <= 0)
			throw new RuntimeException("无法获知文件大小 ");
		if (is == null)
			throw new RuntimeException("下载通道建立失败");
		if(file.exists()) {
			if(file.length() == fileSize) {
				if (handler != null)
					handler.sendEmptyMessage(13);
				is.close();
				return;
			} else {
				file.delete();
			}
		}
		FileOutputStream fos = new FileOutputStream(file);
		FileChannel fcout = fos.getChannel();
		while (true) {
			// Copies only once the file lock is held, retrying every 100 ms while tryLock returns
			// null.
			FileLock flout = fcout.tryLock();
			if (null != flout) {
				byte[] buf = new byte[1024];
				int numread;
				while (true) {
					numread = is.read(buf);
					if (numread == -1)
						break;
					fos.write(buf, 0, numread);
				}
				flout.release();
				fcout.close();
				fos.close();
				is.close();
				break;
			}
			System.out.println("有其他线程正在操纵该文件，当前线程休眠1000毫秒");
			sleep(100);
		}
	}
}
