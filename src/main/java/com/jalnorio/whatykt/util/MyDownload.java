/*
 * Blocking file download with a progress dialog. Exceptions reach the caller only after the dialog
 * is dismissed and both streams are closed.
 */
package com.jalnorio.whatykt.util;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Saves url to external storage under fileName while driving pd as a byte counter, and dismisses
 * pd when done.
 */
public class MyDownload {
	public static File myDown(String url,ProgressDialog pd,String fileName) throws Exception{
		URL target = new URL(url);

		URLConnection con = target.openConnection();
		con.setConnectTimeout(30000);
		// Asks for an uncompressed body, so the content length matches the bytes counted into the
		// progress bar.
		con.setRequestProperty("Accept-Encoding", "identity");// 请求响应头
		con.connect();
		int loadLenth = 0;
		// This is -1 when the server gives no length, and that value goes to setMax unchanged.
		int contentLength = con.getContentLength();
		pd.setMax(contentLength);
		pd.setCancelable(false);
		System.out.println("长度 :" + contentLength);
		InputStream in = con.getInputStream();
		int available = in.available();
		System.out.println("大小 :" + available);
		File file = new File(Environment.getExternalStorageDirectory(),
				fileName);
		byte[] bs = new byte[1024];
		int len;
		OutputStream os = new FileOutputStream(file.getAbsolutePath());
		try {
			while ((len = in.read(bs)) != -1) {
				os.write(bs, 0, len);
				// loadLenth counts bytes written, so progress ends at contentLength when the
				// length was known.
				loadLenth += len;
				pd.setProgress(loadLenth);
			}
		} finally {
			pd.dismiss();
			os.close();
			in.close();
		}
		
		return file;
	}
}
