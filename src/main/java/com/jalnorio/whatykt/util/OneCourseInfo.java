/*
 * Loads one class's details, fills the given Course in place and reports to a Handler. Success
 * sends what=0 with a Boolean isInClass; otherwise it sends what=1 with the server's errorInfo or
 * an error text. The request carries siteCode, studentID and classId. The first two come from
 * Whatyurls.info when Urls.login is set and from Urls otherwise. With Urls.localtest, a built-in
 * JSON reply is parsed instead of calling the server, so the same parsing path runs either way.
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
import org.json.JSONObject;

public class OneCourseInfo {
	private Context context;
	private Handler handler;

	public OneCourseInfo(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Turns a server-relative path into a full URL on Urls.prefix. "" stays "", and both "/a.jpg"
	 * and "a.jpg" give prefix + "/a.jpg".
	 */
	private String getUrl(String url) {
		if (url.isEmpty()) {
			return "";
		} else {
			if (url.startsWith("/")) {
				return Urls.prefix + url;
			} else {
				return Urls.prefix + "/" + url;
			}
		}
	}

	public void getCourseInfo(String id, Course item) {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if(Urls.login)
			{
				params.add(new BasicNameValuePair("siteCode",Whatyurls.info.getJGID(0)));
				params.add(new BasicNameValuePair("studentID",Whatyurls.info.studentId));
			}
			else
			{
				params.add(new BasicNameValuePair("siteCode", Urls.siteCode));
				params.add(new BasicNameValuePair("studentID", Urls.studentId));
			}
			params.add(new BasicNameValuePair("classId", id));
			String json = null;
			if (Urls.localtest)
			{
				
				
				json="{\"success\":\"1\",\"errorInfo\":\"网络连接不上\",\"classId\":\"ffff…ffff\","+
						"\"isInclass\":true,\"className\":\"家长课堂\","+
						"\"classDetail\":\"家长课堂的介绍\",\"classTestCode\":\"test_wtkt\",\"classStuNum\":20,\"classSCoverUrl\":\"/incoming/…jpg\","+
						"\"classLCoverUrl\":\"/incoming/…jpg\",\"classComStuNum\":20,\"classComStarAvg\":10,\"classCrsNum\":\"10\","+
						"\"classCrsTestNum\":\"20\",\"classAssessId\":\"fff….ffff\",\"classAssessName\":\"基础考核\","+
						"\"classJGName\":\"样板学堂\",\"classJGLogo\":\"/incoming/…jpg\","+
						"\"classJGNote\":\"专业培训机构\",\"classJGDetail\":\"样板学堂是。。。。\"}";
				
			} 
			else
			{
				json = SendData.sendData(Urls.oneCourseInfo, params, context,true);
			}
			JSONObject obj=new JSONObject(json);
			if(obj.getString("success").equals("1"))
			{
				// Stays false unless the user is logged in with a non-empty studentId; only then
				// is "isInclass" read.
				boolean isInClass=false;
					if(Urls.login)
					{
						if (!Whatyurls.info.studentId.isEmpty())
						{
							isInClass=obj.getBoolean("isInclass");
						}
					}

				// Every key below is required. A missing one throws into the last catch, and the
				// fields already set in item stay changed.
				item.title=obj.getString("className");
				item.num=obj.getString("classStuNum");
				item.description=obj.getString("classDetail");
				item.testCode=obj.getString("classTestCode");
				// getInt also accepts numeric strings, such as the "10" in the built-in reply.
				item.study_num=obj.getInt("classCrsNum");
				String imageUrl=obj.getString("classSCoverUrl");
				item.imageUrlS=getUrl(imageUrl);
				imageUrl=obj.getString("classLCoverUrl");
				item.imageUrlL=getUrl(imageUrl);
				item.rating_num=obj.getInt("classComStuNum");
				item.rating=obj.getInt("classComStarAvg");
				item.course_num=obj.getInt("classCrsNum");
				item.test_num=obj.getInt("classCrsTestNum");
				
				item.assessId=obj.getString("classAssessId");
				item.assessName=obj.getString("classAssessName");
				item.site=obj.getString("classJGName");
				imageUrl=obj.getString("classJGLogo");
				item.siteImageUrl=getUrl(imageUrl);
				item.siteDes=obj.getString("classJGDetail");
				item.siteNote=obj.getString("classJGNote");
				Message msg=handler.obtainMessage(0, isInClass);
				handler.sendMessage(msg);
			}
			else
			{
				// A server-side failure also sends what=1, matching the timeout and exception
				// paths below, so the receiver handles one error code.
				Message msg=handler.obtainMessage(1, obj.getString("errorInfo"));
				handler.sendMessage(msg);
			}
		} catch (ConnectTimeoutException e) {
			Message msg=new Message();
			msg.what=1;
			msg.obj="请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg=new Message();
			msg.what=1;
			msg.obj="请求超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg=new Message();
			msg.what=1;
			msg.obj="请求错误\n"+e.getMessage();
			handler.sendMessage(msg);
		}
	}
}
