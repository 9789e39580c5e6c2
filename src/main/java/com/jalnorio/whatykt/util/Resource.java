/*
 * Fetches the stage and task structure of one class and fills two parallel lists. getResource
 * requests the class by classId. For each stage item it adds a ResourceGroup to group_list and, at
 * the same index, a LinkedList of that stage's ResourceChild tasks to child_list. The handler gets
 * what 0 after all stages are added, or what 1 with a String on failure.
 */
package com.jalnorio.whatykt.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.whatykt.items.ResourceChild;
import com.jalnorio.whatykt.items.ResourceGroup;
import com.jalnorio.whatykt.items.Urls;

import fz.autrack.com.item.Whatyurls;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Resource {
	
	private Context context;
	private Handler handler;

	public Resource(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * Both lists are appended to without clearing first, so data left from an earlier call remains
	 * unless the caller empties them.
	 */
	public void getResource(String id, ArrayList<ResourceGroup> group_list, ArrayList<LinkedList<ResourceChild>> child_list) {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if (Urls.login) {
				params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
			} else {
				params.add(new BasicNameValuePair("siteCode", Urls.siteCode));
			}
			params.add(new BasicNameValuePair("classId", id));
			String str = SendData.sendData(Urls.resource, params, context, true);
			JSONObject obj = new JSONObject(str);
			if (obj.getString("success").equals("1")) {
				JSONArray items = obj.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					// obj is reused for each stage; after the loop it no longer refers to the
					// reply root.
					obj = items.getJSONObject(i);
					ResourceGroup item = new ResourceGroup();
					item.id = obj.getString("openCourseId");
					item.code = obj.getString("stage_examcode");
					item.name = obj.getString("stage_name");
					item.num = obj.getString("stage_taskNum");
					group_list.add(item);
					LinkedList<ResourceChild> list = new LinkedList<ResourceChild>();
					// A stage without stage_taskInfos still gets an empty child list, which keeps
					// index i of both lists referring to the same stage.
					if (obj.has("stage_taskInfos")) {
						JSONArray taskInfos = obj.getJSONArray("stage_taskInfos");
						for (int j = 0; j < taskInfos.length(); j++) {
							JSONObject tmp = taskInfos.getJSONObject(j);
							ResourceChild c = new ResourceChild();
							c.id = tmp.getString("taskId");
							c.title = tmp.getString("taskTitle");
							c.type = tmp.getString("taskType");
							c.index = tmp.getString("taskSequence");
							list.add(c);
						}
					}
					child_list.add(list);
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
			// Only this catch empties both lists, so a parse error partway through leaves no
			// half-built data. After a timeout the lists keep whatever they already held.
			group_list.clear();
			child_list.clear();
			Message msg = new Message();
			msg.what = 1;
			msg.obj = "请求错误\n" + e.getMessage();
			handler.sendMessage(msg);
		}
	}
}
