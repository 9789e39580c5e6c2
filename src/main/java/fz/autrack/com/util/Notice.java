/*
 * Loads one page of course notices through SendData and reports by Handler message. Success sends
 * what 9 with arg1 set to the number of entries in the page; failure sends what 8 with a message
 * text in obj. Page 1 clears the list first and later pages append, so callers page upward from 1.
 * The student and site values come from Whatyurls.info.
 */
package fz.autrack.com.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.whatykt.util.SendData;

import fz.autrack.com.item.NoticeItem;
import fz.autrack.com.item.Whatyurls;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notice {
	private Handler handler;
	private Context context;
	
	public Notice(Handler handler, Context context) {
		this.handler = handler;
		this.context = context;
	}
	
	private String getData(String url,List<NameValuePair> params) throws Exception {
		return SendData.sendData(url, params, context, true);
	}
	
	//获取课程通知，pageID 获取第几页 eachPage 每页大小
	public void getNotice(List<NoticeItem> list, int pageID, int eachPage, String courseId) {
		try
		{
			String uri = "http://notice.example/snscomponent/announcement/entity/noticelist.jsp";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username",Whatyurls.info.studentId));
			params.add(new BasicNameValuePair("JGID",Whatyurls.info.getJGID(0)));
			params.add(new BasicNameValuePair("courseID",courseId));
			params.add(new BasicNameValuePair("pageID",pageID+""));
			params.add(new BasicNameValuePair("pageNum",eachPage+""));
			
			String content = getData(uri, params);
			JSONObject jsonObjLevel1 = new JSONObject(content);
			JSONArray jsonObjs = jsonObjLevel1.getJSONArray("courseMsgInfos");
			int len = jsonObjs.length();
			// The list is cleared only after the response parses, so a failed refresh of page 1
			// leaves the old entries.
			if(pageID == 1)
			{
				list.clear();
			}
			for(int i = 0;i < len; i++)
			{
				JSONObject jsonObj = jsonObjs.getJSONObject(i);
				NoticeItem info = new NoticeItem();
				info.setTitle(jsonObj.getString("courseMsgTitle"));
				info.setAuthor(jsonObj.getString("courseMsgPubAuthor"));
				info.setTime(jsonObj.getString("courseMsgPubTime"));
				info.setID(jsonObj.getString("courseMsgID"));
				list.add(info);
			}
			Message msg = new Message();
			msg.what = 9;
			// A count below eachPage means the server returned fewer entries than asked for.
			msg.arg1 = len;
			handler.sendMessage(msg);
		}catch(ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 8;
			msg.obj = "获取课程通知超时，请稍后再试";
			handler.sendMessage(msg);
		}catch(SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 8;
			msg.obj = "获取课程通知超时，请稍后再试";
			handler.sendMessage(msg);
		}catch(JSONException e) {
			Message msg = new Message();
			msg.what = 8;
			msg.obj = "该课程没有通知";
			handler.sendMessage(msg);
		}catch(Exception e) {
			Message msg = new Message();
			msg.what = 8;
			msg.obj = "获取课程通知错误，请稍后重试";
			handler.sendMessage(msg);
		}
	}
}
