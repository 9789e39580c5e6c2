/*
 * Asks the server to enroll the current student in a class and reports the reply to a Handler.
 * Success sends what=0 with no payload; anything else sends what=1 with the server's errorInfo or
 * an error text.
 */
package com.jalnorio.whatykt.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.whatykt.items.Urls;

import fz.autrack.com.item.Whatyurls;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class JoinClass {
	private Context context;
	private Handler handler;

	public JoinClass(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void join(String id) {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();	
			params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
			params.add(new BasicNameValuePair("classId", id));
			params.add(new BasicNameValuePair("studentID", Whatyurls.info.studentId));
			
			
			
			// The reply must be a JSON object whose "success" value is the string "1". A missing
			// key or malformed JSON falls through to the last catch.
			String json = SendData.sendData(Urls.join, params, context, true);
			JSONObject obj = new JSONObject(json);
			if (obj.getString("success").equals("1")) {
				handler.sendEmptyMessage(0);
			} else {
				Message msg = handler.obtainMessage(1,
						obj.getString("errorInfo"));
				handler.sendMessage(msg);
			}
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = "请求错误\n" + e.getMessage();
			handler.sendMessage(msg);
		}
	}

}
