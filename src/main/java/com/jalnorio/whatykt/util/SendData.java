package com.jalnorio.whatykt.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * HTTP requests of the app. Goes through HttpURLConnection, so Java's proxy settings apply.
 * Returns the trimmed body of a 200 reply, or null for any other status; connection errors and
 * timeouts (SocketTimeoutException) are thrown to the caller.
 */
public class SendData {
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	/**
	 * Sends the params as a form POST when isPost is true, otherwise as the query string of a GET.
	 * params may be null.
	 */
	public static String sendData(String url, List<NameValuePair> params, Context context,
			boolean isPost) throws Exception {
		String query = encode(params);
		// An existing query is extended: "a.jsp?x=1" with "y=2" becomes "a.jsp?x=1&y=2". Empty
		// params leave the url unchanged.
		if (!isPost && query.length() > 0)
			url = url + (url.contains("?") ? "&" : "?") + query;
		HttpURLConnection conn = open(url);
		if (isPost) {
			// With no params this posts an empty body.
			write(conn, "application/x-www-form-urlencoded; charset=UTF-8", query);
		} else {
			conn.setRequestMethod("GET");
		}
		return read(conn);
	}

	/**
	 * Posts body (a JSON text) as the request entity.
	 */
	public static String postData(String url, String body, Context context) throws Exception {
		HttpURLConnection conn = open(url);
		write(conn, "application/json; charset=UTF-8", body);
		return read(conn);
	}

	private static String encode(List<NameValuePair> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (NameValuePair pair : params) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				// A null value sends the bare name, e.g. "flag" rather than "flag=".
				if (pair.getValue() != null)
					sb.append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	private static void write(HttpURLConnection conn, String type, String body) throws Exception {
		byte[] data = body.getBytes("UTF-8");
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", type);
		// The length counts UTF-8 bytes, not chars: "课" counts 3. A wrong count makes the request
		// fail.
		conn.setFixedLengthStreamingMode(data.length);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private static String read(HttpURLConnection conn) throws Exception {
		try {
			// Any status but 200 yields null without reading the body, so callers must check for
			// it.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try {
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) != -1)
					buf.write(b, 0, n);
			} finally {
				in.close();
			}
			return new String(buf.toByteArray(), "UTF-8").trim();
		} finally {
			// Runs on every path, including the null return and thrown errors.
			conn.disconnect();
		}
	}
}
