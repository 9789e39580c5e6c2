/*
 * Sends a course's comment-service requests (registering the course, posting a rated comment or a
 * reply, and loading all comments) on a worker thread. Each outcome reaches the given Handler as a
 * message code: 0/1 for registering, 2/3 for a comment, 4/5 for the query and 6/7 for a reply. The
 * four public methods share one thread field, so only one request runs at a time, and a call made
 * while another is running does nothing. Identity values come from Whatyurls.info, and network
 * calls go through SendData with the stored Context.
 */
package fz.autrack.com.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnorio.whatykt.util.SendData;

import fz.autrack.com.item.ScoreItem;
import fz.autrack.com.item.Whatyurls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Score {
	/**
	 * Non-null while a request runs; each worker sets it back to null when its private method
	 * returns, which lets the public methods start a new request.
	 */
	private Thread thread = null;
	private String onlineid,coursename;
	private Handler handler;
	private Context context;
	public Score(String onlineid,String coursename,Handler handler,Context context){
		this.onlineid = onlineid;
		this.coursename = coursename;
		this.handler = handler;
		this.context = context;
	}
	public void addProject(){
		if(thread==null){
			thread = new Thread(){
				@Override
				public void run() {
					AddProject();
					thread = null;
				}	
			};
			thread.start();
		}
	}
	private void AddProject(){
		String url = "http://lms.example/comment/addProject";
		try {
			JSONObject info = new JSONObject(); 
			info.put("code",onlineid);
			info.put("name",coursename);
			info.put("type",0);
			info.put("siteCode",Whatyurls.info.getJGID(0));
			HttpPostData(url, info.toString());
			// The response body is not examined. Success (what 0) is posted 500 ms after the post
			// returns without an exception, and any exception while building or sending the
			// request yields what 1 instead.
			handler.sendEmptyMessageDelayed(0, 500);
		} catch (Exception e) {
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(1);
		}
	}
	public void addComment(final int rate,final String content){
		if(thread==null){
			thread = new Thread(){
				@Override
				public void run() {
					AddComment(rate, content);
					thread = null;
				}	
			};
			thread.start();
		}
	}
	private void AddComment(int rate,String content){
		try{
			String url = "http://lms.example/comment/addComment";
			JSONObject info = new JSONObject();
			info.put("rating", rate);
			info.put("author", Whatyurls.info.studentId);
			info.put("userKey", Whatyurls.info.studentId);
			info.put("content", content);
			info.put("siteCode", Whatyurls.info.getJGID(0));
			JSONObject project = new JSONObject();
			project.put("code", onlineid);
			info.put("project", project);
			String res = HttpPostData(url, info.toString());
			Message msg = new Message();
			msg.what = 2;
			// A null or empty response (no stored comment) is a failure, what 3; arg1 1 carries the
			// new ScoreItem in obj.
			if(res!=null&&!res.isEmpty()){
				// A malformed response or a missing sendDate, id, rating or replyTo key throws
				// into the catch below, which also reports what 3.
				JSONObject result = new JSONObject(res);
				msg.arg1 = 1;
				ScoreItem item = new ScoreItem();
				item.author = Whatyurls.info.studentId;
				item.content = content;
				item.date = result.getString("sendDate");
				item.id = result.getString("id");
				item.rate = result.getInt("rating");
				item.replyTo = result.getString("replyTo");
				msg.obj = item;
			}else{
				msg.what = 3;
			}
			handler.sendMessage(msg);
		}catch(Exception e){
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(3);
		}
	}
	public void queryAllComments(final List<ScoreItem> list,final HashMap<String,Integer> map_ids){
		if(thread==null){
			thread = new Thread(){
				@Override
				public void run() {
					QueryAllComments(list,map_ids);
					thread = null;
				}	
			};
			thread.start();
		}
	}
	private void QueryAllComments(List<ScoreItem> list,HashMap<String,Integer> map_ids){
		try{
			String url = "http://lms.example/comment/queryAllComments";
			boolean commented = false;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("projectCode",onlineid));
			params.add(new BasicNameValuePair("siteCode",Whatyurls.info.getJGID(0)));
			String res = getData(url, params);
			// A response that is not a JSON array throws here, before the list is touched, and
			// yields what 5.
			JSONArray result = new JSONArray(res);
			int count = result.length();
			// The list is cleared only after the response has parsed, but an exception later in
			// the loop leaves it partly refilled while what 5 is sent. map_ids is only added to
			// here.
			list.clear();
			
			for(int i=0;i<count;i++){
				JSONObject detail = result.getJSONObject(i);
				ScoreItem item = new ScoreItem();
				item.author = detail.getString("author");
				String content = detail.getString("content");
				// Stored content may hold HTML markup. Parsing it as a body fragment and taking
				// the body text keeps only the visible words, so <p>Good <b>course</b></p> becomes
				// Good course.
				Document doc = Jsoup.parseBodyFragment(content);
				Element body = doc.body();
				item.content = body.text();
				item.date = detail.getString("sendDate");
				item.id = detail.getString("id");
				item.rate = detail.getInt("rating");
				item.replyTo = detail.getString("replyTo");
				list.add(item);
				// The value is the item's 1-based position in the list, so the first comment maps
				// to 1. A repeated id keeps the position of its last occurrence.
				map_ids.put(item.id,list.size());
				// Only a top-level comment (replyTo "0") written by the current student counts;
				// that student's replies do not. The result is sent as arg1 of what 4.
				if((!commented)&&item.replyTo.equals("0")&&item.author.equals(Whatyurls.info.studentId)){
					commented = true;
				}
			}
			Message msg = new Message();
			msg.what = 4;
			if(commented)
				msg.arg1 = 1;
			else
				msg.arg1 = 0;
			handler.sendMessage(msg);
		}catch(Exception e){
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(5);
		}
	}
	public void addReply(final String content,final String replyto){
		if(thread==null){
			thread = new Thread(){
				@Override
				public void run() {
					AddReply(content,replyto);
					thread = null;
				}	
			};
			thread.start();
		}
	}
	private void AddReply(String content,String id){
		try{
			String url = "http://lms.example/comment/addReply";
			JSONObject info = new JSONObject();
			info.put("author", Whatyurls.info.studentId);
			info.put("userKey", Whatyurls.info.studentId);
			info.put("siteCode", Whatyurls.info.getJGID(0));
			info.put("replyTo", id);
			info.put("content", content);
			JSONObject project = new JSONObject();
			project.put("code", onlineid);
			info.put("project", project);
			String res = HttpPostData(url, info.toString());
			Message msg = new Message();
			msg.what = 6;
			if(res!=null&&!res.isEmpty()){
				JSONObject result = new JSONObject(res);
				msg.arg1 = 1;
				ScoreItem item = new ScoreItem();
				item.author = Whatyurls.info.studentId;
				item.content = content;
				item.date = result.getString("sendDate");
				item.id = result.getString("id");
				// The reply request carries no rating, so the local item gets the fixed rate 3
				// rather than a value from the response.
				item.rate = 3;
				item.replyTo = result.getString("replyTo");
				msg.obj = item;
			}else{
				msg.what = 7;
			}
			handler.sendMessage(msg);
		}catch(Exception e){
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(7);
		}
	}
	private String HttpPostData(String url,String info) throws Exception{
		return SendData.postData(url, info, context);
	}
	private String getData(String url,List<NameValuePair> params) throws Exception{
		return SendData.sendData(url, params, context,true);
	}
}
