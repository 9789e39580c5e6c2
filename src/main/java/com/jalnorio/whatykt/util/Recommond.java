/*
 * Fetches one page of recommended classes, adds them to the caller's list and reports the outcome
 * to the handler given to the constructor. getRecommond builds form parameters and takes the JSON
 * reply from SendData, or from a built-in string when Urls.localtest is set. It turns each entry
 * into a RecommondItem with absolute cover URLs. The caller learns the result only by message:
 * what 0 on success, or what 1 with a String in obj.
 */
package com.jalnorio.whatykt.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.whatykt.items.RecommondItem;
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

public class Recommond {
	
	private Context context;
	/**
	 * Receives every outcome message from getRecommond.
	 */
	private Handler handler;
	
	public Recommond(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * A pageID of 1 empties the list before the new items are added; any other value appends to
	 * what the list already holds. pageNum is forwarded unchanged.
	 */
	public void getRecommond(int pageID, int pageNum, List<RecommondItem> list) {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// When logged in, the site code comes from Whatyurls.info.getJGID(0); otherwise the
			// fixed Urls.siteCode is used.
			if (Urls.login) {
				params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
			} else {
				params.add(new BasicNameValuePair("siteCode", Urls.siteCode));
			}
			params.add(new BasicNameValuePair("pageID",  String.valueOf(pageID)));
			params.add(new BasicNameValuePair("pageNum",  String.valueOf(pageNum)));
			params.add(new BasicNameValuePair("projectId", Urls.projectId));
			String str = "";
			if (Urls.localtest) {
				str = "{\"success\":\"1\",\"errorInfo\":\"网络连接不上\",\"projectId\":\"ffff…ffff\",\"items\":[" +
						"{\"classId\":\"jjjjjj\",\"className\":\"ffff…ffff\",\"classSCoverUrl\":\"/incoming/…jpg\",\"classLCoverUrl\":\"/incoming/…jpg\"}," +
						"{\"classId\":\"jjjjjj\",\"className\":\"ffff…ffff\",\"classSCoverUrl\":\"/incoming/…jpg\",\"classLCoverUrl\":\"/incoming/…jpg\"}" +
						"]}";
			} else {
				str = SendData.sendData(Urls.recommond, params, context, true);
			}
			// The list is cleared after the reply arrives but before parsing, so on page 1 a reply
			// that then fails to parse leaves the list empty.
			if (pageID == 1) {
				list.clear();
			}
			JSONObject obj = new JSONObject(str);
			if (obj.getString("success").equals("1")) {
				JSONArray array = obj.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					RecommondItem item = new RecommondItem();
					JSONObject tmp = array.getJSONObject(i);
					item.id = tmp.getString("classId");
					item.name = tmp.getString("className");
					String coverUrl = tmp.getString("classSCoverUrl");
					// Empty paths stay empty. A path with a leading slash is appended directly to
					// Urls.prefix; otherwise a slash is inserted, so "img/a.jpg" becomes
					// Urls.prefix + "/img/a.jpg".
					if (coverUrl.isEmpty()) {
						item.imageS = "";
					} else if (coverUrl.startsWith("/")) {
						item.imageS = Urls.prefix + coverUrl;
					} else {
						item.imageS = Urls.prefix + "/" + coverUrl;
					}
					coverUrl = tmp.getString("classLCoverUrl");
					if (coverUrl.isEmpty()) {
						item.imageL = "";
					} else if (coverUrl.startsWith("/")) {
						item.imageL = Urls.prefix + coverUrl;
					} else {
						item.imageL = Urls.prefix + "/" + coverUrl;
					}
					list.add(item);
				}
				// Sent only after every item is added, so the handler sees the complete page.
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
