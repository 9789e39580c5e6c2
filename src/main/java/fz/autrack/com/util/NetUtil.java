/*
 * Fetches a URL's text. getHtmlCode opens one connection, reads only the first line, and picks
 * "utf-8" if it contains "utf" in any case, else "gb2312". getData then opens a second connection
 * and reads the whole body in that charset. getHtml_data returns "" on any failure,
 * getHtml_data_with_error throws, and the two-argument form skips detection.
 */
package fz.autrack.com.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class NetUtil {
	public static String getHtmlCode(String Url) throws Exception {
		URL url = new URL(Url);
		 
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(1000 * 5);
		conn.setReadTimeout(1000 * 5);
		String line;
		BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		line = rd.readLine();
		rd.close();
		String charset = "gb2312";
		if(line.toLowerCase(Locale.US).contains("utf")) {
			charset = "utf-8";
		}
		return charset;
	}
	
	public static String getHtml_data(String Url) {
		String html = "";
		try {
			String code = getHtmlCode(Url);
			html = getData(Url, code);
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
		return html;
	}
	
	public static String getHtml_data_with_error(String Url) throws Exception {
		String code = getHtmlCode(Url);
		return getData(Url, code);
	}
	
	private static String getData(String Url, String code) throws Exception {
		URL url = new URL(Url);
		 
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(1000 * 5);
		conn.setReadTimeout(1000 * 10);
		BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), code));
		String line;
		StringBuffer data = new StringBuffer();
		// readLine drops line breaks, so the lines are joined with nothing between them.
		while ((line = rd.readLine()) != null) {
			data.append(line);
		}
		rd.close();
		return data.toString();
	}

	public static String getHtml_data_with_error(String Url, String encode)
			throws Exception {
		return  getData(Url, encode);
	}
}
