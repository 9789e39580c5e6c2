/*
 * Fetches one page of a class's students from the server and turns each JSON record into a
 * StudentItem appended to the caller's list. getStudent builds form pairs and posts them through
 * SendData, then parses the reply. The site code comes from Whatyurls when Urls.login is set and
 * from Urls.siteCode otherwise. getUrl makes avatar paths absolute. Results reach the caller only
 * through the constructor's Handler: what 0 after a non-empty page, 11 for an empty page, and 1
 * with a text message on any failure.
 */
package com.jalnorio.whatykt.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.whatykt.items.StudentItem;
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

public class Student {
	private Context context;
	private Handler handler;
	
	public Student(Context context,Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * Empty paths stay empty; otherwise the path is joined under Urls.prefix plus "/learning",
	 * adding a slash only when one is missing, so "/a.jpg" and "a.jpg" both become prefix +
	 * "/learning/a.jpg".
	 */
	private String getUrl(String url) {
		return url.isEmpty() ? "" : (url.startsWith("/") ? Urls.prefix + "/learning" + url
				: Urls.prefix + "/learning/" + url);
	}
	
	// 获取班级学员列表
	public void getStudent(String classId, List<StudentItem> items, int curPage, int curSize) {

		try {
			Message msg;
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("serviceName", "wlktStudent"));
			pairs.add(new BasicNameValuePair("modle", "getStudentMapsByClassId"));
			pairs.add(new BasicNameValuePair("classId", classId));
			pairs.add(new BasicNameValuePair("page.curPage", curPage + ""));
			pairs.add(new BasicNameValuePair("page.pageSize", curSize + ""));
			pairs.add(new BasicNameValuePair("orderType", "asc"));
			if (Urls.login) {
				pairs.add(new BasicNameValuePair("siteCode",Whatyurls.info.getJGID(0)));
			} else {
				pairs.add(new BasicNameValuePair("siteCode",Urls.siteCode));
			}

			String response = SendData.sendData(Urls.student, pairs, context,false);

			JSONObject object = new JSONObject(response);

			if (object.getString("message").equals("success")) {

				JSONArray array = object.getJSONObject("page").getJSONArray("items");
				
				// Items are appended and the list is never cleared here, so the caller decides
				// whether successive pages accumulate; an empty page sends 11 instead of 0, which
				// lets the caller tell the end of the list apart.
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						StudentItem item = new StudentItem();
						// object is reused for the current record, because the outer reply is no
						// longer needed once the items array has been read.
						object = array.getJSONObject(i);
						item.id = object.getString("loginId");
						item.name = object.getString("trueName");
						item.nick = object.getString("nickName");
						item.logNum = object.getString("loginNum");
						item.lastLog = object.getString("lastLoginDate");
						item.ssoid = object.getString("ssoid");
						item.male = object.getString("male");
						String count = object.getString("followers");
						// A blank count leaves the field at its default; a non-numeric count
						// throws and lands in the generic catch, with earlier records already
						// added to items.
						if (count != null && !"".equals(count)) {
							item.followers = (Integer.parseInt(count));
						}
						count = object.getString("follow");
						if (count != null && !"".equals(count))
							item.follow = (Integer.parseInt(count));
						item.email = object.getString("email");
						// The avatar type is read from either key, the second with a trailing
						// space; if both are null or absent, item.type stays unset.
						if (!object.isNull("avatar.type")) {
							item.type = (object.getString("avatar.type"));
						} else if (!object.isNull("avatar.type ")) {
							item.type = (object.getString("avatar.type "));
						}
						String avatar = object.getString("avatar.original");
						item.ori = getUrl(avatar);

						avatar = object.getString("avatar.middle");
						item.mid = getUrl(avatar);

						avatar = object.getString("avatar.small");
						item.small = getUrl(avatar);

						avatar = object.getString("avatar.big");
						item.big = getUrl(avatar);
						item.create = object.getString("createDate");
						item.update = object.getString(("updateDate"));
						items.add(item);

					}

					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(11);
				}

			} else {
				msg = handler.obtainMessage(1, object.getString("message"));
				handler.sendMessage(msg);
			}

		} catch (ConnectTimeoutException e) {
			Message msg1 = new Message();
			msg1.what = 1;
			msg1.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg1);
		} catch (SocketTimeoutException e) {
			Message msg1 = new Message();
			msg1.what = 1;
			msg1.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg1);
		} catch (Exception e) {
			Message msg1 = new Message();
			msg1.what = 1;
			msg1.obj = "请求错误\n" + e.getMessage();
			handler.sendMessage(msg1);
		}

	}
}
