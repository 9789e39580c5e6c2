/*
 * Fetches one page of classes in one category and adds them as Course objects to the caller's
 * list, reporting through the handler. getRecommondList sends category, site, page and project
 * parameters plus classStatus "0". It reads the JSON reply from SendData, or from a built-in
 * string under Urls.localtest, and maps each item, using getUrl to make both cover paths absolute.
 * Success is message what 3 with the item count in arg1; failure is what 2 with a String in obj.
 */
package com.jalnorio.whatykt.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.whatykt.items.Course;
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

public class RecommondList {
	private Context context;
	private Handler handler;

	public RecommondList(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Empty input returns ""; a leading slash is joined directly to Urls.prefix; otherwise a slash
	 * is inserted, so "x.jpg" becomes Urls.prefix + "/x.jpg".
	 */
	private String getUrl(String tmpUrl) {
		if (tmpUrl.isEmpty()) {
			return "";
		} else if (tmpUrl.startsWith("/")) {
			return Urls.prefix + tmpUrl;
		} else {
			return Urls.prefix + "/" + tmpUrl;
		}
	}

	/**
	 * type is sent as categoryId. currentType is copied into arg1 only when the server reports
	 * failure; timeout and exception messages leave arg1 at its default 0.
	 */
	public void getRecommondList(int pageID, int pageNum, List<Course> list, String type, int currentType) {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("categoryId", type));
			// When logged in, the site code comes from Whatyurls.info.getJGID(0); otherwise
			// Urls.siteCode is used.
			if (Urls.login) {
				params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
			} else {
				params.add(new BasicNameValuePair("siteCode", Urls.siteCode));
			}
			params.add(new BasicNameValuePair("pageID", String.valueOf(pageID)));
			params.add(new BasicNameValuePair("pageNum", String.valueOf(pageNum)));
			params.add(new BasicNameValuePair("projectId", Urls.projectId));
			params.add(new BasicNameValuePair("classStatus", "0"));
			String str = "";
			if (Urls.localtest) {
				str = "{\"success\":\"1\",\"errorInfo\":\"网络连接不上\",\"categoryId\":\"ffff…ffff\",\"projectId\":\"ffff…ffff\",\"items\":["
						+
						"{\"classId\":\"jjjjjj\",\"className\":\"家长课堂\",\"classDetail\":\"家长课堂的介绍\",\"classStuNum\":20,"
						+ "\"className\":\"家长课堂\",\"classSCoverUrl\":\"/incoming/…jpg\",\"classLCoverUrl\":\"/incoming/…jpg\",\"classComStuNum\":20,\"classComStarAvg\":10}"
						+
						"]}";
			} else {
				str = SendData.sendData(Urls.recommondList, params, context, true);
			}
			// Page 1 starts a fresh list; later pages append to it.
			if (pageID == 1) {
				list.clear();
			}
			JSONObject obj = new JSONObject(str);
			if (obj.getString("success").equals("1")) {
				JSONArray array = obj.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					Course item = new Course();
					JSONObject tmp = array.getJSONObject(i);
					// Every key is required: a missing one throws JSONException into the generic
					// catch, and items already added stay in the list. classStuNum is stored as a
					// string, while the two rating fields are read as ints.
					item.site = tmp.getString("classJGName");
					item.id = tmp.getString("classId");
					item.title = tmp.getString("className");
					item.description = tmp.getString("classDetail");
					item.num = tmp.getString("classStuNum");
					item.rating_num = tmp.getInt("classComStuNum");
					item.rating = tmp.getInt("classComStarAvg");
					String tmpUrl = tmp.getString("classSCoverUrl");
					item.imageUrlS = getUrl(tmpUrl);
					tmpUrl = tmp.getString("classLCoverUrl");
					item.imageUrlL = getUrl(tmpUrl);
					list.add(item);
				}
				// arg1 holds array.length(), which is 0 for an empty page.
				Message msg = handler.obtainMessage(3, array.length(), 0);
				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = 2;
				msg.obj = obj.getString("errorInfo");
				msg.arg1 = currentType;
				handler.sendMessage(msg);
			}
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 2;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 2;
			msg.obj = "请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 2;
			msg.obj = "请求错误\n" + e.getMessage();
			handler.sendMessage(msg);
		}
	}
}
