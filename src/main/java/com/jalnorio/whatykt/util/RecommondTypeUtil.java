/*
 * Loads the recommendation categories and adds them to the caller's list, reporting what 0, or
 * what 1 with a message string, to the handler. getRecommondType sends the site and project codes
 * and parses the JSON reply from SendData, or from a built-in string under Urls.localtest. Before
 * the real categories it adds one synthetic entry with an empty id, whose count comes from the
 * reply's totalClassNum.
 */
package com.jalnorio.whatykt.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.whatykt.items.RecommondType;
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

public class RecommondTypeUtil {
	private Context context;
	private Handler handler;

	public RecommondTypeUtil(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * The list is never cleared here, so calling this twice with the same list repeats every
	 * entry.
	 */
	public void getRecommondType(List<RecommondType> list) {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// When logged in, the site code comes from Whatyurls.info.getJGID(0); otherwise
			// Urls.siteCode is used.
			if (Urls.login) {
				params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
			} else {
				params.add(new BasicNameValuePair("siteCode", Urls.siteCode));
			}
			params.add(new BasicNameValuePair("projectId", Urls.projectId));
			String str = "";
			if (Urls.localtest) {
				str = "{\"success\":\"1\",\"errorInfo\":\"网络连接不上\",\"projectId\":\"ffff…ffff\",\"categoryInfos\":["
						+ "{\"categoryId\":\"jjjjjj\",\"categoryName\":\"名人\",\"categoryNum\":40},"
						+ "{\"categoryId\":\"jjjjjj\",\"categoryName\":\"名人\",\"categoryNum\":20}"
						+ "]}";
			} else {
				str = SendData.sendData(Urls.recommondType, params, context, true);
			}
			JSONObject obj = new JSONObject(str);
			if (obj.getString("success").equals("1")) {
				// Added first, so on success the catch-all entry is at index 0 and the real
				// categories follow from index 1.
				RecommondType item = new RecommondType();
				item.id = "";
				item.name = "全部";
				// This key is read before categoryInfos; if it is missing, the exception fires
				// before any category is added.
				item.num = obj.getString("totalClassNum");
				list.add(item);
				JSONArray array = obj.getJSONArray("categoryInfos");
				for (int i = 0; i < array.length(); i++) {
					RecommondType categoryItem = new RecommondType();
					JSONObject tmp = array.getJSONObject(i);
					categoryItem.id = tmp.getString("categoryId");
					categoryItem.name = tmp.getString("categoryName");
					categoryItem.num = tmp.getString("categoryNum");
					list.add(categoryItem);
				}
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
