/*
 * Drives a downloaded course's page from end to end under Robolectric. A user logs in, downloads
 * the class's first course, opens it from the local courses tab, and the tests then work through
 * the outline, the record sync, the intro, the e-book download, the notices and the live
 * interaction launcher. The static helpers take a test from login to an opened course page and
 * read, pull or idle the views it opens, and the forum and homework tests import them. `server`,
 * inherited from JobTest, records each request by path, and a test can swap the handler for a
 * path. Every test that swaps one puts it back in a finally block, so later tests get the usual
 * replies.
 */
package fz.autrack.com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.TorStat;
import com.jalnorio.whatykt.JobTest;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.fragment.LocalFragmentNew;

import fz.autrack.com.RoomTest;
import fz.autrack.com.item.Whatyurls;
import standin.InstitutionServer;

/** A downloaded course's page and the pages it opens; the helpers here are shared by the other course page tests. */
public class CoursePageTest extends JobTest {

	/** The view's text, trimmed. */
	static String text(View v, int id) {
		// The cast throws ClassCastException if the id is not a TextView. Trimming lets tests
		// compare against strings that carry no surrounding whitespace.
		return ((TextView) v.findViewById(id)).getText().toString().trim();
	}

	/**
	 * Moves the main looper's clock on by 50 ms, which runs the posted and delayed tasks due in
	 * that time. Polls call this so that delayed UI work, such as a list being refilled, happens
	 * between checks.
	 */
	static void idleClock() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Logs in as usr at its first institution and enters the classroom of class01 (joining it if need be). */
	static MainFragmentActivity classroom(String usr, String pass) {
		// Row 1 of the main screen. PlayersTest passes other rows to reach other classes.
		return RoomTest.classroom(usr, pass, 1);
	}

	/** The list of the local courses tab. */
	static ListView shelf(MainFragmentActivity room) {
		// Returns null when no local-courses fragment is attached yet, so a caller that uses the
		// result straight away fails with a NullPointerException.
		for (Fragment f : room.getSupportFragmentManager().getFragments())
			if (f instanceof LocalFragmentNew)
				return ((PullToRefreshListView) f.getView().findViewById(R.id.bookShelf)).getRefreshableView();
		return null;
	}

	/**
	 * In the classroom: allows downloads on mobile data, downloads the class's first course (cw101), opens it from
	 * the local courses tab, and once the site's feature switches have come (they are fetched on the first visit,
	 * for the next one) opens it again.
	 */
	static PageDetail openCourse(MainFragmentActivity room) {
		// startDownload leaves the course card on top. The wait polls the torrent controller until
		// cw101.wat reports percentDone of at least 1, that is, complete.
		CourseDetailActivity card = RoomTest.startDownload(room);
		waitFor("the download", () -> {
			TorStat t = Whatyurls.myController.getTorrentState("cw101.wat");
			return t != null && t.percentDone >= 1;
		});
		// Back on the card returns to the classroom, and sbtn1 then brings up the tab whose shelf
		// is read below.
		card.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		room.findViewById(R.id.sbtn1).performClick();
		ListView shelf = shelf(room);
		// Child 0 is the pull-to-refresh header, so more than one child means at least one course
		// row is laid out. idleClock lets the tab's delayed refill run between polls.
		waitFor("the local course", () -> {
			idleClock();
			return shelf.getChildCount() > 1;
		});
		// Position 1 is the first course, just under the header.
		shelf.performItemClick(shelf.getChildAt(1), 1, 1);
		PageDetail page = follow(room, PageDetail.class);
		// The bar is the page's loading indicator, and it goes GONE once the record has loaded.
		waitFor("the record", () -> page.findViewById(R.id.bar).getVisibility() == View.GONE);
		File type = new File(Whatyurls.SPATH + "type.xml");
		// A length above 0 covers both cases: a missing file and an empty file both report 0.
		waitFor("the site's switches", () -> type.length() > 0);
		// The page read the switches before type.xml existed, so it is closed and opened again to
		// show the feature buttons.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shelf.performItemClick(shelf.getChildAt(1), 1, 1);
		PageDetail again = follow(room, PageDetail.class);
		waitFor("the record", () -> again.findViewById(R.id.bar).getVisibility() == View.GONE);
		return again;
	}

	/** Installs an app whose activity takes the intents the app hands on ("android.intent.action.View"). */
	static void install(ComponentName activity) throws Exception {
		// Uses Robolectric's package manager, so the activity resolves only inside this test
		// process. The filter uses exactly the action string the app sends.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(activity);
		pm.addIntentFilterForActivity(activity, new IntentFilter("android.intent.action.View"));
	}

	/** The list's rows without the pull-to-refresh header and footer. */
	static int rows(ListView list) {
		// Worked example: an adapter count of 22 with one header and one footer gives 20 rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Pulls the list down from its top, as a finger does, until it starts refreshing. */
	static void pullDown(PullToRefreshListView v) {
		// Makes up to 10 attempts and stops as soon as the list is refreshing. Each drag goes from
		// y=10 to y=410 in 20 moves of 20 px, then lifts 300 ms after the touch began. If no
		// attempt starts a refresh, the method returns quietly and the caller's wait is what
		// fails.
		for (int k = 0; k < 10 && !v.isRefreshing(); k++) {
			long t = SystemClock.uptimeMillis();
			int x = v.getWidth() / 2;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
			for (int i = 1; i <= 20; i++)
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 20, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, 410, 0));
			// Runs the widget's scroll and refresh callbacks, which are posted to the main looper,
			// before isRefreshing is checked again.
			idleClock();
		}
	}

	/**
	 * The record sync endpoint. Tests read the posts sent to it and swap its handler.
	 */
	static final String SYNC = "/ue/update/zhanhui";

	/**
	 * The site feature buttons that should be visible once the switches file has arrived.
	 */
	static int[] FEATURES = { R.id.forum, R.id.score, R.id.ask, R.id.homework };

	@Test
	public void coursePageShowsTheCourseAndTheSiteFeatures() {
		PageDetail page = openCourse(classroom("lisi", "abc123"));
		View v = page.getWindow().getDecorView();
		assertEquals("Java 语言基础", text(v, R.id.course));
		assertEquals("李明", text(v, R.id.teacher));
		assertEquals("0%", text(v, R.id.progress));
		Drawable cover = ((ImageView) page.findViewById(R.id.corver)).getDrawable();
		assertTrue(cover instanceof BitmapDrawable);
		// The cover must be a bitmap that was not built from the test placeholder resource, so it
		// came from the course's own data.
		assertNotEquals(R.drawable.img_course_for_test, shadowOf(cover).getCreatedFromResId());
		for (int id : FEATURES)
			assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());
	}

	@Test
	public void outlineShowsLessonsFoldsAndSyncsTheRecord() throws Exception {
		// the catalogue names the course with quotes, which the record synced below carries
		JSONObject java = server.find("courses", "opencourseId", "oc101");
		java.put("courseName", "Java \"语言\" 基础");
		PageDetail page;
		try {
			page = openCourse(classroom("lisi", "abc123"));
		} finally {
			java.put("courseName", "Java 语言基础");
		}
		page.findViewById(R.id.recordbtn).performClick();
		PageRecordNew record = follow(page, PageRecordNew.class);
		ListView tree = (ListView) record.findViewById(R.id.listview);
		idleClock();
		// Five rows are two chapters and three lessons. Chapter one holds rows 1 and 2, chapter
		// two is row 3, and its lesson is row 4.
		assertEquals(5, tree.getChildCount());
		assertEquals("第一章 变量与类型", text(tree.getChildAt(0), R.id.name));
		assertEquals("00.00%", text(tree.getChildAt(0), R.id.status));
		assertEquals("1.1 变量（幻灯片）", text(tree.getChildAt(1), R.id.name));
		assertEquals("未开始", text(tree.getChildAt(1), R.id.status));
		assertEquals("2.1 条件与循环（视频）", text(tree.getChildAt(4), R.id.name));
		// Tapping a chapter folds it: 5 rows less chapter one's 2 lessons leaves 3, with chapter
		// two at row 1. A second tap unfolds it back to 5.
		tree.performItemClick(tree.getChildAt(0), 0, 0);
		idleClock();
		assertEquals(3, tree.getChildCount());
		assertEquals("第二章 流程控制", text(tree.getChildAt(1), R.id.name));
		tree.performItemClick(tree.getChildAt(0), 0, 0);
		idleClock();
		assertEquals(5, tree.getChildCount());

		record.findViewById(R.id.title_bar_more_app).performClick();
		// The sync is asynchronous, and the toast is the only sign here that it has finished.
		waitFor("the sync", () -> "获取学习记录完成".equals(ShadowToast.getTextOfLatestToast()));
		List<Map<String, String>> posts = server.posted(SYNC);
		// The latest post is the one this sync sent, since earlier tests may also have posted to
		// SYNC.
		Map<String, String> sent = posts.get(posts.size() - 1);
		assertEquals("updatescorm", sent.get("command"));
		assertEquals("jalnorio01", sent.get("website"));
		assertEquals("stu1002", sent.get("studentid"));
		assertEquals("cw101", sent.get("courseid"));
		// The synced record is stored per student, site and course under stuFilePath.
		File stu = new File(Whatyurls.stuFilePath + "stu1002/jalnorio01/cw101.stu");
		assertTrue(stu.isFile());
		// A sync refreshes the outline but leaves its rows unfolded.
		assertEquals(5, tree.getChildCount());
	}

	@Test
	public void introEbookAndLiveInteraction() throws Exception {
		PageDetail page = openCourse(classroom("lisi", "abc123"));
		page.findViewById(R.id.introbtn).performClick();
		PageIntro intro = follow(page, PageIntro.class);
		// The intro text is the teacher's introduction, a blank line, then the course
		// introduction.
		assertEquals("李明，高级讲师，十年教学经验。\n\nJava 语言基础的课程介绍。", text(intro.getWindow().getDecorView(), R.id.text));

		page.findViewById(R.id.ebook).performClick();
		PageEBook ebook = follow(page, PageEBook.class);
		View v = ebook.getWindow().getDecorView();
		// The status the page shows before any download has started.
		assertEquals("暂停下载", text(v, R.id.status));
		// while the book can't be had, the download asks again now and then, not without pause
		server.handle("/books/cw101.epub", r -> InstitutionServer.Reply.status(503, "busy"));
		try {
			// The first click starts the download. Fewer than 5 requests in 2 s shows the retries
			// are spaced out rather than sent back to back. The second click stops it.
			ebook.findViewById(R.id.pause).performClick();
			Thread.sleep(2000);
			assertTrue(server.posted("/books/cw101.epub").size() < 5);
			ebook.findViewById(R.id.pause).performClick();
		} finally {
			// A null handler puts back the server's usual reply for the book.
			server.handle("/books/cw101.epub", null);
		}
		// A third click starts the download again, now against the usual reply.
		ebook.findViewById(R.id.pause).performClick();
		waitFor("the book", () -> {
			idleClock();
			return "下载完成".equals(text(v, R.id.status));
		});
		File book = new File(Whatyurls.SPATH + "books/cw101.epub");
		// The downloaded file matches the server's copy byte for byte in length.
		assertEquals(new File(InstitutionServer.FILES, "books/cw101.epub").length(), book.length());
		List<Map<String, String>> asked = server.posted("/books/cw101.epub");
		// The Range the server recorded for the last request starts at byte 0.
		assertTrue(asked.get(asked.size() - 1).get("_range").startsWith("bytes=0-"));
		ComponentName reader = new ComponentName("com.jalnorio.reader.android", "org.geometerplus.android.fbreader.FBReader");
		install(reader);
		ebook.findViewById(R.id.read).performClick();
		// The reader is launched with the book's absolute path and the site code as extras.
		Intent read = shadowOf(ebook).getNextStartedActivity();
		assertEquals(reader, read.getComponent());
		assertEquals(book.getAbsolutePath(), read.getStringExtra("bookpath"));
		assertEquals("jalnorio01", read.getStringExtra("siteCode"));

		assertEquals(View.VISIBLE, page.findViewById(R.id.jiaohu).getVisibility());
		page.findViewById(R.id.jiaohu).performClick();
		// Without the live interaction app installed, the button shows an alert dialog instead of
		// starting an activity.
		assertEquals("您的手机中未安装\"交互系统\"，不能打开。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ComponentName live = new ComponentName("com.jalnorio.phoneinteract", "com.jalnorio.phoneinteract.AppInterfaceActivity");
		install(live);
		page.findViewById(R.id.jiaohu).performClick();
		// Once installed, the app is started with the user name and the course's room id.
		Intent room = shadowOf(page).getNextStartedActivity();
		assertEquals(live, room.getComponent());
		assertEquals("lisi", room.getStringExtra("name"));
		assertEquals("room101", room.getStringExtra("roomid"));
	}

	@Test
	public void anEbookLeftWhileDownloadingStopsAndGoesOnWhenStartedAgain() throws Exception {
		PageDetail page = openCourse(classroom("lisi", "abc123"));
		page.findViewById(R.id.ebook).performClick();
		// Builds the e-book screen from the intent the page started and keeps its controller, so
		// the test can drive its lifecycle through to destroy.
		ActivityController<PageEBook> left = Robolectric.buildActivity(PageEBook.class, shadowOf(page).getNextStartedActivity()).setup();
		left.get().findViewById(R.id.pause).performClick();
		// Waits until the download has really reached the server before the screen is left.
		waitFor("the book asked for", () -> !server.posted("/books/cw101.epub").isEmpty());
		left.get().findViewById(R.id.back).performClick();
		left.pause().stop().destroy();
		// Gives a download that is still running 2.5 s to write, and the book must still be absent
		// afterwards: leaving the screen stops it.
		Thread.sleep(2500);
		File book = new File(Whatyurls.SPATH + "books/cw101.epub");
		assertFalse(book.exists());

		// Opening the screen again shows the not-started status, and starting it fetches the whole
		// book.
		page.findViewById(R.id.ebook).performClick();
		PageEBook ebook = follow(page, PageEBook.class);
		View v = ebook.getWindow().getDecorView();
		assertEquals("暂停下载", text(v, R.id.status));
		ebook.findViewById(R.id.pause).performClick();
		waitFor("the book", () -> {
			idleClock();
			return "下载完成".equals(text(v, R.id.status));
		});
		assertEquals(new File(InstitutionServer.FILES, "books/cw101.epub").length(), book.length());
	}

	@Test
	public void noticesListPageByPageAndOpen() {
		PageDetail page = openCourse(classroom("lisi", "abc123"));
		page.findViewById(R.id.noticebtn).performClick();
		PageNotice notices = follow(page, PageNotice.class);
		PullToRefreshListView ptr = (PullToRefreshListView) notices.findViewById(R.id.listview);
		ListView list = ptr.getRefreshableView();
		waitFor("the notices", () -> list.getAdapter() != null);
		// The first page holds 20 notices. Row 0 is the header, so adapter position 1 is the
		// newest notice.
		assertEquals(20, rows(list));
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("第 22 周学习安排", text(first, R.id.title));
		assertEquals("发布人：李明", text(first, R.id.author));
		pullDown(ptr);
		// The first pull loads page 2, which brings the total to 22.
		waitFor("the next page", () -> rows(list) == 22);
		pullDown(ptr);
		// The second pull finds nothing more: the row count stays 22, and the last request asked
		// for page 3.
		waitFor("the last page", () -> !ptr.isRefreshing() && notices.findViewById(R.id.bar).getVisibility() == View.GONE);
		assertEquals(22, rows(list));
		List<Map<String, String>> asked = server.posted("/snscomponent/announcement/entity/noticelist.jsp");
		assertEquals("3", asked.get(asked.size() - 1).get("pageID"));

		// Adapter position 2 is the second notice, the one just older than the first.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		NoticeActivity notice = follow(notices, NoticeActivity.class);
		// The notice body is handed to the WebView through loadDataWithBaseURL, and the wait ends
		// once that has been called.
		waitFor("the notice", () -> shadowOf((WebView) notice.findViewById(R.id.content)).getLastLoadDataWithBaseURL() != null);
		assertEquals("第 21 周学习安排", text(notice.getWindow().getDecorView(), R.id.title));
		String body = shadowOf((WebView) notice.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data;
		assertTrue(body, body.contains("本周学习第 21 讲，请按时完成练习。"));
	}

	@Test
	public void syncTakesBackTheStandInsRecordOrSaysItFailed() throws Exception {
		PageDetail page = openCourse(classroom("lisi", "abc123"));
		page.findViewById(R.id.recordbtn).performClick();
		// Keeps the launch intent before follow consumes it, so that receiveResult below can
		// deliver the outline's result to the page.
		Intent asked = shadowOf(page).peekNextStartedActivity();
		PageRecordNew record = follow(page, PageRecordNew.class);
		ListView tree = (ListView) record.findViewById(R.id.listview);
		// the stand-in's record has the first lesson studied for ten minutes
		InstitutionServer.Handler sync = server.handler(SYNC);
		// Wraps the usual sync handler and edits its reply: entry 4 of the first lesson's core
		// record becomes "completed" and entry 7 becomes "00:10:00".
		server.handle(SYNC, r -> {
			JSONObject reply = (JSONObject) sync.handle(r);
			JSONArray core = reply.getJSONArray("rows").getJSONObject(0).getJSONArray("items").getJSONObject(0)
					.getJSONArray("items").getJSONObject(0).getJSONObject("RTData").getJSONArray("core");
			core.getJSONObject(4).put("value", "completed");
			core.getJSONObject(7).put("value", "00:10:00");
			return reply;
		});
		try {
			record.findViewById(R.id.title_bar_more_app).performClick();
			waitFor("the sync", () -> "获取学习记录完成".equals(ShadowToast.getTextOfLatestToast()));
			idleClock();
			// One of chapter one's two lessons is completed, so the chapter shows 50.00%.
			assertEquals("50.00%", text(tree.getChildAt(0), R.id.status));
			assertEquals("已学习：00:10:00", text(tree.getChildAt(0), R.id.time));
			assertEquals("已完成", text(tree.getChildAt(1), R.id.status));
			assertEquals("未开始", text(tree.getChildAt(2), R.id.status));
			record.findViewById(R.id.common_titlebar_left).performClick();
			shadowOf(page).receiveResult(asked, Activity.RESULT_CANCELED, null);
			// One of the course's three lessons is completed, and 1/3 shows as 33%. The page also
			// takes the lesson's ten minutes as its study time.
			assertEquals("33%", text(page.getWindow().getDecorView(), R.id.progress));
			assertEquals("00:10:00", text(page.getWindow().getDecorView(), R.id.time));

			// A reply that reports failure must give the error toast and must still hide the
			// loading bar.
			server.handle(SYNC, r -> new JSONObject().put("failure", "true").put("success", "false").put("errorInfo", "无效"));
			page.findViewById(R.id.recordbtn).performClick();
			PageRecordNew again = follow(page, PageRecordNew.class);
			again.findViewById(R.id.title_bar_more_app).performClick();
			waitFor("the refusal", () -> "同步记录错误，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(View.GONE, again.findViewById(R.id.bar).getVisibility());
		} finally {
			server.handle(SYNC, sync);
		}
	}

	@Test
	public void aSyncStillRunningFromTheOutlineLeftKeepsNoBarOnTheNewOne() throws Exception {
		PageDetail page = openCourse(classroom("lisi", "abc123"));
		page.findViewById(R.id.recordbtn).performClick();
		PageRecordNew record = follow(page, PageRecordNew.class);
		InstitutionServer.Handler sync = server.handler(SYNC);
		// asked signals that the request has reached the server. answer holds the reply back for
		// up to 15 s, so the first sync is still running while the outline is left and a new one
		// opens.
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		server.handle(SYNC, r -> {
			asked.countDown();
			answer.await(15, TimeUnit.SECONDS);
			return sync.handle(r);
		});
		try {
			record.findViewById(R.id.title_bar_more_app).performClick();
			assertTrue(asked.await(15, TimeUnit.SECONDS));
			record.findViewById(R.id.common_titlebar_left).performClick();
			page.findViewById(R.id.recordbtn).performClick();
			PageRecordNew again = follow(page, PageRecordNew.class);
			again.findViewById(R.id.title_bar_more_app).performClick();
			idleClock();
			// The new outline's bar must be hidden after its own sync, whatever the first
			// outline's sync is still doing.
			assertEquals(View.GONE, again.findViewById(R.id.bar).getVisibility());
		} finally {
			// Releasing the held reply in finally keeps a failed assertion from leaving the server
			// thread blocked.
			answer.countDown();
			server.handle(SYNC, sync);
		}
		// Lets the first sync finish before the test ends, so it does not run into the next test.
		waitFor("the first sync", () -> "获取学习记录完成".equals(ShadowToast.getTextOfLatestToast()));
	}
}
