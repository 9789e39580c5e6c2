/*
 * Downloads one byte range of a URL into its own file, resuming from the file's current length
 * with an HTTP Range request. run calls download repeatedly until the piece is finished or the
 * thread is stopped, and waits in 5-second steps while paused. Other threads read progress through
 * isFinished, getDownloadSize and getRealSize, and steer it with setPause and setStop.
 */
package fz.autrack.com.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloadThread extends Thread {
	private URL url;
	private File file;
	private int startPosition;
	private int curPosition;
	private int endPosition;
	private final int BUFFER_SIZE = 1024;
	private boolean finished = false;
	private boolean paused = false;
	private boolean stopped = false;
	private int downloadSize = 0;
	private int realSize = 0;
	private int left;
	private FileDownloadThread thread;

	public FileDownloadThread(URL url, File file, int start, int end) {
		this.url = url;
		this.file = file;
		this.startPosition = start;
		this.curPosition = this.startPosition;
		this.endPosition = end;
	}

	private void download() {
		Log.i("tag", "start download, " + file.getName() + ", " + (endPosition - startPosition));
		RandomAccessFile fos = null;
		byte[] buf = new byte[BUFFER_SIZE];
		try {
			URLConnection con = url.openConnection();
			con.setConnectTimeout(20 * 1000);
			con.setReadTimeout(10 * 1000);
			con.setAllowUserInteraction(true);
			// 从已下载的位置续传
			con.setRequestProperty("Range", "bytes=" + (startPosition + file.length()) + "-"
			        + endPosition);
			fos = new RandomAccessFile(file, "rw");
			fos.seek(file.length());
			// downloadSize includes bytes from earlier attempts; realSize counts only this
			// attempt.
			this.downloadSize = (int) file.length();
			this.curPosition = this.startPosition + this.downloadSize;
			this.realSize = 0;
			BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
			
			while (true) {
				int len = bis.read(buf, 0, BUFFER_SIZE);
				if (len == -1) {
					break;
				}
				// Clamps a read so nothing past endPosition is written: at curPosition 1990 with
				// endPosition 1999, a 1024-byte read keeps 10 bytes and curPosition becomes 2000,
				// ending the loop.
				left = endPosition - curPosition + 1;
				if (len > left) {
					len = left;
				}
				fos.write(buf, 0, len);
				curPosition = curPosition + len;
				if (curPosition == endPosition + 1) {
					break;
				} else if (curPosition > endPosition) {
					Log.e("tag", "should not happennnnnnnnnnnnn, " + file.getName());
					realSize += len - (curPosition - endPosition) + 1;
					downloadSize += len - (curPosition - endPosition) + 1;
				} else {
					realSize += len;
					downloadSize += len;
				}
				// stopped is only checked between reads, so a stop takes effect after the current
				// read returns.
				if (this.curPosition >= this.endPosition || stopped) {
					break;
				}
			}
			// Leaving the loop without a stop marks the piece finished, so run will not call
			// download again.
			if (!stopped) {
				this.finished = true;
			}
			bis.close();
			fos.close();
			Log.i("tag","close download connect, " + file.getName());
		} catch (Exception e) {
			Log.e("tag", e.toString());
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ex) {
					Log.e("tag", "close error " + e.toString());
				}
			}
			// run() tries again on return, so a lasting error waits between tries
			try {
				sleep(5000);
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void run() {
		// A file whose length already equals endPosition minus startPosition counts as complete,
		// and no request is made.
		if (file.length()+startPosition == endPosition) {
			finished = true;
		} else {
			while (true) {
				if(stopped || finished){
					break;
				}
				this.download();
				// A stop also ends the pause wait.
				while(paused && !stopped) {
					try {
						sleep(5000);
					} catch(Exception e) {
						Log.e("tag", e.toString());
					}
				}
			}
		}
		if(thread != null) {
			thread = null;
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public int getDownloadSize() {
		return downloadSize;
	}

	public int getRealSize() {
		return realSize;
	}

	public void setPause(boolean p) {
		this.paused = p;
	}

	public void setStop(FileDownloadThread thread) {
		this.thread = thread;
		this.stopped = true;
	}

}
