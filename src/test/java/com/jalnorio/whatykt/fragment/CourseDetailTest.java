/*
 * Walks the course detail that opens over the main screen's list: its fields, the pages behind
 * each entry and the next button that chains them, picture downloads that fail, joining as guest
 * and as a logged-in user, the classroom started for request code 1, and the back key through the
 * layers. top(main) is the content frame's last child, so after opening a course it is the detail
 * and after back the list again. Tests needing a refusing server route through a second one and
 * point the proxy back at the shared server in finally. Urls.list holds the joined classes in
 * memory; tests clear it or check it empty.
 */
package com.jalnorio.whatykt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.Urls;
import com.jalnorio.whatykt.ui.LeftAndRightActivity;
import com.jalnorio.whatykt.ui.LoginActivity;

import fz.autrack.com.ui.MainFragmentActivity;
import standin.InstitutionServer;

public class CourseDetailTest extends MainScreenJob {

	/**
	 * Path of the join request; counting posted joins before and after a tap shows whether the tap
	 * sent anything.
	 */
	static final String JOIN = "/wtkt/join.action";

	static View join(LeftAndRightActivity main) {
		return top(main).findViewById(R.id.join);
	}

	static String joinText(LeftAndRightActivity main) {
		return ((TextView) join(main)).getText().toString();
	}

	/** Taps a view of the detail and waits for the page it opens to show those texts. */
	static void tapUntil(LeftAndRightActivity main, View tap, String... shows) {
		// shown() joins the visible texts of top with newlines, so each expected string may span
		// several views, as in the next-page walk below.
		tap.performClick();
		waitFor("a page showing " + String.join(", ", shows), () -> {
			String s = shown(top(main));
			for (String one : shows) {
				if (!s.contains(one)) {
					return false;
				}
			}
			return true;
		});
	}

	/** The row of the detail list's teacher of that name. */
	static View teacherRow(LeftAndRightActivity main, String name) {
		ViewGroup rows = (ViewGroup) top(main).findViewById(R.id.list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (text(rows.getChildAt(i), R.id.teacher).equals(name)) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError("no teacher " + name);
	}

	@Test
	public void detailShowsTheClassAndWalksItsPages() {
		LeftAndRightActivity main = guest();
		openCourse(main, "Java 程序设计入门");
		View d = top(main);
		assertEquals("Java 程序设计入门：从零开始，循序渐进，配有练习和考核。", text(d, R.id.des));
		// Five counters joined by spaces are compared in one assertion, so a mismatch shows all of
		// them at once.
		assertEquals("3 3 4.5 2 2", text(d, R.id.num) + " " + text(d, R.id.score_num) + " " + text(d, R.id.score)
				+ " " + text(d, R.id.study_num) + " " + text(d, R.id.test_num));
		assertEquals("样板学堂 专业培训机构", text(d, R.id.site) + " " + text(d, R.id.site_note));
		// The certificate and teachers arrive after the detail itself, so they are waited for
		// rather than asserted.
		waitFor("the certificate and teachers", () -> text(d, R.id.zheng_des).equals("完成全部课程并通过考核后颁发结业证书。")
				&& shown(d).contains("李明\n高级讲师\n") && shown(d).contains("王芳\n讲师\n"));
		waitFor("the site logo and teacher pictures", () -> pictureWidth(d.findViewById(R.id.image)) == 64
				&& pictureWidth(teacherRow(main, "王芳").findViewById(R.id.icon)) == 96);

		// each entry opens its page, whose back button returns to the detail list
		int[] entries = { R.id.toDes, R.id.toNum, R.id.toScore, R.id.toRes, R.id.toZheng, R.id.toSite };
		// Paired by index with entries; after each page the back button must bring back the
		// detail, recognised by its heading text.
		String[] pages = { "课程介绍", "共3人", "课程评价", "课程资源", "证书--", "机构" };
		for (int i = 0; i < entries.length; i++) {
			tapUntil(main, top(main).findViewById(entries[i]), pages[i]);
			tapUntil(main, top(main).findViewById(R.id.back), "课程简介");
		}
		// (2/2) marks the second of the class's two teachers.
		tapUntil(main, teacherRow(main, "王芳"), "导师--王芳 (2/2)");
		tapUntil(main, top(main).findViewById(R.id.back), "课程简介");

		// next walks description, students, comments, resources, certificates, teachers, site
		tapUntil(main, top(main).findViewById(R.id.toDes), "课程介绍\n下一页\nJava 程序设计入门：从零开始");
		tapUntil(main, top(main).findViewById(R.id.next), "共3人", "李四", "小王", "赵六");
		waitFor("the students' pictures", () -> pictureWidth(top(main).findViewById(R.id.icon)) == 96);
		tapUntil(main, top(main).findViewById(R.id.next), "3.\n  赵六\n对2楼说：\n同意，练习偏少。\n");
		tapUntil(main, top(main).findViewById(R.id.next), "阶段1\nJava 语言基础\n3\n阶段2\n面向对象编程\n2\n");
		tapUntil(main, top(main).findViewById(R.id.next), "证书--Java 程序设计结业证书 (1/2)");
		assertTrue(shown(top(main)).contains("完成全部课程并通过考核后颁发结业证书。\n证书费用：0  附加费用：20"));
		tapUntil(main, top(main).findViewById(R.id.next), "导师--李明 (1/2)");
		tapUntil(main, top(main).findViewById(R.id.next), "样板学堂是一所面向在职人员的网络学校");
		// On the last page the next button is hidden.
		assertEquals(View.GONE, top(main).findViewById(R.id.next).getVisibility());
		assertEquals(64, pictureWidth(top(main).findViewById(R.id.icon)));
	}

	@Test
	public void aSiteLogoOrTeacherPictureTheServerLacksIsFetchedOnlyOnce() throws Exception {
		// The entries are edited in place so the server's replies name missing pictures; the old
		// values go back in finally so later tests in this class see them.
		org.json.JSONObject site = server.find("sites", "JGID", "jalnorio01");
		org.json.JSONObject teacher = server.find("teachers", "name", "李明");
		String logo = site.getString("logo"), avatar = teacher.getString("avatar");
		// The avatar is watched under the path the app requests, which differs from the value
		// stored.
		String gone = "/incoming/gone_64_64.png", goneAvatar = "/learning/avatar/gone_96_96.png";
		site.put("logo", gone);
		teacher.put("avatar", "/avatar/gone_96_96.png");
		try {
			LeftAndRightActivity main = guest();
			openCourse(main, "Java 程序设计入门");
			// Three tries for the logo, and six for the avatar, the picture's and the big
			// picture's tries together.
			waitFor("the download's three tries", () -> server.posted(gone).size() == 3);
			waitFor("the picture's and the big picture's tries", () -> server.posted(goneAvatar).size() == 6);
			// Two more seconds with unchanged counts show that no further tries follow.
			long end = System.currentTimeMillis() + 2000;
			waitFor("two seconds more", () -> System.currentTimeMillis() > end);
			assertEquals(3, server.posted(gone).size());
			assertEquals(6, server.posted(goneAvatar).size());
		} finally {
			site.put("logo", logo);
			teacher.put("avatar", avatar);
		}
	}

	@Test
	public void joinAsGuestAsksToLogInAndLoggedInJoinsForGood() {
		LeftAndRightActivity guest = guest();
		openCourse(guest, "网页制作基础");
		assertEquals("加入课堂", joinText(guest));
		// Join count before the guest tap; the same count after proves the guest tap sent nothing.
		int joins = server.posted(JOIN).size();
		join(guest).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(joins, server.posted(JOIN).size());

		LeftAndRightActivity main = logIn("zhangsan", "123456");
		openCourse(main, "网页制作基础");
		assertEquals("加入课堂", joinText(main));
		join(main).performClick();
		waitFor("the join", () -> joinText(main).equals("进入课堂"));
		List<Map<String, String>> joined = server.posted(JOIN);
		Map<String, String> sent = joined.get(joined.size() - 1);
		// The latest join carries the class and the logged-in student.
		assertEquals("class02 stu1001", sent.get("classId") + " " + sent.get("studentID"));

		// a restart begins with no joined classes in memory; logging in brings them back from the
		// phone's store, and the classroom lists them
		Urls.list.clear();
		LeftAndRightActivity again = logIn("zhangsan", "123456");
		openCourse(again, "网页制作基础");
		join(again).performClick();
		// Once the class is joined, the button opens the classroom for request code 1 instead of
		// joining again.
		MainFragmentActivity room = followForResult(again, MainFragmentActivity.class, 1);
		waitFor("the classroom's classes", () -> shown(screen(room)).contains("网页制作基础"));
	}

	@Test
	public void classroomOpensWithTheClassAndReturnsToTheMainScreen() {
		LeftAndRightActivity main = logIn("wangwu", "wangwu1");
		openCourse(main, "Java 程序设计入门");
		back(main);
		openCourse(main, "网页制作基础");
		assertEquals("进入课堂", joinText(main));
		join(main).performClick();
		MainFragmentActivity room = followForResult(main, MainFragmentActivity.class, 1);
		// The classroom is told which screen layout to use through this extra.
		assertEquals("phone", room.getIntent().getStringExtra("screen"));
		waitFor("the class first", () -> text(screen(room), R.id.text).equals("网页制作基础"));

		back(room);
		returnResult(main, room);
		// Leaving the classroom by back returns a result that keeps the main screen open.
		assertFalse(main.isFinishing());
		assertEquals("进入课堂", joinText(main));

		join(main).performClick();
		MainFragmentActivity again = followForResult(main, MainFragmentActivity.class, 1);
		// The classroom wires its buttons only after loading, so taps before then would do
		// nothing.
		waitFor("the classroom", () -> again.findViewById(R.id.sbtn3).hasOnClickListeners());
		again.findViewById(R.id.sbtn3).performClick();
		again.findViewById(R.id.usrinfo).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认注销用户wangwu吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the classroom to close", () -> again.isFinishing());
		// Logging out finishes the classroom with result code 2, which makes the main screen
		// finish and start the login screen.
		assertEquals(2, shadowOf(again).getResultCode());
		returnResult(main, again);
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
	}

	@Test
	public void backGoesFromPageToDetailToListToOut() {
		LeftAndRightActivity main = guest();
		openCourse(main, "Java 程序设计入门");
		tapUntil(main, top(main).findViewById(R.id.toNum), "共3人");
		back(main);
		assertTrue(shown(top(main)).contains("课程简介"));
		back(main);
		assertNotNull(top(main).findViewById(R.id.more_menu));
		// A single child in the content frame means the detail was removed, not just hidden.
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.content_frame)).getChildCount());
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void classNotOpenYetCannotBeJoined() {
		LeftAndRightActivity guest = guest();
		openCourse(guest, "办公软件应用");
		assertEquals("您好，该课堂暂未开通\n敬请期待~~", text(top(guest), R.id.tip));
		// A class not yet open hides the detail's content and shows only the tip.
		assertEquals(View.GONE, top(guest).findViewById(R.id.root).getVisibility());
		assertEquals("即将开放", joinText(guest));
		join(guest).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

		// logged in, the button leads back to the course list, and nothing is sent
		LeftAndRightActivity main = logIn("zhangsan", "123456");
		openCourse(main, "办公软件应用");
		int joins = server.posted(JOIN).size();
		join(main).performClick();
		// The logged-in tap on a class not yet open puts the course list back on top.
		waitFor("the course list", () -> top(main).findViewById(R.id.more_menu) != null);
		assertEquals(joins, server.posted(JOIN).size());
	}

	@Test
	public void refusedJoinKeepsTheJoinButtonAndRefusedTokenEndsAtLogin() {
		InstitutionServer refusing = InstitutionServer.start();
		// The refusing server answers joins with a failure flag and a message, which the app shows
		// as a toast.
		refusing.handle(JOIN, r -> new org.json.JSONObject().put("success", "0").put("errorInfo", "班级人数已满"));
		refusing.useAsProxy();
		try {
			LeftAndRightActivity main = logIn("zhaoliu", "zhaoliu1");
			openCourse(main, "网页制作基础");
			join(main).performClick();
			waitFor("the refusal", () -> "班级人数已满".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("加入课堂", joinText(main));
			// A refused join adds nothing to the joined classes.
			assertTrue(Urls.list.isEmpty());

			// Switching back to the shared server lets the next tap join.
			server.useAsProxy();
			join(main).performClick();
			waitFor("the join", () -> joinText(main).equals("进入课堂"));
			join(main).performClick();
			MainFragmentActivity room = followForResult(main, MainFragmentActivity.class, 1);
			waitFor("the classroom", () -> room.findViewById(R.id.sbtn0).hasOnClickListeners());
			// what the classroom's token check sends when the server refuses the login token
			((CrashApplication) room.getApplication()).getMainHandler().sendEmptyMessage(13);
			// The handler message is processed on the main looper, so the dialog appears only
			// after waitFor idles it.
			waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("账号已在其他设备登录", shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			returnResult(main, room);
			// Confirming the dialog finishes the classroom, and its result makes the main screen
			// finish and go to login.
			assertTrue(main.isFinishing());
			Intent next = started(main);
			assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		} finally {
			// Restored in finally so that later tests never send requests to the stopped server.
			server.useAsProxy();
			refusing.stop();
		}
	}
}
