package fz.autrack.com.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnorio.whatykt.util.SendData;

import fz.autrack.com.item.QItem;
import fz.autrack.com.item.Whatyurls;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * 课程答疑: the questions of a course and their replies. Every call runs its request in a new
 * thread and reports only through the handler.
 * 
 * Requests (POST, beside the homework interface): URL + "question_list.jsp",
 * "reply_list.jsp", "question_add.jsp", "question_delete.jsp", "reply_add.jsp",
 * "reply_delete.jsp", each with loginId, passwdMD5, siteCode, opencourseId and userType like
 * Homework. Lists reply {"questionInfos":[{"questionID","questionTitle",
 * "questionPubAuthorName","questionPubTime","questionType","questionContent"(html)}]} and
 * {"replyInfos":[{"replyID","replyPubAuthorName","replyPubTime","replyContent"(html)}]}; the
 * other requests reply {"code":"1","info":"..."}, where code "1" is success and info the text
 * shown otherwise.
 */
public class Answer {
	/**
	 * Ends with "/" so page names are appended directly.
	 */
	private static final String URL = "http://portal.example/snscomponent/interface/answer/";

	private Handler handler;
	private String onlineid;
	private Context context;

	/**
	 * @param onlineid
	 *            the course whose questions getList reads
	 */
	public Answer(Handler h, String onlineid, Context ctx) {
		this.handler = h;
		// Used only by getList; the other requests take the course as a parameter.
		this.onlineid = onlineid;
		this.context = ctx;
	}

	/**
	 * Sends 0 with obj = LinkedList<QItem> of the page, or 1 on failure.
	 */
	public void getList(final int pageID, final int pageNum) {
		// Each call starts its own thread, so replies to overlapping calls may reach the handler
		// in any order.
		new Thread() {
			@Override
			public void run() {
				GetList(pageID, pageNum);
			}
		}.start();
	}

	/**
	 * Sends 11 with obj = LinkedList<QItem> of the page of replies, or 10 on failure.
	 */
	public void getReply(final int pageID, final int pageNum,
			final String onlineid, final String topicId) {
		new Thread() {
			@Override
			public void run() {
				GetReply(pageID, pageNum, onlineid, topicId);
			}
		}.start();
	}

	/**
	 * Sends 4 (arg1 1 on success, else obj = the server's text), or 5 on failure.
	 * 
	 * @param type
	 *            "0" academic question, "1" other
	 */
	public void addQ(final String onlineid, final String title,
			final String content, final String keyword, final String type) {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = getParams(onlineid);
				params.add(new BasicNameValuePair("questionTitle", title));
				params.add(new BasicNameValuePair("questionContent", content));
				params.add(new BasicNameValuePair("questionKeyword", keyword));
				params.add(new BasicNameValuePair("questionType", type));
				params.add(new BasicNameValuePair("questionPubAuthor",
						Whatyurls.info.studentId));
				params.add(new BasicNameValuePair("questionPubAuthorName",
						getAuthorName()));
				// Adding has no row index; 0 fills arg2 on success.
				post("question_add.jsp", params, 4, 5, 0);
			}
		}.start();
	}

	/**
	 * Sends 6 (arg1 1 and arg2 = index on success, else obj = the server's text), or 7 on
	 * failure.
	 */
	public void deleteQ(final String onlineid, final String questionId,
			final int index) {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = getParams(onlineid);
				params.add(new BasicNameValuePair("questionId", questionId));
				post("question_delete.jsp", params, 6, 7, index);
			}
		}.start();
	}

	/**
	 * Sends 14 (arg1 1 and arg2 = index on success, else obj = the server's text), or 15 on
	 * failure.
	 */
	public void deleteReply(final String replyId, final String onlineid,
			final String topicId, final int index) {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = getParams(onlineid);
				params.add(new BasicNameValuePair("replyId", replyId));
				params.add(new BasicNameValuePair("questionId", topicId));
				post("reply_delete.jsp", params, 14, 15, index);
			}
		}.start();
	}

	/**
	 * Replies to a question. Sends 12 (arg1 1 on success, else obj = the server's text), or 13
	 * on failure.
	 */
	public void send(final String content, final String onlineid,
			final String topicId) {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = getParams(onlineid);
				params.add(new BasicNameValuePair("questionId", topicId));
				params.add(new BasicNameValuePair("replyContent", content));
				params.add(new BasicNameValuePair("replyPubAuthor",
						Whatyurls.info.studentId));
				params.add(new BasicNameValuePair("replyPubAuthorName",
						getAuthorName()));
				post("reply_add.jsp", params, 12, 13, 0);
			}
		}.start();
	}

	private void GetList(int pageID, int pageNum) {
		List<NameValuePair> params = getParams(onlineid);
		params.add(new BasicNameValuePair("pageID", pageID + ""));
		params.add(new BasicNameValuePair("pageNum", pageNum + ""));
		try {
			String data = getData(URL + "question_list.jsp", params);
			// A missing key or a null reply body throws here and is reported as 1.
			JSONArray array = new JSONObject(data).getJSONArray("questionInfos");
			LinkedList<QItem> list = new LinkedList<QItem>();
			int len = array.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = array.getJSONObject(i);
				QItem item = new QItem();
				item.id = obj.getString("questionID");
				item.title = obj.getString("questionTitle");
				item.author = obj.getString("questionPubAuthorName");
				item.time = obj.getString("questionPubTime");
				item.type = obj.getString("questionType");
				// Jsoup keeps only the visible text: tags are dropped and whitespace collapsed,
				// e.g. "<p>a</p><p>b</p>" becomes "a b".
				item.content = Jsoup.parseBodyFragment(
						obj.getString("questionContent")).body().text();
				list.add(item);
			}
			Message msg = new Message();
			msg.what = 0;
			msg.obj = list;
			handler.sendMessage(msg);
		} catch (Exception e) {
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * onlineid here is the argument, not the field set in the constructor.
	 */
	private void GetReply(int pageID, int pageNum, String onlineid,
			String topicId) {
		List<NameValuePair> params = getParams(onlineid);
		params.add(new BasicNameValuePair("questionId", topicId));
		params.add(new BasicNameValuePair("pageID", pageID + ""));
		params.add(new BasicNameValuePair("pageNum", pageNum + ""));
		try {
			String data = getData(URL + "reply_list.jsp", params);
			JSONArray array = new JSONObject(data).getJSONArray("replyInfos");
			LinkedList<QItem> list = new LinkedList<QItem>();
			int len = array.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = array.getJSONObject(i);
				QItem item = new QItem();
				item.id = obj.getString("replyID");
				// Replies have no title or type. Empty strings keep QAdapter from showing "null".
				item.title = "";
				item.type = "";
				item.author = obj.getString("replyPubAuthorName");
				item.time = obj.getString("replyPubTime");
				item.content = Jsoup.parseBodyFragment(
						obj.getString("replyContent")).body().text();
				list.add(item);
			}
			Message msg = new Message();
			msg.what = 11;
			msg.obj = list;
			handler.sendMessage(msg);
		} catch (Exception e) {
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(10);
		}
	}

	/**
	 * Posts a change and reports it as ok (arg1 1, arg2 index) or refused (arg1 0, obj the
	 * server's text); fail is sent when the request or the reply fails.
	 */
	private void post(String page, List<NameValuePair> params, int ok,
			int fail, int index) {
		try {
			JSONObject obj = new JSONObject(getData(URL + page, params));
			Message msg = new Message();
			msg.what = ok;
			// Any code but "1" counts as refused. A missing code or info throws, and fail is sent
			// instead.
			if (obj.getString("code").equals("1")) {
				msg.arg1 = 1;
				msg.arg2 = index;
			} else {
				msg.arg1 = 0;
				msg.obj = obj.getString("info");
			}
			handler.sendMessage(msg);
		} catch (Exception e) {
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(fail);
		}
	}

	private List<NameValuePair> getParams(String cid) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", Whatyurls.info.studentId));
		// info.password is sent as it is held; nothing is hashed here.
		params.add(new BasicNameValuePair("passwdMD5", Whatyurls.info.password));
		// Index 0 selects the first entry, both for the site code and for the role below.
		params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
		params.add(new BasicNameValuePair("opencourseId", cid));
		// Only role 1 is a student; any other value is sent as teacher.
		if (Whatyurls.info.getRole(0) == 1) {
			params.add(new BasicNameValuePair("userType", "student"));
		} else {
			params.add(new BasicNameValuePair("userType", "teacher"));
		}
		return params;
	}

	private String getAuthorName() {
		String name = Whatyurls.info.nickName;
		// A missing or empty nickname falls back to the login id as the author name.
		if (name == null || name.isEmpty()) {
			name = Whatyurls.info.studentId;
		}
		return name;
	}

	private String getData(String url, List<NameValuePair> params)
			throws Exception {
		// Always a form POST, whatever the request.
		String result = SendData.sendData(url, params, context, true);
		// sendData returns null for any status but 200. trim then throws, and each caller reports
		// that as its failure message.
		return result.trim();
	}
}
