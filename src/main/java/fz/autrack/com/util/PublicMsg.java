/*
 * Loads one page of platform announcements and reports through the Handler with the same codes as
 * the course notices: what 9 with a count, or what 8 with a message. The request carries the
 * student id, stored password field, login token and site code from Whatyurls.info. Page 1
 * replaces the list and later pages append. Entries whose publicMsgURL is empty are skipped.
 */
package fz.autrack.com.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.whatykt.items.Urls;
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

public class PublicMsg {
	private Handler handler;
	private Context context;
	
	public PublicMsg(Handler handler,Context context) {
		this.handler = handler;
		this.context = context;
	}
	
	private String getData(String url,List<NameValuePair> params) throws Exception {
		return SendData.sendData(url,params,context,true);
	}
	
	//获取平台公告，pageID 获取第几页 eachPage 每页大小
	public void getMsg(List<NoticeItem> list, int pageID, int eachPage) {
		try
		{
			String uri = Urls.yu+"/fzxxzx/announcement/getWebSitePublicMsg.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("studentID",Whatyurls.info.studentId));
			params.add(new BasicNameValuePair("passwdMD5",Whatyurls.info.password));
			params.add(new BasicNameValuePair("loginToken",Whatyurls.info.loginToken));
			params.add(new BasicNameValuePair("siteCode",Whatyurls.info.getJGID(0)));
			params.add(new BasicNameValuePair("pageID",pageID+""));
			params.add(new BasicNameValuePair("pageNum",eachPage+""));
			
			String content = getData(uri, params);
			JSONObject jsonObjLevel1 = new JSONObject(content);
			JSONArray jsonObjs = jsonObjLevel1.getJSONArray("publicMsgInfos");
			int len = jsonObjs.length();
			if(pageID == 1)
			{
				list.clear();
			}
			for(int i = 0;i < len; i++)
			{
				JSONObject jsonObj = jsonObjs.getJSONObject(i);
				String url = jsonObj.getString("publicMsgURL");
				// Skipped entries still count toward len.
				if(url.length() == 0) {
					continue;
				}
				NoticeItem info = new NoticeItem();
				info.setTitle(jsonObj.getString("publicMsgTitle"));
				info.setAuthor(jsonObj.getString("publicMsgPubAuthor"));
				info.setTime(jsonObj.getString("publicMsgPubTime"));
				info.setUrl(url);
				list.add(info);
			}
			Message msg = new Message();
			msg.what = 9;
			// With 10 entries of which 2 have an empty URL, 8 are added but arg1 is 10.
			msg.arg1 = len;
			handler.sendMessage(msg);
		}catch(ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 8;
			msg.obj = "获取平台公告超时，请稍后再试";
			handler.sendMessage(msg);
		}catch(SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 8;
			msg.obj = "获取平台公告超时，请稍后再试";
			handler.sendMessage(msg);
		}catch(JSONException e) {
			Message msg = new Message();
			msg.what = 8;
			msg.obj = "暂无公告";
			handler.sendMessage(msg);
		}catch(Exception e) {
			Message msg = new Message();
			msg.what = 8;
			msg.obj = "获取平台公告错误，请稍后再试";
			handler.sendMessage(msg);
		}
	}
}
