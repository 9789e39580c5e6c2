/*
 * Sends a new account's email and password to the registration endpoint. It reports to the handler
 * what 0 when the reply's success flag is "1", otherwise what 1 with a message string in obj.
 */
package com.jalnorio.whatykt.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.whatykt.items.Urls;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Regist {
	private Context context;
	private Handler handler;

	public Regist(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * name is sent as the email field. The project id is Urls.registId rather than Urls.projectId,
	 * and the site code is always Urls.siteCode, whatever the login state.
	 */
	public void regist(String name, String pass) {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email", name));
			params.add(new BasicNameValuePair("passwd", pass));
			params.add(new BasicNameValuePair("projectId", Urls.registId));
			params.add(new BasicNameValuePair("siteCode", Urls.siteCode));
			String str = SendData.sendData(Urls.regist, params, context, true);
			JSONObject obj = new JSONObject(str);
			// Only the success flag is checked; any other fields in the reply are ignored.
			if (obj.getString("success").equals("1")) {
				handler.sendEmptyMessage(0);
			} else {
				Message msg = handler.obtainMessage(1, obj.getString("errorInfo"));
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
