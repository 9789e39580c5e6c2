/*
 * Runs homework requests for a course against the portal's JSON interface on a background thread,
 * and reports each outcome to the supplied Handler as a Message. Each public method starts one
 * worker thread that calls its private counterpart. That counterpart builds form parameters from
 * the shared login state in Whatyurls.info, posts them through getData, parses the reply and sends
 * a message, and the thread field is cleared when the worker finishes. Message codes come in
 * success/failure pairs: 0/1 homework list, 2/3 add, 4/5 delete, 6/7 reply list, 8/9 hand in,
 * 10/11 delete reply, 12/13 update. For a refusal, arg1 is 0 and obj holds the server text.
 */
package fz.autrack.com.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnorio.whatykt.util.SendData;

import fz.autrack.com.item.HomeworkItem;
import fz.autrack.com.item.Whatyurls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Homework {
	/**
	 * The worker currently running, or null when idle. While it is set, every public request
	 * method returns without doing anything, so only one request runs at a time per instance and
	 * calls made in the meantime are dropped, not queued.
	 */
	private Thread thread = null;
	private Handler handler;
	private Context context;
	/**
	 * Set at construction: role code 1 in the first role slot means student, and anything else
	 * means teacher. It selects the userType parameter and, for reply lists, the endpoint and
	 * response format.
	 */
	private boolean isTeacher;

	/**
	 * The role is read once here, so methods using isTeacher do not see a later role change, while
	 * HandinHomework and GetList read the role again on every call.
	 */
	public Homework(Handler handler, Context context) {
		this.handler = handler;
		this.context = context;

		if (Whatyurls.info.getRole(0) == 1) {
			isTeacher = false;
		} else {
			isTeacher = true;
		}
	}

	/**
	 * 删除作业
	 * 
	 * @param cid
	 *            开课Id
	 * @param id
	 *            作业Id
	 * @param index
	 *            项引索
	 */
	public void deleteHomework(final String cid, final String id,
			final int index) {
		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					DeleteHomework(cid, id, index);
					// Clearing the field at the end of run lets the next call start a new worker.
					// This happens after a failed request too, because the private method catches
					// Exception itself.
					thread = null;
				}
			};
			thread.start();
		}
	}

	/**
	 * Deletes one homework. On success, arg1 is 1 and the caller's index is handed back unchanged
	 * in arg2.
	 */
	private void DeleteHomework(String cid, String id, int index) {
		String url = "http://portal.example/snscomponent/interface/homework/t_homework_delete.jsp";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("passwdMD5", Whatyurls.info.password));
		params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
		params.add(new BasicNameValuePair("opencourseId", cid));
		params.add(new BasicNameValuePair("homeworkId", id));

		if (!isTeacher) {
			params.add(new BasicNameValuePair("userType", "student"));
		} else {
			params.add(new BasicNameValuePair("userType", "teacher"));
		}

		try {
			String data = getData(url, params);
			// Only the first entry of the Infos array is read. A missing or empty array, or a
			// missing Info key, throws and turns into message 5.
			JSONObject obj = new JSONObject(data).getJSONArray("Infos")
					.getJSONObject(0);
			Message msg = new Message();
			msg.what = 4;
			String info = obj.getString("Info");
			// Success is judged by the server's message text containing the success word, not by a
			// status code, and any other text is passed on in obj.
			if (info.contains("成功")) {
				msg.arg1 = 1;
				msg.arg2 = index;
			} else {
				msg.arg1 = 0;
				msg.obj = info;
			}
			handler.sendMessage(msg);
		} catch (Exception e) {
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(5);
		}
	}

	/**
	 * 删除回复
	 * 
	 * @param cid
	 *            开课Id
	 * @param rid
	 *            回复Id
	 * @param id
	 *            作业Id
	 * @param index
	 *            项引索
	 */
	public void deleteHandinHomework(final String cid, final String rid,
			final String id, final int index) {
		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					DeleteHandinHomework(cid, rid, id, index);
					thread = null;
				}
			};
			thread.start();
		}
	}

	/**
	 * Deletes one handed-in reply (rid) under homework id. Unlike DeleteHomework, it reads a code
	 * field for the result and takes the failure text from a separate field.
	 */
	private void DeleteHandinHomework(String cid, String rid, String id,
			int index) {
		String url = "http://portal.example/snscomponent/interface/homework/inhomework_delete.jsp";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("passwdMD5", Whatyurls.info.password));
		params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
		params.add(new BasicNameValuePair("opencourseId", cid));
		params.add(new BasicNameValuePair("inhomeworkId", rid));
		params.add(new BasicNameValuePair("homeworkId", id));

		if (!isTeacher) {
			params.add(new BasicNameValuePair("userType", "student"));
		} else {
			params.add(new BasicNameValuePair("userType", "teacher"));
		}

		try {
			String data = getData(url, params);
			JSONObject obj = new JSONObject(data).getJSONArray(
					"deleteInHomeworkInfos").getJSONObject(0);
			Message msg = new Message();
			msg.what = 10;

			// The code is compared as a string, so only the exact text "1" counts as success and
			// any other value, for example "01", is a refusal.
			if (obj.getString("deleteInHomeworkCode").equals("1")) {
				msg.arg1 = 1;
				msg.arg2 = index;
			} else {
				msg.arg1 = 0;
				msg.obj = obj.getString("deleteInHomeworkInfo");
			}
			handler.sendMessage(msg);
		} catch (Exception e) {
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(11);
		}
	}

	/**
	 * 回复作业
	 * 
	 * @param cid
	 *            开课Id
	 * @param content
	 *            回复内容
	 * @param id
	 *            作业Id
	 */
	public void handinHomework(final String cid, final String content,
			final String id) {
		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					HandinHomework(cid, content, id);
					thread = null;
				}
			};
			thread.start();
		}
	}

	/**
	 * Posts the caller's reply text for homework id, with the login id as author. The role is read
	 * again here rather than taken from isTeacher, using the same mapping. Success sends message 8
	 * with arg1 1 and no index.
	 */
	private void HandinHomework(String cid, String content, String id) {
		String url = "http://portal.example/snscomponent/interface/homework/inhomework_add.jsp";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("passwdMD5", Whatyurls.info.password));
		params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
		params.add(new BasicNameValuePair("opencourseId", cid));
		params.add(new BasicNameValuePair("inhomeworkPubAuthor",
				Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("inhomeworkContent", content));
		params.add(new BasicNameValuePair("homeworkId", id));

		if (Whatyurls.info.getRole(0) == 1) {
			params.add(new BasicNameValuePair("userType", "student"));
		} else {
			params.add(new BasicNameValuePair("userType", "teacher"));
		}

		try {
			String data = getData(url, params);
			JSONObject obj = new JSONObject(data).getJSONArray(
					"addInHomeworkInfos").getJSONObject(0);
			Message msg = new Message();
			msg.what = 8;

			if (obj.getString("addInHomeworkCode").equals("1")) {
				msg.arg1 = 1;
			} else {
				msg.arg1 = 0;
				msg.obj = obj.getString("addInHomeworkInfo");
			}
			handler.sendMessage(msg);
		} catch (Exception e) {
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(9);
		}
	}

	/**
	 * 添加作业
	 * 
	 * @param cid
	 *            开课Id
	 * @param title
	 *            作业标题
	 * @param content
	 *            作业内容
	 * @param end
	 *            截止时间
	 */
	public void addHomework(final String cid, final String title,
			final String content, final String end) {
		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					AddHomework(cid, title, content, end);
					thread = null;
				}
			};
			thread.start();
		}
	}

	private void AddHomework(String cid, String title, String content,
			String end) {
		String url = "http://portal.example/snscomponent/interface/homework/t_homework_add.jsp";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("passwdMD5", Whatyurls.info.password));
		params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
		params.add(new BasicNameValuePair("opencourseId", cid));
		params.add(new BasicNameValuePair("homeworkTitle", title));
		params.add(new BasicNameValuePair("homeworkContent", content));
		params.add(new BasicNameValuePair("homeworkDeadline", end));
		// The author is the nickname when one is set, and falls back to the login id when the
		// nickname is empty.
		if (Whatyurls.info.nickName.isEmpty()) {
			params.add(new BasicNameValuePair("homeworkPubAuthor",
					Whatyurls.info.studentId));
		} else {
			params.add(new BasicNameValuePair("homeworkPubAuthor",
					Whatyurls.info.nickName));
		}

		if (!isTeacher) {
			params.add(new BasicNameValuePair("userType", "student"));
		} else {
			params.add(new BasicNameValuePair("userType", "teacher"));
		}

		try {
			String data = getData(url, params);
			JSONObject obj = new JSONObject(data).getJSONArray("Infos")
					.getJSONObject(0);
			Message msg = new Message();
			msg.what = 2;
			String info = obj.getString("Info");
			if (info.contains("成功")) {
				msg.arg1 = 1;
			} else {
				msg.arg1 = 0;
				msg.obj = info;
			}
			handler.sendMessage(msg);
		} catch (Exception e) {
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(3);
		}
	}

	/**
	 * 更新作业
	 * 
	 * @param title
	 * @param content
	 * @param end
	 * @param id
	 */
	public void update(final String title, final String content,
			final String end, final String id) {
		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					Update(title, content, end, id);
					thread = null;
				}
			};
			thread.start();
		}
	}

	/**
	 * Changes the title, content and deadline of homework id. It always sends userType teacher and
	 * no course id, whatever the role.
	 */
	private void Update(String title, String content, String end, String id) {
		String url = "http://portal.example/snscomponent/interface/homework/t_homework_update.jsp";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("passwdMD5", Whatyurls.info.password));
		params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
		params.add(new BasicNameValuePair("userType", "teacher"));
		params.add(new BasicNameValuePair("homeworkTitle", title));
		params.add(new BasicNameValuePair("homeworkContent", content));
		params.add(new BasicNameValuePair("homeworkDeadline", end));
		params.add(new BasicNameValuePair("homeworkId", id));
		try {
			String data = getData(url, params);
			JSONObject obj = new JSONObject(data).getJSONArray("Infos")
					.getJSONObject(0);
			Message msg = new Message();
			msg.what = 12;
			if (obj.getString("Info").contains("成功")) {
				msg.arg1 = 1;
			} else {
				// On refusal, the text comes from the isOk field when the server supplies one and
				// is otherwise a fixed failure text, so obj is never null in a refusal message.
				if (obj.has("isOk")) {
					msg.obj = obj.getString("isOk");
				} else {
					msg.obj = "更新作业失败";
				}
				msg.arg1 = 0;
			}
			handler.sendMessage(msg);
		} catch (Exception e) {
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(13);
		}
	}

	/**
	 * 获取回复列表
	 * 
	 * @param cid
	 *            开课Id
	 * @param pageID
	 *            页码
	 * @param pageNum
	 *            每页数目
	 * @param list
	 * @param id
	 *            作业Id
	 */
	public void getInnerList(final String cid, final int pageID,
			final int pageNum, final List<HomeworkItem> list, final String id) {
		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					GetInnerList(cid, pageID, pageNum, list, id);
					thread = null;
				}
			};
			thread.start();
		}
	}

	/**
	 * Fetches one page of replies to homework id into the caller's list. Teachers and students use
	 * different endpoints, and the replies arrive under different keys (Infos versus
	 * inhomeworkInfos). Each entry maps to a HomeworkItem the same way, with the score stored in
	 * body and the reply field in date.
	 */
	private void GetInnerList(String cid, int pageID, int pageNum,
			List<HomeworkItem> list, String id) {
		String url;
		if (isTeacher) {
			url = "http://portal.example/snscomponent/interface/homework/t_inhomework_list.jsp";
		} else {
			url = "http://portal.example/snscomponent/interface/homework/inhomework_list.jsp";
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("passwdMD5", Whatyurls.info.password));
		params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
		params.add(new BasicNameValuePair("opencourseId", cid));
		params.add(new BasicNameValuePair("pageID", pageID + ""));
		params.add(new BasicNameValuePair("pageNum", pageNum + ""));

		if (!isTeacher) {
			params.add(new BasicNameValuePair("userType", "student"));
		} else {
			params.add(new BasicNameValuePair("userType", "teacher"));
			// This runs after pageID has gone into the request, so the server still gets the
			// requested page, but for teachers the list below is cleared on every fetch instead of
			// being appended to.
			pageID = 1;
		}

		params.add(new BasicNameValuePair("homeworkId", id));

		try {
			String data = getData(url, params);
			// Clearing waits until getData has returned, so a request that fails there leaves the
			// earlier items in place. Page 1 replaces the list and later pages append to it. The
			// list is filled on the worker thread, so it should be read only after the message
			// arrives.
			if (pageID == 1) {
				list.clear();
			}
			Message msg = new Message();
			msg.what = 6;
			// obj carries the homework id that the replies were requested for.
			msg.obj = id;
			if (isTeacher) {
				JSONArray array = new JSONObject(data).getJSONArray("Infos");
				// An "Info" entry means the server returned no replies
				if (!array.getJSONObject(0).has("Info")) {
					int len = array.length();
					for (int i = 0; i < len; i++) {
						JSONObject obj = array.getJSONObject(i);

						HomeworkItem item = new HomeworkItem();
						item.id = obj.getString("inhomeworkID");
						item.title = obj.getString("inhomeworkTitle");
						String content = obj.getString("inhomeworkContent");
						// Content arrives as HTML. Jsoup parses it as a body fragment and keeps
						// only the text, so "<p>Hello <b>world</b></p>" becomes "Hello world".
						Document doc = Jsoup.parseBodyFragment(content);
						Element body = doc.body();
						item.content = body.text();
						item.authorId = obj.getString("inhomeworkPubAuthorID");
						item.authorName = obj
								.getString("inhomeworkPubAuthorName");
						item.time = obj.getString("inhomeworkPubTime");
						item.state = obj.getString("inhomeworkStatus");
						item.body = obj.getString("inhomeworkScore");
						item.date = obj.getString("inhomeworkReply");

						list.add(item);
					}
					// arg1 is the number of items this page added, or 0 when the server sent its
					// no-result entry.
					msg.arg1 = len;
				} else {
					msg.arg1 = 0;
				}
			} else {
				// Students get no placeholder entry: an empty array gives arg1 0, and a response
				// without this key throws and sends message 7.
				JSONArray array = new JSONObject(data)
						.getJSONArray("inhomeworkInfos");
				int len = array.length();
				for (int i = 0; i < len; i++) {
					HomeworkItem item = new HomeworkItem();
					JSONObject obj = array.getJSONObject(i);
					item.id = obj.getString("inhomeworkID");
					item.title = obj.getString("inhomeworkTitle");
					String content = obj.getString("inhomeworkContent");
					Document doc = Jsoup.parseBodyFragment(content);
					Element body = doc.body();
					item.content = body.text();
					item.authorId = obj.getString("inhomeworkPubAuthorID");
					item.authorName = obj.getString("inhomeworkPubAuthorName");
					item.time = obj.getString("inhomeworkPubTime");
					item.state = obj.getString("inhomeworkStatus");
					item.body = obj.getString("inhomeworkScore");
					item.date = obj.getString("inhomeworkReply");

					list.add(item);
				}
				msg.arg1 = len;
			}
			handler.sendMessage(msg);
		} catch (Exception e) {
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(7);
		}
	}

	/**
	 * 获取作业列表
	 * 
	 * @param cid
	 *            开课Id
	 * @param pageID
	 *            页码
	 * @param pageNum
	 *            每页数目
	 * @param list
	 */
	public void getList(final String cid, final int pageID, final int pageNum,
			final List<HomeworkItem> list) {
		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					GetList(cid, pageID, pageNum, list);
					thread = null;
				}
			};
			thread.start();
		}
	}

	/**
	 * Fetches one page of homework into the caller's list, with the same clear-then-append and
	 * arg1 rules as GetInnerList. Teacher responses use Infos, with a placeholder Info entry when
	 * there is nothing, and student responses use homeworkInfos.
	 */
	private void GetList(String cid, int pageID, int pageNum,
			List<HomeworkItem> list) {
		String url;
		// The endpoint comes from the current role, while userType below uses isTeacher from
		// construction.
		if (Whatyurls.info.getRole(0) == 1) {
			url = "http://portal.example/snscomponent/interface/homework/homework_list.jsp";
		} else {
			url = "http://portal.example/snscomponent/interface/homework/t_homework_list.jsp";
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginId", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("passwdMD5", Whatyurls.info.password));
		params.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
		params.add(new BasicNameValuePair("opencourseId", cid));
		params.add(new BasicNameValuePair("pageID", pageID + ""));
		params.add(new BasicNameValuePair("pageNum", pageNum + ""));

		if (!isTeacher) {
			params.add(new BasicNameValuePair("userType", "student"));
		} else {
			params.add(new BasicNameValuePair("userType", "teacher"));
			pageID = 1;
		}

		try {
			String data = getData(url, params);
			if (pageID == 1) {
				list.clear();
			}
			Message msg = new Message();
			msg.what = 0;
			if (isTeacher) {
				JSONArray array = new JSONObject(data).getJSONArray("Infos");
				// An "Info" entry means the server returned no homework
				if (!array.getJSONObject(0).has("Info")) {
					int len = array.length();
					for (int i = 0; i < len; i++) {
						HomeworkItem item = new HomeworkItem();
						JSONObject obj = array.getJSONObject(i);
						item.id = obj.getString("homeworkID");
						item.title = obj.getString("homeworkTitle");
						item.authorId = obj.getString("homeworkPubAuthorId");
						item.authorName = obj.getString("homeworkPubAuthorName");
						item.time = obj.getString("homeworkPubTime");
						item.end = obj.getString("homeworkDeadline");
						if (!isTeacher) {
							item.state = obj.getString("homeworkCommentStatus");
							item.body = obj.getString("homeworkCommentBody");
							item.date = obj.getString("homeworkCommentDate");
							item.cid = obj.getString("homeworkCommentAuthorId");
						}
						String content = obj.getString("homeworkContent");
						Document doc = Jsoup.parseBodyFragment(content);
						Element body = doc.body();
						item.content = body.text();

						list.add(item);
					}
					msg.arg1 = len;
				} else {
					msg.arg1 = 0;
				}
			} else {
				JSONArray array = new JSONObject(data)
						.getJSONArray("homeworkInfos");
				int len = array.length();
				for (int i = 0; i < len; i++) {
					HomeworkItem item = new HomeworkItem();
					JSONObject obj = array.getJSONObject(i);
					item.id = obj.getString("homeworkID");
					item.title = obj.getString("homeworkTitle");
					item.authorId = obj.getString("homeworkPubAuthorId");
					item.authorName = obj.getString("homeworkPubAuthorName");
					item.time = obj.getString("homeworkPubTime");
					item.end = obj.getString("homeworkDeadline");
					// Only in student mode are the comment fields read, and the comment author id
					// is stored in cid.
					if (!isTeacher) {
						item.state = obj.getString("homeworkCommentStatus");
						item.body = obj.getString("homeworkCommentBody");
						item.date = obj.getString("homeworkCommentDate");
						item.cid = obj.getString("homeworkCommentAuthorId");
					}
					String content = obj.getString("homeworkContent");
					Document doc = Jsoup.parseBodyFragment(content);
					Element body = doc.body();
					item.content = body.text();

					list.add(item);
				}
				msg.arg1 = len;
			}
			handler.sendMessage(msg);
		} catch (Exception e) {
			Log.e("tag", e.toString());
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Posts the parameters through SendData and trims the reply text. Any exception, including a
	 * NullPointerException if no text comes back, reaches the caller's catch block and becomes
	 * that request's failure message.
	 */
	private String getData(String url, List<NameValuePair> params)
			throws Exception {
		String result = SendData.sendData(url, params, context, true);
		return result.trim();
	}
}
