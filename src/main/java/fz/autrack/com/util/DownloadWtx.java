/*
 * Downloads a URL into a fixed file named video.wtx in a record_file directory on external
 * storage, reporting progress to the handler as it goes. Message 14 carries the total size in arg1
 * before any data is read, 9 is sent once after more than 10 KB, 13 follows completion, and 8
 * carries the exception text on any failure. After each chunk and at the end, the byte count is
 * passed to JNIClass.setDownloadSize. An existing file of the same length is kept instead of being
 * fetched again.
 */
package fz.autrack.com.util;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.wtxplayer.JNIClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadWtx extends Thread {
	Handler handler;
	String url;
	String storeDir;
	int fileSize;
	int downLoadFileSize ;
	/**
	 * Ensures message 9 is sent at most once per instance.
	 */
	boolean notifyed = false;
	
	int offset;
	String filePath;
	int index;
	
	

	public DownloadWtx(String url, Handler handler, int index) {
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		this.url = url;
		this.storeDir = path + "/jalnorioCourses/record_file/";
		this.handler = handler;
		this.index = index;
		// The directory is created in the constructor, so it exists before run starts.
		File f = new File(storeDir);
		if (!f.exists() || !f.isDirectory()) {
			f.mkdirs();
		}
	}

	@Override
	public void run() {
		try {
			this.down_file(this.url, this.storeDir);
			// Reports the full size even when down_file returned early on an already complete
			// file.
			JNIClass.setDownloadSize(this.fileSize);
			handler.sendEmptyMessage(13);
		} catch (Exception e) {
			Message msg = new Message();
			msg.obj = e.toString();
			msg.what = 8;
			handler.sendMessage(msg);
		}
	}

	public void down_file(String url, String path) throws Exception {
		// Every download uses the same name, so a file of a different length is deleted and
		// replaced.
		String filename = "video.wtx";
		URL myURL = new URL(url);
		URLConnection conn = myURL.openConnection();
		conn.setConnectTimeout(20 * 1000);
		conn.connect();
		InputStream is = conn.getInputStream();
		this.fileSize = conn.getContentLength();
		if (this.fileSize <= 0)
			throw new RuntimeException("无法获知文件大小 ");
		if (is == null)
			throw new RuntimeException("下载通道建立失败");
		Message msg = new Message();
		msg.what = 14;
		msg.arg1 = this.fileSize;
		handler.sendMessage(msg);
		this.filePath = path + filename;
		File file = new File(this.filePath);
		if(file.exists()) {
			if(file.length() == this.fileSize) {
				JNIClass.setDownloadSize(this.fileSize);
				is.close();
				return;
			} else {
				file.delete();
			}
		}
		FileOutputStream fos = new FileOutputStream(this.filePath);
		byte[] buf = new byte[1024];
		int numread;
		downLoadFileSize = 0;
		while (true) {
			numread = is.read(buf);
			if (numread == -1){
				break;
			}
			fos.write(buf, 0, numread);
			downLoadFileSize += numread;
			// 已下载超过10KB时通知一次
			if(downLoadFileSize > 10 * 1024 && !notifyed) { 
				notifyed = true;
				handler.sendEmptyMessage(9);
			}
			JNIClass.setDownloadSize(downLoadFileSize);
			
		}
		is.close();
		fos.close();
	}

}
