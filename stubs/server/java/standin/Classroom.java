/*
 * Stand-in for the institution's servers, for tests and the start: the classroom side (my course
 * categories, recommended courses, download counter, announcements, feedback, course forum,
 * study-record sync, course notices, homework, course comments, questions, push messages, the
 * study-time upload and the app's update check). Every reply is computed from the data tables of InstitutionServer
 * (forum, homework, inhomework, comments, notices, public_msgs, push_messages, questions,
 * question_replies) and from what the app posted; posts change the tables in memory only.
 * Feedback, study records, study time and devices are kept in in-memory tables of the same names.
 * The app's releases are the table versions (the last row of an apptype is the latest).
 * The per-site config (E44) is the static file files/wat/fzxxconfig/fzxxconfig.xml.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Classroom {

	static final String HW = "/snscomponent/interface/homework/";
	static final String ANSWER = "/snscomponent/interface/answer/";
	static final String PUBLIC_PAGE = "/fzxxzx/announcement/getWebSitePublicMsg/";

	public static void register(final InstitutionServer s) {
		s.handle("/fzxxzx/courseInfo_getStudentCourseCategoryInfo.action", r -> myCourseTypes(s, r));
		s.handle("/fzxxzx/courseInfo_getRecommendCourseAtCategoryID.action", r -> recommendCourses(s, r));
		s.handle("/fzxxzx/update_downloadTime.action", r -> downloadTime(s, r));
		s.handle("/fzxxzx/announcement/getWebSitePublicMsg.action", r -> publicMsgs(s, r));
		for (JSONObject m : s.rows("public_msgs", null, null)) {
			final String html = m.optString("html");
			s.handle(PUBLIC_PAGE + m.optString("publicMsgURL"),
					r -> new InstitutionServer.Reply(200, html.getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8"));
		}
		s.handle("/fzxxzx/getFeedback.action", r -> feedback(s, r));
		s.handle("/forum/queryCourseTopics.action", r -> topics(s, r));
		s.handle("/forum/queryForumBelongsTopic.action", r -> topicPosts(s, r));
		s.handle("/forum/postForumToTopic.action", r -> postReply(s, r));
		s.handle("/ue/update/zhanhui", r -> syncRecord(s, r));
		s.handle("/snscomponent/announcement/entity/noticelist.jsp", r -> notices(s, r));
		s.handle("/snscomponent/announcement/entity/noticeDetail.jsp", r -> noticeDetail(s, r));
		s.handle(HW + "homework_list.jsp", r -> homeworkList(s, r, false));
		s.handle(HW + "t_homework_list.jsp", r -> homeworkList(s, r, true));
		s.handle(HW + "inhomework_list.jsp", r -> handedInList(s, r, false));
		s.handle(HW + "t_inhomework_list.jsp", r -> handedInList(s, r, true));
		s.handle(HW + "inhomework_add.jsp", r -> handIn(s, r));
		s.handle(HW + "inhomework_delete.jsp", r -> deleteHandedIn(s, r));
		s.handle(HW + "t_homework_add.jsp", r -> addHomework(s, r));
		s.handle(HW + "t_homework_update.jsp", r -> updateHomework(s, r));
		s.handle(HW + "t_homework_delete.jsp", r -> deleteHomework(s, r));
		s.handle("/comment/addProject", r -> addProject(s, r));
		s.handle("/comment/addComment", r -> addComment(s, r));
		s.handle("/comment/queryAllComments", r -> comments(s, r));
		s.handle("/comment/addReply", r -> addCommentReply(s, r));
		s.handle(ANSWER + "question_list.jsp", r -> questions(s, r));
		s.handle(ANSWER + "reply_list.jsp", r -> questionReplies(s, r));
		s.handle(ANSWER + "question_add.jsp", r -> addQuestion(s, r));
		s.handle(ANSWER + "question_delete.jsp", r -> deleteQuestion(s, r));
		s.handle(ANSWER + "reply_add.jsp", r -> addQuestionReply(s, r));
		s.handle(ANSWER + "reply_delete.jsp", r -> deleteQuestionReply(s, r));
		s.handle("/site/updateDeviceInfo.action", r -> device(s, r));
		s.handle("/site/getMessageList.action", r -> messages(s, r));
		s.handle("/site/getMessageInfo.action", r -> message(s, r));
		s.handle("/myPlugins/onlineStudyTime_terminal.action", r -> studyTime(s, r));
		s.handle("/fzxxzx/checkVersion.action", r -> latestVersion(s, r));
	}

	// ---- accounts ----

	/** The account's entry for the site (JGID, userRole...), or null when it is not on that site. */
	static JSONObject siteOf(InstitutionServer s, String studentID, String site) {
		JSONObject a = s.account(studentID);
		JSONArray sites = a == null ? null : a.optJSONArray("sites");
		for (int i = 0; sites != null && i < sites.length(); i++)
			if (sites.optJSONObject(i).optString("JGID").equals(site))
				return sites.optJSONObject(i);
		return null;
	}

	static boolean isTeacher(InstitutionServer s, String studentID, String site) {
		JSONObject m = siteOf(s, studentID, site);
		return m != null && !m.optString("userRole", "1").equals("1");
	}

	/** studentID + passwdMD5 + loginToken, as the fzxxzx requests send them. */
	static boolean fullAuth(InstitutionServer s, InstitutionServer.Request r) {
		String id = r.get("studentID");
		return s.passwordOk(id, r.get("passwdMD5")) && s.tokenOk(id, r.get("loginToken"))
				&& siteOf(s, id, r.get("siteCode")) != null;
	}

	/** loginId + passwdMD5, as homework and questions send them. */
	static boolean portalAuth(InstitutionServer s, InstitutionServer.Request r) {
		return s.passwordOk(r.get("loginId"), r.get("passwdMD5")) && siteOf(s, r.get("loginId"), r.get("siteCode")) != null;
	}

	static String nameOf(InstitutionServer s, String studentID) {
		JSONObject a = s.account(studentID);
		return a == null || a.optString("nickName").isEmpty() ? studentID : a.optString("nickName");
	}

	static JSONObject refused() throws Exception {
		return new JSONObject().put("success", "false").put("errorInfo", "登录信息无效，请重新登录");
	}

	// ---- tables ----

	/** A new id prefix+n not yet used under key in the table. */
	static String newId(InstitutionServer s, String table, String key, String prefix) {
		int n = s.table(table).length() + 1;
		while (s.find(table, key, prefix + n) != null)
			n++;
		return prefix + n;
	}

	static void remove(InstitutionServer s, String table, JSONObject row) {
		JSONArray t = s.table(table);
		for (int i = t.length() - 1; i >= 0; i--)
			if (t.opt(i) == row)
				t.remove(i);
	}

	/** Rows where every key equals its value. */
	static List<JSONObject> where(InstitutionServer s, String table, String... keyValues) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject o : s.rows(table, null, null)) {
			boolean all = true;
			for (int i = 0; i < keyValues.length; i += 2)
				all &= o.optString(keyValues[i]).equals(keyValues[i + 1]);
			if (all)
				l.add(o);
		}
		return l;
	}

	/** A copy of the row holding only the keys (missing ones as ""). */
	static JSONObject pick(JSONObject row, String... keys) throws Exception {
		JSONObject o = new JSONObject();
		for (String k : keys)
			o.put(k, row.optString(k));
		return o;
	}

	// ---- E4, E6, E7: course categories, recommended courses, download counter ----

	static Object myCourseTypes(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!fullAuth(s, r))
			return refused();
		String id = r.get("studentID");
		Map<String, String> categories = new LinkedHashMap<String, String>();
		JSONArray classes = new JSONArray();
		for (JSONObject c : s.rows("classes", "siteCode", r.get("siteCode"))) {
			if (!s.inClass(id, c.optString("classId")))
				continue;
			classes.put(new JSONObject().put("trainingClassId", c.optString("classId")).put("trainingClassName",
					c.optString("className")));
			for (JSONObject course : s.rows("courses", "trainingClassId", c.optString("classId")))
				categories.put(course.optString("courseCategoryID"), course.optString("courseCategoryName"));
		}
		JSONArray cats = new JSONArray();
		for (Map.Entry<String, String> e : categories.entrySet())
			cats.put(new JSONObject().put("courseCategoryID", e.getKey()).put("courseCategoryName", e.getValue()));
		return new JSONObject().put("courseCategoryIds", cats).put("trainingClassIds", classes);
	}

	/** Courses of the site's recommended classes in category_id ("" = all), paged. */
	static Object recommendCourses(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!fullAuth(s, r))
			return refused();
		String id = r.get("studentID"), category = r.get("category_id");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject c : s.rows("classes", "siteCode", r.get("siteCode")))
			if (c.optBoolean("recommend"))
				for (JSONObject course : s.rows("courses", "trainingClassId", c.optString("classId")))
					if (category.isEmpty() || course.optString("courseCategoryID").equals(category))
						l.add(course);
		JSONArray out = new JSONArray();
		for (JSONObject c : InstitutionServer.page(l, r.getInt("pageID", 1), r.getInt("pageNum", 20))) {
			JSONObject o = pick(c, Catalogue.COURSE_KEYS);
			o.put("downloadedTime", String.valueOf(downloads(s, id, c.optString("opencourseId"))));
			out.put(o);
		}
		return new JSONObject().put("onlineCourses", out);
	}

	static int downloads(InstitutionServer s, String studentID, String opencourseId) {
		int n = 0;
		for (JSONObject d : where(s, "downloads", "studentID", studentID, "opencourseId", opencourseId))
			n += d.optInt("count", 1);
		return n;
	}

	static Object downloadTime(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!fullAuth(s, r))
			return refused();
		JSONObject course = s.find("courses", "opencourseId", r.get("openCourseId"));
		if (course == null)
			return new JSONObject().put("success", "false").put("errorInfo", "课程不存在");
		int max = course.optString("downloadTime").isEmpty() ? Integer.MAX_VALUE : course.optInt("downloadTime");
		int used = downloads(s, r.get("studentID"), r.get("openCourseId"));
		if (used >= max)
			return new JSONObject().put("success", "false").put("errorInfo", "下载次数已用完");
		s.add("downloads", new JSONObject().put("studentID", r.get("studentID")).put("opencourseId", r.get("openCourseId"))
				.put("count", 1));
		return new JSONObject().put("success", "true").put("downloadedTime", String.valueOf(used + 1));
	}

	// ---- E8, E9: announcements, feedback ----

	static Object publicMsgs(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!fullAuth(s, r))
			return refused();
		JSONArray out = new JSONArray();
		for (JSONObject m : InstitutionServer.page(s.rows("public_msgs", "siteCode", r.get("siteCode")),
				r.getInt("pageID", 1), r.getInt("pageNum", 20)))
			out.put(pick(m, "publicMsgURL", "publicMsgTitle", "publicMsgPubAuthor", "publicMsgPubTime"));
		return new JSONObject().put("publicMsgInfos", out);
	}

	static Object feedback(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!fullAuth(s, r))
			return refused();
		s.add("feedback", new JSONObject().put("studentID", r.get("studentID")).put("siteCode", r.get("siteCode"))
				.put("fbTitle", r.get("fbTitle")).put("fbContent", r.get("fbContent")).put("apptype", r.get("apptype"))
				.put("time", InstitutionServer.now()));
		return new JSONObject().put("success", "true");
	}

	// ---- E10-E12: course forum (username + loginToken) ----

	static boolean forumAuth(InstitutionServer s, InstitutionServer.Request r) {
		return s.tokenOk(r.get("username"), r.get("loginToken")) && siteOf(s, r.get("username"), r.get("siteCode")) != null;
	}

	static List<JSONObject> repliesOf(InstitutionServer s, String course, String topic) {
		return where(s, "forum", "applicationId", course, "replyTo", topic);
	}

	static Object topics(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!forumAuth(s, r))
			return new JSONObject().put("success", false).put("errorInfo", "登录信息无效");
		JSONArray out = new JSONArray();
		for (JSONObject t : repliesOf(s, r.get("applicationId"), "")) {
			List<JSONObject> replies = repliesOf(s, r.get("applicationId"), t.optString("forumId"));
			JSONObject last = replies.isEmpty() ? t : replies.get(replies.size() - 1);
			out.put(pick(t, "forumId", "title", "username", "postTime", "content")
					.put("lastReplyUserName", last.optString("username")).put("lastReplyTime", last.optString("postTime"))
					.put("reNum", String.valueOf(replies.size())));
		}
		return new JSONObject().put("forumTopics", out);
	}

	/** The topic post first, then its replies, oldest first; paged by curPageNum/pageNum. */
	static Object topicPosts(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!forumAuth(s, r))
			return new JSONObject().put("success", false).put("errorInfo", "登录信息无效");
		List<JSONObject> topic = where(s, "forum", "applicationId", r.get("applicationId"), "forumId", r.get("forumId"),
				"replyTo", "");
		if (topic.isEmpty())
			return "{}";
		List<JSONObject> posts = new ArrayList<JSONObject>(topic);
		posts.addAll(repliesOf(s, r.get("applicationId"), r.get("forumId")));
		JSONArray out = new JSONArray();
		for (JSONObject p : InstitutionServer.page(posts, r.getInt("curPageNum", 1), r.getInt("pageNum", 20)))
			out.put(pick(p, "forumId", "title", "username", "postTime", "content"));
		return new JSONObject().put("topicPosts", out);
	}

	static Object postReply(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		List<JSONObject> topic = where(s, "forum", "applicationId", r.get("applicationId"), "forumId", r.get("replyTo"),
				"replyTo", "");
		if (!forumAuth(s, r) || topic.isEmpty() || r.get("content").trim().isEmpty())
			return new JSONObject().put("success", false);
		String id = newId(s, "forum", "forumId", "f");
		String name = r.get("nickname").isEmpty() ? r.get("username") : r.get("nickname");
		s.add("forum", new JSONObject().put("applicationId", r.get("applicationId")).put("forumId", id)
				.put("replyTo", r.get("replyTo")).put("title", "Re: " + topic.get(0).optString("title"))
				.put("username", name).put("userID", r.get("username")).put("postTime", InstitutionServer.now())
				.put("content", r.get("content")));
		return new JSONObject().put("success", true).put("forumId", id);
	}

	// ---- E13: study-record sync ----

	/**
	 * message is "[" + the percent-encoded record + "]" (form-decoded already); the record is stored
	 * per site, student and course and sent back as rows[0].
	 */
	static Object syncRecord(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		String site = r.get("website"), id = r.get("studentid"), course = r.get("courseid");
		if (!r.get("command").equals("updatescorm") || siteOf(s, id, site) == null
				|| s.find("courses", "coursewareCode", course) == null)
			return new JSONObject().put("failure", "true").put("success", "false").put("errorInfo", "无效的学习记录请求");
		JSONObject record;
		try {
			String m = r.get("message").trim();
			record = new JSONObject(URLDecoder.decode(m.substring(1, m.length() - 1), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return new JSONObject().put("failure", "true").put("success", "false").put("errorInfo", "学习记录格式错误");
		}
		for (JSONObject old : where(s, "records", "website", site, "studentid", id, "courseid", course))
			remove(s, "records", old);
		s.add("records", new JSONObject().put("website", site).put("studentid", id).put("courseid", course)
				.put("record", record).put("time", InstitutionServer.now()));
		return new JSONObject().put("success", "true").put("rows", new JSONArray().put(record));
	}

	// ---- E14, E15: course notices ----

	static Object notices(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (siteOf(s, r.get("username"), r.get("JGID")) == null)
			return refused();
		JSONArray out = new JSONArray();
		for (JSONObject n : InstitutionServer.page(s.rows("notices", "courseID", r.get("courseID")), r.getInt("pageID", 1),
				r.getInt("pageNum", 20)))
			out.put(pick(n, "courseMsgTitle", "courseMsgPubAuthor", "courseMsgPubTime", "courseMsgID"));
		return new JSONObject().put("courseMsgInfos", out);
	}

	static Object noticeDetail(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		JSONObject n = s.find("notices", "courseMsgID", r.get("id"));
		if (n == null)
			return new JSONObject().put("errorInfo", "通知不存在");
		return new JSONObject().put("body", n.optString("body"));
	}

	// ---- E16-E24: homework (loginId + passwdMD5) ----

	static final String[] HOMEWORK_KEYS = { "homeworkID", "homeworkTitle", "homeworkPubAuthorId",
			"homeworkPubAuthorName", "homeworkPubTime", "homeworkDeadline", "homeworkContent" };
	static final String[] HANDED_IN_KEYS = { "inhomeworkID", "inhomeworkTitle", "inhomeworkContent",
			"inhomeworkPubAuthorID", "inhomeworkPubAuthorName", "inhomeworkPubTime", "inhomeworkStatus",
			"inhomeworkScore", "inhomeworkReply" };

	static JSONObject infos(String info) throws Exception {
		return new JSONObject().put("Infos", new JSONArray().put(new JSONObject().put("Info", info)));
	}

	static Object homeworkList(InstitutionServer s, InstitutionServer.Request r, boolean teacher) throws Exception {
		String id = r.get("loginId");
		if (!portalAuth(s, r) || (teacher && !isTeacher(s, id, r.get("siteCode"))))
			return new JSONObject().put("Info", "用户验证失败");
		List<JSONObject> all = s.rows("homework", "opencourseId", r.get("opencourseId"));
		JSONArray out = new JSONArray();
		for (JSONObject h : InstitutionServer.page(all, r.getInt("pageID", 1), r.getInt("pageNum", 20))) {
			JSONObject o = pick(h, HOMEWORK_KEYS);
			if (!teacher) {
				// the student's own latest hand-in: "0" none, "1" handed in, "2" marked
				List<JSONObject> mine = where(s, "inhomework", "homeworkId", h.optString("homeworkID"),
						"inhomeworkPubAuthorID", id);
				JSONObject last = mine.isEmpty() ? null : mine.get(mine.size() - 1);
				o.put("homeworkCommentStatus", last == null ? "0" : last.optString("inhomeworkStatus").equals("1") ? "2" : "1");
				o.put("homeworkCommentBody", last == null ? "" : last.optString("inhomeworkReply"));
				o.put("homeworkCommentDate", last == null ? "" : last.optString("inhomeworkPubTime"));
				o.put("homeworkCommentAuthorId", last == null ? "" : id);
			}
			out.put(o);
		}
		if (teacher)
			return out.length() == 0 ? infos("暂无作业") : new JSONObject().put("Infos", out);
		return new JSONObject().put("homeworkInfos", out);
	}

	static Object handedInList(InstitutionServer s, InstitutionServer.Request r, boolean teacher) throws Exception {
		if (!portalAuth(s, r) || (teacher && !isTeacher(s, r.get("loginId"), r.get("siteCode"))))
			return new JSONObject().put("Info", "用户验证失败");
		JSONArray out = new JSONArray();
		for (JSONObject h : InstitutionServer.page(s.rows("inhomework", "homeworkId", r.get("homeworkId")),
				r.getInt("pageID", 1), r.getInt("pageNum", 20)))
			out.put(pick(h, HANDED_IN_KEYS));
		if (teacher)
			return out.length() == 0 ? infos("暂无提交") : new JSONObject().put("Infos", out);
		return new JSONObject().put("inhomeworkInfos", out);
	}

	static JSONObject handInReply(String code, String info) throws Exception {
		return new JSONObject().put("addInHomeworkInfos",
				new JSONArray().put(new JSONObject().put("addInHomeworkCode", code).put("addInHomeworkInfo", info)));
	}

	static Object handIn(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!portalAuth(s, r))
			return handInReply("0", "用户验证失败");
		JSONObject h = s.find("homework", "homeworkID", r.get("homeworkId"));
		if (h == null || !h.optString("opencourseId").equals(r.get("opencourseId")))
			return handInReply("0", "作业不存在");
		if (r.get("inhomeworkContent").trim().isEmpty())
			return handInReply("0", "内容不能为空");
		String id = r.get("loginId");
		s.add("inhomework", new JSONObject().put("homeworkId", h.optString("homeworkID"))
				.put("opencourseId", h.optString("opencourseId")).put("inhomeworkID", newId(s, "inhomework", "inhomeworkID", "ih"))
				.put("inhomeworkTitle", "Re: " + h.optString("homeworkTitle")).put("inhomeworkContent", r.get("inhomeworkContent"))
				.put("inhomeworkPubAuthorID", id).put("inhomeworkPubAuthorName", nameOf(s, id))
				.put("inhomeworkPubTime", InstitutionServer.now()).put("inhomeworkStatus", "0").put("inhomeworkScore", "")
				.put("inhomeworkReply", ""));
		return handInReply("1", "提交成功");
	}

	static JSONObject deleteHandInReply(String code, String info) throws Exception {
		return new JSONObject().put("deleteInHomeworkInfos",
				new JSONArray().put(new JSONObject().put("deleteInHomeworkCode", code).put("deleteInHomeworkInfo", info)));
	}

	/** The author, or a teacher of the site, may delete a hand-in. */
	static Object deleteHandedIn(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!portalAuth(s, r))
			return deleteHandInReply("0", "用户验证失败");
		List<JSONObject> l = where(s, "inhomework", "inhomeworkID", r.get("inhomeworkId"), "homeworkId", r.get("homeworkId"));
		if (l.isEmpty())
			return deleteHandInReply("0", "提交的作业不存在");
		String id = r.get("loginId");
		if (!l.get(0).optString("inhomeworkPubAuthorID").equals(id) && !isTeacher(s, id, r.get("siteCode")))
			return deleteHandInReply("0", "只能删除自己提交的作业");
		remove(s, "inhomework", l.get(0));
		return deleteHandInReply("1", "删除成功");
	}

	static Object addHomework(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!portalAuth(s, r) || !isTeacher(s, r.get("loginId"), r.get("siteCode")))
			return infos("没有布置作业的权限");
		if (s.find("courses", "opencourseId", r.get("opencourseId")) == null)
			return infos("课程不存在");
		if (r.get("homeworkTitle").trim().isEmpty())
			return infos("标题不能为空");
		s.add("homework", new JSONObject().put("opencourseId", r.get("opencourseId"))
				.put("homeworkID", newId(s, "homework", "homeworkID", "hw")).put("homeworkTitle", r.get("homeworkTitle"))
				.put("homeworkPubAuthorId", r.get("loginId")).put("homeworkPubAuthorName", r.get("homeworkPubAuthor"))
				.put("homeworkPubTime", InstitutionServer.now()).put("homeworkDeadline", r.get("homeworkDeadline"))
				.put("homeworkContent", r.get("homeworkContent")));
		return infos("添加成功");
	}

	static Object updateHomework(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!portalAuth(s, r) || !isTeacher(s, r.get("loginId"), r.get("siteCode")))
			return updateRefused("没有修改作业的权限");
		JSONObject h = s.find("homework", "homeworkID", r.get("homeworkId"));
		if (h == null)
			return updateRefused("作业不存在");
		h.put("homeworkTitle", r.get("homeworkTitle")).put("homeworkContent", r.get("homeworkContent"))
				.put("homeworkDeadline", r.get("homeworkDeadline"));
		return infos("更新成功");
	}

	/** isOk is the text the app shows when an update fails. */
	static JSONObject updateRefused(String why) throws Exception {
		return new JSONObject().put("Infos", new JSONArray().put(new JSONObject().put("Info", "更新失败").put("isOk", why)));
	}

	static Object deleteHomework(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!portalAuth(s, r) || !isTeacher(s, r.get("loginId"), r.get("siteCode")))
			return infos("没有删除作业的权限");
		List<JSONObject> l = where(s, "homework", "homeworkID", r.get("homeworkId"), "opencourseId", r.get("opencourseId"));
		if (l.isEmpty())
			return infos("作业不存在");
		remove(s, "homework", l.get(0));
		for (JSONObject h : s.rows("inhomework", "homeworkId", r.get("homeworkId")))
			remove(s, "inhomework", h);
		return infos("删除成功");
	}

	// ---- E25-E28: course comments (JSON posts; the account is the author) ----

	static Object addProject(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		JSONObject p = new JSONObject(r.body);
		if (where(s, "comment_projects", "code", p.optString("code"), "siteCode", p.optString("siteCode")).isEmpty())
			s.add("comment_projects", p);
		return new JSONObject().put("success", true).put("code", p.optString("code"));
	}

	/** A refusal is an empty reply, which the app reports as not sent. */
	static Object addComment(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		JSONObject c = new JSONObject(r.body);
		String author = c.optString("author"), site = c.optString("siteCode");
		JSONObject project = c.optJSONObject("project");
		int rating = c.optInt("rating");
		if (siteOf(s, author, site) == null || project == null || rating < 1 || rating > 5)
			return "";
		JSONObject row = new JSONObject().put("projectCode", project.optString("code")).put("siteCode", site)
				.put("id", newId(s, "comments", "id", "c")).put("author", author).put("content", c.optString("content"))
				.put("sendDate", InstitutionServer.now()).put("rating", rating).put("replyTo", "0");
		s.add("comments", row);
		return pick(row, "sendDate", "id", "replyTo").put("rating", rating);
	}

	static Object comments(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject c : where(s, "comments", "projectCode", r.get("projectCode"), "siteCode", r.get("siteCode")))
			out.put(pick(c, "author", "content", "sendDate", "id", "replyTo").put("rating", c.optInt("rating")));
		return out;
	}

	static Object addCommentReply(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		JSONObject c = new JSONObject(r.body);
		String author = c.optString("author"), site = c.optString("siteCode");
		JSONObject project = c.optJSONObject("project");
		if (siteOf(s, author, site) == null || project == null
				|| where(s, "comments", "projectCode", project.optString("code"), "id", c.optString("replyTo")).isEmpty())
			return "";
		JSONObject row = new JSONObject().put("projectCode", project.optString("code")).put("siteCode", site)
				.put("id", newId(s, "comments", "id", "c")).put("author", author).put("content", c.optString("content"))
				.put("sendDate", InstitutionServer.now()).put("rating", 0).put("replyTo", c.optString("replyTo"));
		s.add("comments", row);
		return pick(row, "sendDate", "id", "replyTo");
	}

	// ---- questions (fz.autrack.com.util.Answer; loginId + passwdMD5) ----

	static JSONObject answer(String code, String info) throws Exception {
		return new JSONObject().put("code", code).put("info", info);
	}

	/** Newest first. */
	static Object questions(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!portalAuth(s, r))
			return answer("0", "用户验证失败");
		List<JSONObject> l = s.rows("questions", "opencourseId", r.get("opencourseId"));
		Collections.sort(l, (a, b) -> b.optString("questionPubTime").compareTo(a.optString("questionPubTime")));
		JSONArray out = new JSONArray();
		for (JSONObject q : InstitutionServer.page(l, r.getInt("pageID", 1), r.getInt("pageNum", 20)))
			out.put(pick(q, "questionID", "questionTitle", "questionPubAuthorName", "questionPubTime", "questionType",
					"questionContent"));
		return new JSONObject().put("questionInfos", out);
	}

	static Object questionReplies(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!portalAuth(s, r))
			return answer("0", "用户验证失败");
		JSONArray out = new JSONArray();
		for (JSONObject q : InstitutionServer.page(s.rows("question_replies", "questionId", r.get("questionId")),
				r.getInt("pageID", 1), r.getInt("pageNum", 20)))
			out.put(pick(q, "replyID", "replyPubAuthorName", "replyPubTime", "replyContent"));
		return new JSONObject().put("replyInfos", out);
	}

	static Object addQuestion(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!portalAuth(s, r))
			return answer("0", "用户验证失败");
		if (s.find("courses", "opencourseId", r.get("opencourseId")) == null)
			return answer("0", "课程不存在");
		if (r.get("questionTitle").trim().isEmpty())
			return answer("0", "标题不能为空");
		String id = r.get("loginId");
		s.add("questions", new JSONObject().put("opencourseId", r.get("opencourseId"))
				.put("questionID", newId(s, "questions", "questionID", "q")).put("questionTitle", r.get("questionTitle"))
				.put("questionContent", r.get("questionContent")).put("questionKeyword", r.get("questionKeyword"))
				.put("questionType", r.get("questionType")).put("questionPubAuthor", id)
				.put("questionPubAuthorName", nameOf(s, id)).put("questionPubTime", InstitutionServer.now()));
		return answer("1", "提问成功");
	}

	/** The asker, or a teacher of the site, may delete a question (with its replies). */
	static Object deleteQuestion(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!portalAuth(s, r))
			return answer("0", "用户验证失败");
		List<JSONObject> l = where(s, "questions", "questionID", r.get("questionId"), "opencourseId", r.get("opencourseId"));
		if (l.isEmpty())
			return answer("0", "问题不存在");
		String id = r.get("loginId");
		if (!l.get(0).optString("questionPubAuthor").equals(id) && !isTeacher(s, id, r.get("siteCode")))
			return answer("0", "只能删除自己的问题");
		remove(s, "questions", l.get(0));
		for (JSONObject q : s.rows("question_replies", "questionId", r.get("questionId")))
			remove(s, "question_replies", q);
		return answer("1", "删除成功");
	}

	static Object addQuestionReply(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!portalAuth(s, r))
			return answer("0", "用户验证失败");
		if (where(s, "questions", "questionID", r.get("questionId"), "opencourseId", r.get("opencourseId")).isEmpty())
			return answer("0", "问题不存在");
		if (r.get("replyContent").trim().isEmpty())
			return answer("0", "回复不能为空");
		String id = r.get("loginId");
		s.add("question_replies", new JSONObject().put("questionId", r.get("questionId"))
				.put("replyID", newId(s, "question_replies", "replyID", "qr")).put("replyContent", r.get("replyContent"))
				.put("replyPubAuthor", id).put("replyPubAuthorName", nameOf(s, id))
				.put("replyPubTime", InstitutionServer.now()));
		return answer("1", "回复成功");
	}

	static Object deleteQuestionReply(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!portalAuth(s, r))
			return answer("0", "用户验证失败");
		List<JSONObject> l = where(s, "question_replies", "replyID", r.get("replyId"), "questionId", r.get("questionId"));
		if (l.isEmpty())
			return answer("0", "回复不存在");
		String id = r.get("loginId");
		if (!l.get(0).optString("replyPubAuthor").equals(id) && !isTeacher(s, id, r.get("siteCode")))
			return answer("0", "只能删除自己的回复");
		remove(s, "question_replies", l.get(0));
		return answer("1", "删除成功");
	}

	// ---- E40-E42: push message centre ----

	static Object device(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (siteOf(s, r.get("userID"), r.get("siteCode")) == null)
			return refused();
		for (JSONObject d : s.rows("devices", "userID", r.get("userID")))
			remove(s, "devices", d);
		s.add("devices", new JSONObject().put("userID", r.get("userID")).put("siteCode", r.get("siteCode"))
				.put("alias", r.get("alias")).put("appType", r.get("appType")));
		return new JSONObject().put("success", "true");
	}

	static JSONObject messageOut(JSONObject m) throws Exception {
		return pick(m, "msgId", "msgTitle", "msgDate", "msgAuthor", "msgContent").put("msgRead", m.optBoolean("msgRead"));
	}

	static Object messages(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!s.tokenOk(r.get("userID"), r.get("loginToken")))
			return refused();
		JSONArray out = new JSONArray();
		for (JSONObject m : where(s, "push_messages", "userID", r.get("userID"), "siteCode", r.get("siteCode")))
			out.put(messageOut(m));
		return new JSONObject().put("messages", out);
	}

	static Object message(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (!s.tokenOk(r.get("userID"), r.get("loginToken")))
			return refused();
		List<JSONObject> l = where(s, "push_messages", "userID", r.get("userID"), "msgId", r.get("msgId"));
		return l.isEmpty() ? new JSONObject().put("errorInfo", "消息不存在") : messageOut(l.get(0));
	}

	// ---- E43: study time ----

	/** info is the app's RecordInfo file; the user is LoggedInfo.userName (the login name) on LoggedInfo.siteCode. */
	static Object studyTime(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		JSONObject info;
		try {
			info = new JSONObject(r.get("info")).getJSONObject("RecordInfo");
		} catch (Exception e) {
			return new JSONObject().put("success", "false").put("errorInfo", "格式错误");
		}
		JSONObject logged = info.optJSONObject("LoggedInfo"), time = info.optJSONObject("TimeCountInfo");
		JSONObject a = logged == null ? null : s.accountByLogin(logged.optString("userName"));
		if (a == null || time == null || siteOf(s, a.optString("studentID"), logged.optString("siteCode")) == null)
			return new JSONObject().put("success", "false").put("errorInfo", "用户不存在");
		int seconds;
		try {
			seconds = Integer.parseInt(time.optString("timecountDuration").trim());
		} catch (NumberFormatException e) {
			return new JSONObject().put("success", "false").put("errorInfo", "时长错误");
		}
		s.add("study_times", new JSONObject().put("studentID", a.optString("studentID"))
				.put("userName", logged.optString("userName")).put("siteCode", logged.optString("siteCode"))
				.put("deviceID", logged.optString("deviceID")).put("timecountBegin", time.optString("timecountBegin"))
				.put("timecountDuration", seconds).put("received", InstitutionServer.now()));
		return new JSONObject().put("success", "true");
	}

	// ---- the app's update check ----

	static Object latestVersion(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		List<JSONObject> l = s.rows("versions", "apptype", r.get("apptype"));
		if (l.isEmpty())
			return new JSONObject().put("success", "false").put("errorInfo", "没有该类应用的版本");
		return pick(l.get(l.size() - 1), "versionCode", "versionName", "url");
	}
}
