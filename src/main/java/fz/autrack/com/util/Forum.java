/*
 * Runs this app's forum requests on background threads and reports each outcome to the given
 * Handler as numbered messages. getTopics and getReplys share one worker slot, so while either is
 * running a further call to either of them is dropped without any message. send uses a separate
 * slot and can run alongside a fetch. Each request posts the same login fields from Whatyurls.info
 * through getData, parses the JSON reply, and then sends exactly one message: 400/401 for topics,
 * 500/501 for replies, 502/503 for posting.
 */
package fz.autrack.com.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnorio.whatykt.items.Urls;
import com.jalnorio.whatykt.util.SendData;

import fz.autrack.com.item.ForumItem;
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 论坛操作类
 * 
 */
public class Forum {

	/**
	 * Receives every result message; they are sent from the worker threads, not the calling
	 * thread.
	 */
	private Handler handler = null;
	private Context context = null;

	public Forum(Handler handler, Context context) {
		this.handler = handler;
		this.context = context;
	}

	/**
	 * 获取这门课的所有主贴
	 * 
	 * @param courseId
	 *            该门课的课程id
	 */
	private Thread thread = null;

	public void getTopics(final List<ForumItem> courseForumly,
			final String courseId) {
		// A call made while thread is set is ignored, with no queuing and no reply message; the
		// field is cleared only after the work returns, which lets the next request start.
		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					// courseForumly is filled in place on the worker thread, so the caller should
					// read it once message 400 arrives.
					getTopic(courseForumly, courseId);
					thread = null;
				}
			};
			thread.start();
		}
	}

	/**
	 * 讨论贴下的回复列表
	 * 
	 * @param courseId
	 * @param forumId
	 * @param current
	 * @param page_count
	 */
	public void getReplys(final String courseId, final String forumId,
			final int current, final int page_count) {
		// Uses the same thread field as getTopics, so a reply request made while topics are
		// loading is skipped.
		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					getReply(courseId, forumId, current, page_count);
					thread = null;
				}
			};
			thread.start();
		}
	}

	private Thread thread2 = null;

	public void send(final String content, final String id, final String fid) {
		// thread2 is separate from thread, so a post can run while topics or replies are being
		// fetched.
		if (thread2 == null) {
			thread2 = new Thread() {
				@Override
				public void run() {
					subReply(content, id, fid);
					thread2 = null;
				}
			};
			thread2.start();
		}
	}

	/**
	 * 发表回复帖
	 * 
	 * @param content
	 * @param courseId
	 * @param replyTo
	 */
	private void subReply(String content, String courseId, String replyTo) {
		String url = Urls.yu + "/forum/postForumToTopic.action";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("nickname", Whatyurls.info.nickName));
		params.add(new BasicNameValuePair("loginToken",
				Whatyurls.info.loginToken));
		params.add(new BasicNameValuePair("siteCode", Whatyurls.info
				.getJGID(0)));
		params.add(new BasicNameValuePair("applicationType", "0"));
		params.add(new BasicNameValuePair("loginType", "1"));
		params.add(new BasicNameValuePair("applicationId", courseId));
		params.add(new BasicNameValuePair("replyTo", replyTo));
		params.add(new BasicNameValuePair("content", content));
		// Any exception, including a null or non-JSON reply, falls through to the 503 message
		// after being logged.
		boolean success = false;
		try {
			String result = getData(url, params).trim();
			Log.i("tag", "postForumToTopic " + result);
			JSONObject obj = new JSONObject(result);
			success = obj.getBoolean("success");
			if (success) {
				Message msg = new Message();
				msg.what = 502;
				// The receiver gets the posted text and the new post id joined by "#@S"; for
				// example content "hi" and forumId "77" give "hi#@S77".
				msg.obj = content + "#@S" + obj.getString("forumId");
				handler.sendMessage(msg);
				return;
			}
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
		// Reached when success is false or anything threw; 503 carries no object.
		handler.sendEmptyMessage(503);
	}

	/**
	 * 获取回复列表
	 * 
	 * @param courseId
	 * @param forumId
	 * @param curPageNum
	 * @param pageNum
	 */
	private void getReply(String courseId, String forumId, int curPageNum,
			int pageNum) {
		List<ForumItem> list = new LinkedList<ForumItem>();
		String url = Urls.yu + "/forum/queryForumBelongsTopic.action";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("loginToken",
				Whatyurls.info.loginToken));
		params.add(new BasicNameValuePair("siteCode", Whatyurls.info
				.getJGID(0)));
		params.add(new BasicNameValuePair("applicationType", "0"));
		params.add(new BasicNameValuePair("loginType", "1"));
		params.add(new BasicNameValuePair("applicationId", courseId));
		params.add(new BasicNameValuePair("forumId", forumId));
		// Page numbers go out as decimal strings, for example 2 becomes "2".
		params.add(new BasicNameValuePair("curPageNum", curPageNum + ""));
		params.add(new BasicNameValuePair("pageNum", pageNum + ""));
		try {
			String result = getData(url, params).trim();
			Message msg = new Message();
			msg.what = 500;
			// arg2 echoes the requested page so the handler knows which page the rows belong to.
			msg.arg2 = curPageNum;
			// An empty body or "{}" yields arg1 = 0 with obj left null, so the handler must check
			// arg1 before casting obj to a list.
			if (result.isEmpty() || result.equals("{}")) {
				msg.arg1 = 0;
				handler.sendMessage(msg);
				return;
			}
			JSONObject jsonobj = new JSONObject(result);
			JSONArray array = jsonobj.getJSONArray("topicPosts");
			int len = array.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = array.getJSONObject(i);
				ForumItem item = new ForumItem();
				item.id = obj.getString("forumId");
				item.title = obj.getString("title");
				item.creator = obj.getString("username");
				item.create_time = obj.getString("postTime");
				// Jsoup keeps only the text of the HTML content, so "<p>a<b>b</b></p>" becomes
				// "ab".
				item.content = Jsoup
						.parseBodyFragment(obj.getString("content")).body()
						.text();
				list.add(item);
			}
			// arg1 is the number of posts in obj; a page with fewer than pageNum rows is how a
			// caller can tell it is the last page.
			msg.arg1 = len;
			msg.obj = list;
			handler.sendMessage(msg);
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 501;
			msg.obj = "连接超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 501;
			msg.obj = "连接超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 501;
			msg.obj = "读取回帖失败，请稍后重试";
			handler.sendMessage(msg);
		}
	}

	/**
	 * 获取课程下所有主题列表
	 * 
	 * @param courseForumly
	 * @param courseId
	 */
	private void getTopic(List<ForumItem> courseForumly, String courseId) {
		String url = Urls.yu + "/forum/queryCourseTopics.action";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("nickname", Whatyurls.info.nickName));
		params.add(new BasicNameValuePair("loginToken",
				Whatyurls.info.loginToken));
		params.add(new BasicNameValuePair("siteCode", Whatyurls.info
				.getJGID(0)));
		params.add(new BasicNameValuePair("applicationType", "0"));
		params.add(new BasicNameValuePair("loginType", "1"));
		params.add(new BasicNameValuePair("applicationId", courseId));
		try {
			String result = getData(url, params).trim();
			// 用jsoup解析content

			if (result.isEmpty() || result.equals("{}")) {
				// An empty reply still reports 400 but leaves courseForumly untouched, so earlier
				// topics stay on screen.
				handler.sendEmptyMessage(400);
				return;
			}
			JSONObject jsonobj = new JSONObject(result);
			JSONArray array = jsonobj.getJSONArray("forumTopics");
			int len = array.length();
			// The list is cleared only after the array is found; if a field is missing partway
			// through, the list holds the rows parsed so far and 401 is sent.
			courseForumly.clear();
			for (int i = 0; i < len; i++) {
				JSONObject obj = array.getJSONObject(i);
				ForumItem item = new ForumItem();
				item.id = obj.getString("forumId");
				item.title = obj.getString("title");
				item.creator = obj.getString("username");
				item.create_time = obj.getString("postTime");
				item.last = obj.getString("lastReplyUserName");
				item.last_time = obj.getString("lastReplyTime");
				// The reply count is kept as the server's string, not parsed to a number.
				item.reply = obj.getString("reNum");

				String content = obj.getString("content");
				Document doc = Jsoup.parseBodyFragment(content);
				Element body = doc.body();
				item.content = body.text();
				courseForumly.add(item);
			}
			handler.sendEmptyMessage(400);
		} catch (ConnectTimeoutException e) {
			Message msg = new Message();
			msg.what = 401;
			msg.obj = "连接超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			Message msg = new Message();
			msg.what = 401;
			msg.obj = "连接超时，请稍后重试";
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 401;
			msg.obj = "获取主题失败，请稍后重试";
			handler.sendMessage(msg);
		}
	}

	private String getData(String url, List<NameValuePair> params)
			throws Exception {
		// All three requests go through here, so network and parse exceptions surface in the
		// callers' catch blocks.
		return SendData.sendData(url, params, context, true);
	}
}
