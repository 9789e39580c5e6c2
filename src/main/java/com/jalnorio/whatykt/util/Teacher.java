/*
 * Fetches the teachers of one class and appends a TeacherInfo for each JSON entry to the caller's
 * list, reporting through the Handler passed to the constructor. The site code is taken from
 * Whatyurls when Urls.login is set and from Urls.siteCode otherwise. getUrl makes avatar paths
 * absolute under Urls.prefix plus "/learning". Success sends what 2; a server message other than
 * "success", a timeout or a parse error sends what 3 with text.
 */
package com.jalnorio.whatykt.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.whatykt.items.TeacherInfo;
import com.jalnorio.whatykt.items.Urls;

import fz.autrack.com.item.Whatyurls;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Teacher {

	private Context context;
	private Handler handler;
	
	public Teacher(Context context,Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	private String getUrl(String url) {
		return url.isEmpty() ? "" : (url.startsWith("/") ? Urls.prefix + "/learning" + url
				: Urls.prefix + "/learning/" + url);
	}
	
	// 获取班级教师列表
	public void getTeacher(String classId, List<TeacherInfo> items) {

		try {
			Message msg;
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("serviceName", "wlktStudent"));
			pairs.add(new BasicNameValuePair("modle", "getTeachersByClassId"));
			if (Urls.login) {
				pairs.add(new BasicNameValuePair("siteCode",Whatyurls.info.getJGID(0)));
			} else {
				pairs.add(new BasicNameValuePair("siteCode",Urls.siteCode));
			}
			pairs.add(new BasicNameValuePair("classId", classId));

			String response = SendData.sendData(Urls.teacher, pairs, context,false);

			JSONObject object = new JSONObject(response);

			if (object.getString("message").equals("success")) {

				// There is no separate code for an empty list: zero teachers still reaches what 2,
				// with items unchanged.
				JSONArray array = object.getJSONArray("teacherList");

				for (int i = 0; i < array.length(); i++) {
					TeacherInfo item = new TeacherInfo();
					// Each entry must carry every key read below, since org.json's getString
					// throws on a missing one; that ends the loop in the generic catch with
					// earlier teachers already added.
					object = array.getJSONObject(i);
					item.sex = object.getString("sex");
					item.type = object.getString("teacherType");
					String avatar = object.getString("avatar.middle");
					item.middle = getUrl(avatar);
					avatar = object.getString("avatar.big");
					item.big = getUrl(avatar);
					item.job = object.getString("positionalTitle");
					item.name = object.getString("name");
					item.note = object.getString("note");
					item.phone = object.getString("mobilePhone");
					item.workPlace = object.getString("workPlace");
					items.add(item);
				}

				handler.sendEmptyMessage(2);

			} else {
				msg = handler.obtainMessage(3, object.getString("message"));
				handler.sendMessage(msg);
			}

		} catch (ConnectTimeoutException e) {
			Message msg1 = new Message();
			msg1.what = 3;
			msg1.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg1);
		} catch (SocketTimeoutException e) {
			Message msg1 = new Message();
			msg1.what = 3;
			msg1.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg1);
		} catch (Exception e) {
			Message msg1 = new Message();
			msg1.what = 3;
			msg1.obj = "请求错误\n" + e.getMessage();
			handler.sendMessage(msg1);
		}

	}
}
