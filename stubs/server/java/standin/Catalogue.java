/*
 * Stand-in for the institution's servers, for tests and the start: the account and catalogue side
 * (login, token check, server time, "my courses", the class market with its categories, class
 * detail, registration, joining a class, resources, class comments, students, teachers and
 * certificates). Every reply is computed from the data tables of InstitutionServer; paths are those
 * of com.jalnorio.whatykt.items.Urls and of the app's fixed "/fzxxzx/..." requests.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class Catalogue {

	static final String LOGIN = "/fzxxzx/terminalLogin.action";
	static final String CHECK_TOKEN = "/fzxxzx/checkToken.action";
	static final String SERVER_TIME = "/fzxxzx/getServerTime.jsp";
	static final String MY_COURSES = "/fzxxzx/courseInfo_getStudentCourse.action";
	static final String RECOMMOND = "/wtkt/recommond.action";
	static final String RECOMMOND_LIST = "/wtkt/recommondList.action";
	static final String RECOMMOND_TYPE = "/wtkt/recommondType.action";
	static final String ONE_COURSE_INFO = "/wtkt/oneCourseInfo.action";
	static final String REGIST = "/wtkt/regist.action";
	static final String JOIN = "/wtkt/join.action";
	static final String RESOURCE = "/wtkt/resource.action";
	static final String SCORE = "/wtkt/score.action";
	/** Students, teachers and certificates: one dispatcher on serviceName and modle/method. */
	static final String SERVICE = "/learning/service.action";

	/** Keys of one JGInfo entry that are copied from the site row ("" when the row lacks them). */
	static final String[] SITE_KEYS = { "JGID", "JGTitle", "JGURL", "JGProxyURL", "themeURL", "commitRecordAct",
			"selectCourseAct", "getSelectedCourseAct", "getRecCourseCategoryAct", "getRecCoursesAct", "getCourseMsgAct",
			"getPublicMsgAct", "commitDownloadTimeAct", "getSelectedCourseCategoryInfoAct", "isShowWaterMark" };

	/** Keys of one course of the "my courses" list, copied from the course row. */
	static final String[] COURSE_KEYS = { "opencourseId", "coursewareCode", "courseName", "iBookUrl", "coursePic",
			"downloadURL_android", "courseCategoryID", "courseCategoryName", "teacherInfo", "courseDetail",
			"courseTeacher", "courseTime", "videoroom", "endDatetime", "addTime", "downloadTime", "maxTime" };

	static void register(final InstitutionServer s) {
		s.handle(LOGIN, r -> login(s, r));
		s.handle(CHECK_TOKEN, r -> new JSONObject().put("success",
				s.passwordOk(r.get("studentID"), r.get("passwdMD5")) && s.tokenOk(r.get("studentID"), r.get("loginToken"))
						? "true" : "false"));
		s.handle(SERVER_TIME, r -> InstitutionServer.now());
		s.handle(MY_COURSES, r -> myCourses(s, r));
		s.handle(RECOMMOND, r -> recommond(s, r));
		s.handle(RECOMMOND_LIST, r -> recommondList(s, r));
		s.handle(RECOMMOND_TYPE, r -> recommondType(s, r));
		s.handle(ONE_COURSE_INFO, r -> oneCourseInfo(s, r));
		s.handle(REGIST, r -> regist(s, r));
		s.handle(JOIN, r -> join(s, r));
		s.handle(RESOURCE, r -> resource(s, r));
		s.handle(SCORE, r -> score(s, r));
		s.handle(SERVICE, r -> service(s, r));
	}

	static JSONObject fail(String errorInfo) throws Exception {
		return new JSONObject().put("success", "0").put("errorInfo", errorInfo);
	}

	static JSONObject ok() throws Exception {
		return new JSONObject().put("success", "1");
	}

	// E1: a wrong or unknown account gets loginStatus "0", which the app shows as refused.
	static Object login(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		JSONObject a = s.accountByLogin(r.get("username"));
		if (a == null || !a.getString("passwdMD5").equals(r.get("passwd")))
			return new JSONObject().put("loginStatus", "0");
		JSONArray jg = new JSONArray();
		JSONArray sites = a.getJSONArray("sites");
		for (int i = 0; i < sites.length(); i++) {
			JSONObject m = sites.getJSONObject(i);
			JSONObject site = s.find("sites", "JGID", m.getString("JGID"));
			JSONObject o = new JSONObject();
			for (String k : SITE_KEYS)
				o.put(k, site == null ? "" : site.optString(k));
			o.put("JGID", m.getString("JGID"));
			if (o.getString("isShowWaterMark").isEmpty())
				o.put("isShowWaterMark", "true");
			o.put("limitDevMax", m.optString("limitDevMax", "0"));
			o.put("userRole", m.optString("userRole", "1"));
			jg.put(o);
			// An account limited to one device gets a new token at each login: the device before is logged out.
			if (m.optString("limitDevMax").equals("1"))
				a.put("loginToken", "tok-" + a.getString("studentID") + "-" + s.posted(LOGIN).size());
		}
		return new JSONObject().put("loginStatus", "1").put("studentID", a.getString("studentID"))
				.put("loginToken", a.getString("loginToken")).put("nickName", a.getString("nickName"))
				.put("headphotoURL", a.getString("headphotoURL")).put("JGInfo", jg);
	}

	// E5: courses of the classes the student has joined (one class, one category, or all), paged.
	static Object myCourses(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		String id = r.get("studentID");
		if (!s.passwordOk(id, r.get("passwdMD5")) || !s.tokenOk(id, r.get("loginToken")))
			return fail("登录信息无效，请重新登录");
		String classId = r.get("trainingClassId"), category = r.get("courseCategoryId");
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (JSONObject c : s.rows("courses", null, null)) {
			String cls = c.getString("trainingClassId");
			if (s.inClass(id, cls) && (classId.isEmpty() || cls.equals(classId))
					&& (category.isEmpty() || c.getString("courseCategoryID").equals(category)))
				mine.add(c);
		}
		JSONArray out = new JSONArray();
		for (JSONObject c : InstitutionServer.page(mine, r.getInt("pageID", 1), r.getInt("pageNum", 20))) {
			JSONObject o = new JSONObject();
			for (String k : COURSE_KEYS)
				o.put(k, c.optString(k));
			int n = 0;
			for (JSONObject d : s.rows("downloads", "studentID", id))
				if (d.getString("opencourseId").equals(c.getString("opencourseId")))
					n += d.optInt("count", 1);
			o.put("downloadedTime", String.valueOf(n));
			out.put(o);
		}
		return new JSONObject().put("onlineCourses", out);
	}

	static List<JSONObject> classesOfSite(InstitutionServer s, String siteCode) {
		return s.rows("classes", "siteCode", siteCode);
	}

	// E29: the site's recommended classes, paged.
	static Object recommond(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject c : classesOfSite(s, r.get("siteCode")))
			if (c.optBoolean("recommend"))
				l.add(c);
		JSONArray items = new JSONArray();
		for (JSONObject c : InstitutionServer.page(l, r.getInt("pageID", 1), r.getInt("pageNum", 5)))
			items.put(new JSONObject().put("classId", c.getString("classId")).put("className", c.getString("className"))
					.put("classSCoverUrl", c.getString("classSCoverUrl")).put("classLCoverUrl", c.getString("classLCoverUrl")));
		return ok().put("items", items);
	}

	// E30: the site's classes of one category ("" = all), paged; an empty page is refused.
	static Object recommondList(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		String category = r.get("categoryId");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject c : classesOfSite(s, r.get("siteCode")))
			if (category.isEmpty() || c.getString("categoryId").equals(category))
				l.add(c);
		JSONArray items = new JSONArray();
		for (JSONObject c : InstitutionServer.page(l, r.getInt("pageID", 1), r.getInt("pageNum", 10))) {
			int[] rating = rating(s, c.getString("classId"));
			items.put(new JSONObject().put("classJGName", siteTitle(s, c.getString("siteCode")))
					.put("classId", c.getString("classId")).put("className", c.getString("className"))
					.put("classDetail", c.getString("classDetail"))
					.put("classStuNum", String.valueOf(s.rows("members", "classId", c.getString("classId")).size()))
					.put("classComStuNum", rating[0]).put("classComStarAvg", rating[1])
					.put("classSCoverUrl", c.getString("classSCoverUrl")).put("classLCoverUrl", c.getString("classLCoverUrl")));
		}
		// A page past the last one is refused with the text the app takes for "no more classes".
		if (items.length() == 0)
			return fail("数据库没有数据了");
		return ok().put("items", items);
	}

	// E31: the site's categories with their class counts.
	static Object recommondType(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		String site = r.get("siteCode");
		List<JSONObject> classes = classesOfSite(s, site);
		JSONArray infos = new JSONArray();
		for (JSONObject cat : s.rows("categories", "siteCode", site)) {
			int n = 0;
			for (JSONObject c : classes)
				if (c.getString("categoryId").equals(cat.getString("categoryId")))
					n++;
			infos.put(new JSONObject().put("categoryId", cat.getString("categoryId"))
					.put("categoryName", cat.getString("categoryName")).put("categoryNum", String.valueOf(n)));
		}
		return ok().put("totalClassNum", String.valueOf(classes.size())).put("categoryInfos", infos);
	}

	// E32: one class with its counts and site, and whether the student is in it.
	static Object oneCourseInfo(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		JSONObject c = s.find("classes", "classId", r.get("classId"));
		if (c == null)
			return fail("该课堂不存在");
		String id = c.getString("classId");
		JSONObject site = s.find("sites", "JGID", c.getString("siteCode"));
		int[] rating = rating(s, id);
		return ok().put("classId", id).put("isInclass", s.inClass(r.get("studentID"), id))
				.put("className", c.getString("className"))
				.put("classStuNum", String.valueOf(s.rows("members", "classId", id).size()))
				.put("classDetail", c.getString("classDetail")).put("classTestCode", c.getString("classTestCode"))
				.put("classCrsNum", s.rows("courses", "trainingClassId", id).size())
				.put("classSCoverUrl", c.getString("classSCoverUrl")).put("classLCoverUrl", c.getString("classLCoverUrl"))
				.put("classComStuNum", rating[0]).put("classComStarAvg", rating[1])
				.put("classCrsTestNum", c.getInt("classCrsTestNum"))
				.put("classAssessId", c.getString("classAssessId")).put("classAssessName", c.getString("classAssessName"))
				.put("classJGName", site == null ? "" : site.getString("JGTitle"))
				.put("classJGLogo", site == null ? "" : site.getString("logo"))
				.put("classJGDetail", site == null ? "" : site.getString("detail"))
				.put("classJGNote", site == null ? "" : site.getString("note"));
	}

	/** {number of top-level comments with a rating, their average on the 0-10 scale}. */
	static int[] rating(InstitutionServer s, String classId) {
		int n = 0, sum = 0;
		for (JSONObject m : s.rows("class_comments", "classId", classId))
			if (m.optString("replyTo").equals("0") && m.optInt("rating") > 0) {
				n++;
				sum += m.optInt("rating");
			}
		return new int[] { n, n == 0 ? 0 : Math.round(sum * 2f / n) };
	}

	static String siteTitle(InstitutionServer s, String siteCode) throws Exception {
		JSONObject site = s.find("sites", "JGID", siteCode);
		return site == null ? "" : site.getString("JGTitle");
	}

	// E33: a new account of the posted site, with the typed (plain) password stored as its MD5.
	static Object regist(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		String email = r.get("email").trim(), passwd = r.get("passwd");
		if (email.isEmpty() || passwd.isEmpty())
			return fail("邮箱和密码不能为空");
		if (s.accountByLogin(email) != null)
			return fail("该邮箱已被注册");
		String id = "stu" + (2000 + s.table("accounts").length());
		String nick = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
		s.add("accounts", new JSONObject().put("login", email).put("passwdMD5", InstitutionServer.md5(passwd))
				.put("studentID", id).put("loginToken", "tok-" + id).put("nickName", nick).put("headphotoURL", "")
				.put("sites", new JSONArray().put(new JSONObject().put("JGID", r.get("siteCode")).put("userRole", "1")
						.put("limitDevMax", "0")))
				.put("trueName", nick).put("male", "").put("email", email).put("loginNum", "0")
				.put("lastLoginDate", "").put("createDate", InstitutionServer.now())
				.put("updateDate", InstitutionServer.now()).put("avatar", "").put("followers", "").put("follow", ""));
		return ok();
	}

	// E34: the student joins the class (joining twice is fine).
	static Object join(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		String id = r.get("studentID"), classId = r.get("classId");
		if (s.account(id) == null)
			return fail("请先登录");
		if (s.find("classes", "classId", classId) == null)
			return fail("该课堂不存在");
		if (!s.inClass(id, classId))
			s.add("members", new JSONObject().put("studentID", id).put("classId", classId));
		return ok();
	}

	// E35: one stage per course of the class, with the course's tasks.
	static Object resource(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		if (s.find("classes", "classId", r.get("classId")) == null)
			return fail("该课堂不存在");
		JSONArray items = new JSONArray();
		for (JSONObject c : s.rows("courses", "trainingClassId", r.get("classId"))) {
			JSONArray tasks = c.optJSONArray("tasks");
			items.put(new JSONObject().put("openCourseId", c.getString("opencourseId"))
					.put("stage_examcode", c.optString("examCode")).put("stage_name", c.getString("courseName"))
					.put("stage_taskNum", String.valueOf(tasks == null ? 0 : tasks.length()))
					.put("stage_taskInfos", tasks == null ? new JSONArray() : tasks));
		}
		return ok().put("items", items);
	}

	// E36: the class's comments, paged, as a bare array.
	static Object score(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject m : InstitutionServer.page(s.rows("class_comments", "classId", r.get("projectCode")),
				r.getInt("pageNow", 1), r.getInt("pageSize", 10)))
			out.put(new JSONObject().put("author", m.getString("author")).put("content", m.getString("content"))
					.put("id", m.getString("id")).put("userKey", m.getString("userKey"))
					.put("rating", m.getInt("rating")).put("replyTo", m.getString("replyTo")));
		return out;
	}

	// E37-E39: GET service dispatcher.
	static Object service(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		String what = r.get("serviceName") + "/" + (r.params.containsKey("modle") ? r.get("modle") : r.get("method"));
		if (what.equals("wlktStudent/getStudentMapsByClassId"))
			return students(s, r);
		if (what.equals("wlktStudent/getTeachersByClassId"))
			return teachers(s, r);
		if (what.equals("wtktCertificate/getTraineeCertificateInfo"))
			return certificates(s, r);
		return new JSONObject().put("message", "unknown service " + what);
	}

	static Object students(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		List<JSONObject> members = s.rows("members", "classId", r.get("classId"));
		JSONArray items = new JSONArray();
		for (JSONObject m : InstitutionServer.page(members, r.getInt("page.curPage", 1), r.getInt("page.pageSize", 10))) {
			JSONObject a = s.account(m.getString("studentID"));
			if (a == null)
				continue;
			String avatar = a.optString("avatar");
			items.put(new JSONObject().put("loginId", a.getString("studentID")).put("trueName", a.optString("trueName"))
					.put("nickName", a.getString("nickName")).put("loginNum", a.optString("loginNum"))
					.put("lastLoginDate", a.optString("lastLoginDate")).put("ssoid", a.getString("login"))
					.put("male", a.optString("male")).put("followers", a.optString("followers"))
					.put("follow", a.optString("follow")).put("email", a.optString("email"))
					.put("avatar.type", avatar.isEmpty() ? "" : "png").put("avatar.original", avatar)
					.put("avatar.middle", avatar).put("avatar.small", avatar).put("avatar.big", avatar)
					.put("createDate", a.optString("createDate")).put("updateDate", a.optString("updateDate")));
		}
		return new JSONObject().put("message", "success").put("page", new JSONObject().put("items", items));
	}

	static Object teachers(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject t : s.rows("teachers", null, null)) {
			JSONArray ids = t.getJSONArray("classIds");
			boolean teaches = false;
			for (int i = 0; i < ids.length(); i++)
				teaches |= ids.getString(i).equals(r.get("classId"));
			if (!teaches)
				continue;
			list.put(new JSONObject().put("sex", t.getString("sex")).put("teacherType", t.getString("teacherType"))
					.put("avatar.middle", t.getString("avatar")).put("avatar.big", t.getString("avatar"))
					.put("positionalTitle", t.getString("positionalTitle")).put("name", t.getString("name"))
					.put("note", t.getString("note")).put("mobilePhone", t.getString("mobilePhone"))
					.put("workPlace", t.getString("workPlace")));
		}
		return new JSONObject().put("message", "success").put("teacherList", list);
	}

	static Object certificates(InstitutionServer s, InstitutionServer.Request r) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject c : s.rows("certificates", "classId", r.get("entityId"))) {
			JSONObject o = new JSONObject(c.toString());
			o.remove("classId");
			list.put(o);
		}
		return new JSONObject().put("certificates", list);
	}
}
