/*
 * Calls the site's device and message endpoints through SendData.sendData. It identifies the user
 * with studentId, loginToken and organization 0's ID from Whatyurls.info. regist reports this
 * device's push alias, and getMessage fetches one message. getMsgList fetches all messages and
 * reconciles them with the local PushDB, so read flags survive refreshes. Only getMsgList uses the
 * database, so it does nothing unless the two-argument constructor supplied one. regist, unregist
 * and update only log errors, while getMsgList and getMessage throw them.
 */
package fz.autrack.com.util;

import android.content.Context;
import android.util.Log;

import com.jalnorio.whatykt.util.SendData;

import fz.autrack.com.db.PushDB;
import fz.autrack.com.item.JPushItem;
import fz.autrack.com.item.Whatyurls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class JPush {
	// 如果db为空，说明不从DB中读取。
	private PushDB db;
	private Context context;

	public JPush(Context context) {
		this.context = context;
		this.db = null;
	}

	/**
	 * Use this constructor when getMsgList should read and update local storage.
	 */
	public JPush(Context context, PushDB db) {
		this.context = context;
		this.db = db;
	}

	/*
	 * 注册消息推送服务
	 */
	public void regist() {
		String url = "http://inside.lms.example/site/updateDeviceInfo.action";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userID", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
		// This is built exactly like the alias InitMain.initPush passes to
		// JPushInterface.setAliasAndTags, so change both rules together.
		String alias = (Whatyurls.info.getJGID(0) + Whatyurls.info.username)
				.replace("@", "_").replace(".", "_").replace("-", "_");
		params.add(new BasicNameValuePair("alias", alias));
		params.add(new BasicNameValuePair("appType", "1"));
		try {
			// Errors are only logged and never reach the caller.
			SendData.sendData(url, params, context, true);
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}

	/*
	 * 注销消息推送服务
	 */
	public void unregist() {
		String url = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userID", Whatyurls.info.studentId));
		try {
			SendData.sendData(url, params, context, true);
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}

	/*
	 * 获取公告列表
	 */
	public void getMsgList(List<JPushItem> list) throws Exception {
		// Without a database, the list is left untouched.
		if (db == null)
			return;
		String url = "http://inside.lms.example/site/getMessageList.action";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userID", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("loginToken",
				Whatyurls.info.loginToken));
		params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
		// Network or JSON errors here propagate before the list is cleared, so the caller's list
		// stays unchanged.
		String str = SendData.sendData(url, params, context, true);
		JSONArray array = new JSONObject(str).getJSONArray("messages");
		list.clear();
		List<JPushItem> stored = new ArrayList<JPushItem>();
		List<JPushItem> newItems = new ArrayList<JPushItem>();
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		// map is then used as message ID to position in stored.
		db.getData(stored, map);
		for (int i = 0; i < array.length(); i++) {
			JPushItem item = new JPushItem();
			JSONObject obj = array.getJSONObject(i);
			// msgId, msgTitle and msgContent are required, and msgRead is required only for
			// messages not yet stored; a missing one throws. msgDate and msgAuthor fall back to
			// empty strings. A failure mid-loop leaves the list partly filled but the database
			// unchanged, since all writes happen after the loop.
			item.id = obj.getString("msgId");
			item.title = obj.getString("msgTitle");
			if (obj.has("msgDate")) {
				item.date = obj.getString("msgDate");
			} else {
				item.date = "";
			}
			if (obj.has("msgAuthor")) {
				item.author = obj.getString("msgAuthor");
			} else {
				item.author = "";
			}
			item.content = obj.getString("msgContent");
			// A known message keeps its local read flag and is removed from map, so after the loop
			// map holds only local IDs the server no longer returned. For local A,B and server
			// B,C: B keeps its flag, C is inserted and A is deleted.
			if (map.containsKey(item.id)) {
				item.isRead = stored.get(map.get(item.id)).isRead;
				map.remove(item.id);
			} else {
				item.isRead = obj.getBoolean("msgRead");
				newItems.add(item);
			}
			list.add(item);
		}
		for (int i = 0; i < newItems.size(); i++) {
			JPushItem item = newItems.get(i);
			// The read flag is stored as 1 or 0.
			db.insert(item.id, item.title, item.author, item.date,
					item.content, item.isRead ? 1 : 0);
		}
		// 删除服务器上已不存在的本地消息
		Iterator<Map.Entry<String, Integer>> itr = map.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, Integer> entry = itr.next();
			String id = entry.getKey();
			db.delete(id);
		}
		// Clears only the local working collections, and the list keeps the merged result.
		map.clear();
		stored.clear();
		newItems.clear();
	}

	/*
	 * 获取公告信息
	 */
	public JPushItem getMessage(String id) throws Exception {
		// Does not touch the database, so it works with either constructor. Errors propagate to
		// the caller.
		String url = "http://inside.lms.example/site/getMessageInfo.action";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userID", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("loginToken",
				Whatyurls.info.loginToken));
		params.add(new BasicNameValuePair("msgId", id));
		String str = SendData.sendData(url, params, context, true);
		JSONObject obj = new JSONObject(str);
		JPushItem item = new JPushItem();
		item.id = obj.getString("msgId");
		item.title = obj.getString("msgTitle");
		if (obj.has("msgDate")) {
			item.date = obj.getString("msgDate");
		} else {
			item.date = "";
		}
		if (obj.has("msgAuthor")) {
			item.author = obj.getString("msgAuthor");
		} else {
			item.author = "";
		}
		item.content = obj.getString("msgContent");
		// The read flag comes from the server, not from any local record.
		item.isRead = obj.getBoolean("msgRead");
		return item;
	}

	/*
	 * 标记已读
	 */
	public void update(String id) {
		// Sends the message ID with the user's ID and token, and errors are only logged.
		String url = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userID", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("loginToken",
				Whatyurls.info.loginToken));
		params.add(new BasicNameValuePair("msgId", id));
		try {
			SendData.sendData(url, params, context, true);
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}
}
