/*
 * Fetches one page of rating entries for a project and adds them as ScoreItem objects to the
 * caller's list. The reply is a bare JSON array with no success flag, so an empty array is the
 * only no-data signal. Messages to the handler are: what 0 with the count in arg1, what 11 for an
 * empty page, or what 1 with a String on failure.
 */
package com.jalnorio.whatykt.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.whatykt.items.ScoreItem;
import com.jalnorio.whatykt.items.Urls;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Score {
	
	private Context context;
	private Handler handler;

	public Score(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * pageID is sent as pageNow and pageNum as pageSize. A pageID of 1 clears the list once the
	 * reply has arrived.
	 */
	public void getScore(String projectCode, int pageID, int pageNum, List<ScoreItem> list) {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The site code is always the fixed "jalnorio01" here, whatever the login state.
			params.add(new BasicNameValuePair("siteCode", "jalnorio01"));
			params.add(new BasicNameValuePair("pageNow", String.valueOf(pageID)));
			params.add(new BasicNameValuePair("pageSize", String.valueOf(pageNum)));
			params.add(new BasicNameValuePair("projectCode", projectCode));
			String str = SendData.sendData(Urls.score, params, context, true);
			if (pageID == 1) {
				list.clear();
			}
			// Because the reply is parsed as an array, an object-shaped reply throws here and is
			// reported through the generic catch.
			JSONArray array = new JSONArray(str);
			// For example, if page 3 returns [] the handler gets what 11 and the list is
			// unchanged. If page 1 returns [], the list has already been cleared.
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					ScoreItem item = new ScoreItem();
					JSONObject obj = array.getJSONObject(i);
					item.author = obj.getString("author");
					item.content = obj.getString("content");
					item.id = obj.getString("id");
					item.key = obj.getString("userKey");
					// rating must be an int, and every key read here is required; a missing one
					// aborts the loop, leaving the items added so far in the list.
					item.rating = obj.getInt("rating");
					item.replyTo = obj.getString("replyTo");
					list.add(item);
				}
				Message msg = handler.obtainMessage(0, array.length(), 0);
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(11);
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
