/*
 * Tests the course players, each opened from a downloaded course's outline: slides with video, a
 * wtx lesson, a plain video and a web course. outline logs in and downloads the course, reopen
 * opens the course page and its outline, and play taps a lesson and follows the activity the page
 * starts. The static page and room fields carry state between these steps, so outline or reopen
 * must run before play or playing. Robolectric's VideoView plays nothing, so prepared stands in
 * for the media framework's callback. Course files are served over HTTP from a local server on the
 * nginx port, which the tests query directly.
 */
package fz.autrack.com.ui;

import static fz.autrack.com.RoomTest.text;
import static fz.autrack.com.RoomTest.waitShown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.JobTest;
import com.jalnorio.whatykt.R;
import com.jalnorio.wtxplayer.JNIClass;

import fz.autrack.com.RoomTest;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.view.CYRotateView;

/** The four players, each opened from a downloaded course's outline. */
public class PlayersTest extends JobTest {

	/** The course page the last outline was opened from; the players start from it. */
	static PageDetail page;
	/**
	 * Set by outline and read by reopen to find the local courses tab again.
	 */
	static MainFragmentActivity room;

	/**
	 * Logs in, enters the classroom of the class at row of the main screen, allows downloads over
	 * mobile data, downloads the class's first course, opens it from the local courses and opens
	 * its outline.
	 */
	static ListView outline(String usr, String pass, int row, String tor) {
		// row picks the class on the main screen, and tor is the torrent file whose download is
		// awaited.
		MainFragmentActivity room = RoomTest.classroom(usr, pass, row);
		CourseDetailActivity card = RoomTest.startDownload(room);
		// Runs what the download's start posted before polling the torrent state.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor("the download", () -> {
			TorStat t = Whatyurls.myController.getTorrentState(tor);
			return t != null && t.percentDone >= 1;
		});
		back(card);
		room.findViewById(R.id.sbtn1).performClick();
		// Stored before reopen, which reads it.
		PlayersTest.room = room;
		return reopen();
	}

	/** Opens the course from the local courses of the classroom and opens its outline. */
	static ListView reopen() {
		ListView local = CoursePageTest.shelf(room);
		waitShown("the local course", () -> local.getChildCount() > 1);
		local.performItemClick(local.getChildAt(1), 1, 1);
		page = follow(room, PageDetail.class);
		// Waits for the record to load, then opens the outline.
		waitFor("the record", () -> page.findViewById(R.id.bar).getVisibility() == View.GONE);
		page.findViewById(R.id.recordbtn).performClick();
		PageRecordNew record = follow(page, PageRecordNew.class);
		// Lets the outline fill its rows before the tree is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) record.findViewById(R.id.listview);
	}

	static ListView outline() {
		return outline("lisi", "abc123", 1, "cw101.wat");
	}

	/** Taps the lesson at row of the outline and starts the player the course page asks for. */
	static <T extends Activity> T play(ListView tree, int row, Class<T> player) {
		// The lesson row is tapped on the outline, but the player is started by the course page,
		// so the wait and follow both look at page.
		tree.performItemClick(tree.getChildAt(row), row, row);
		waitShown("the player", () -> shadowOf(page).peekNextStartedActivity() != null);
		return follow(page, player);
	}

	/** As play, keeping the player's controller, so that the system can pause and resume it. */
	static <T extends Activity> ActivityController<T> playing(ListView tree, int row, Class<T> player) {
		tree.performItemClick(tree.getChildAt(row), row, row);
		waitShown("the player", () -> shadowOf(page).peekNextStartedActivity() != null);
		// setup takes the player through create, start and resume. The test then drives the rest
		// of its lifecycle with the returned controller.
		return Robolectric.buildActivity(player, shadowOf(page).getNextStartedActivity()).setup();
	}

	/**
	 * What the media framework does once a video view's file is ready (Robolectric's VideoView has
	 * no player behind it): the view knows the length, tells its listener, and plays if start was
	 * asked for before.
	 */
	static void prepared(VideoView vv, int ms) {
		ShadowVideoView v = shadowOf(vv);
		v.setDuration(ms);
		// The listener gets a null MediaPlayer, so a player that relies on its argument fails
		// here.
		v.getOnPreparedListener().onPrepared(null);
		// Playback starts only if the player had already asked for it, as the framework would
		// after preparing.
		if (v.getCurrentVideoState() == ShadowVideoView.START)
			vv.start();
	}

	/** A finger drawn across v, right to left for next, left to right for previous. */
	static void swipe(View v, boolean next) {
		int w = v.getWidth(), y = v.getHeight() / 2;
		// Worked example for next on a 1000 px view: the finger goes from x=900 through 700, 500
		// and 300 to 100, over 400 ms, and lifts at 500 ms.
		int from = next ? w * 9 / 10 : w / 10, to = next ? w / 10 : w * 9 / 10;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, to, y, 0));
	}

	static void back(Activity a) {
		// Only the key-down event is sent, since the activities act on onKeyDown.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static String url(String path) {
		// Worked example: url("cw101/ch01/video.mp4") is the lesson's video under
		// /WHATYP2PDATA/wats/ on the local nginx port.
		return "http://127.0.0.1:" + WebServerManager.getNginxPort() + "/WHATYP2PDATA/wats/" + path;
	}

	@Test
	public void slidesShowPicturesAndListAndTurnWithTheVideo() {
		ListView tree = outline();
		PPTActivity ppt = play(tree, 1, PPTActivity.class);
		ExpandableListView list = (ExpandableListView) ppt.findViewById(R.id.list);
		ListView pics = (ListView) ppt.findViewById(R.id.pic_list);
		waitShown("the thumbnails", () -> pics.getAdapter() != null);
		// Row 1 of the outline is the slides lesson, which plays chapter one's video from the
		// local server.
		assertEquals(url("cw101/ch01/video.mp4"), shadowOf(ppt.vv).getVideoURIString());
		assertTrue(ShadowToast.showedToast("缩略图下载完成"));
		assertEquals(2, pics.getAdapter().getCount());
		View thumb = pics.getAdapter().getView(1, null, pics);
		assertEquals("常量", text(thumb, R.id.image_title));
		assertEquals("00:00:30", text(thumb, R.id.image_time));
		assertTrue(((ImageView) thumb.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals("常量", text(list.getExpandableListAdapter().getGroupView(1, false, null, list), R.id.index_title));

		// Preparing the video loads the first slide.
		prepared(ppt.vv, 60000);
		assertEquals(url("cw101/ch01/slides/1.html"), shadowOf(ppt.wb).getLastLoadedUrl());
		CYRotateView rotate = (CYRotateView) ((ViewGroup) ppt.findViewById(R.id.web_bk)).getChildAt(1);
		swipe(rotate, true);
		// Turning to the next slide loads slide 2 and seeks the video to 35000 ms. The index list
		// then follows the video to entry 1.
		assertEquals(url("cw101/ch01/slides/2.html"), shadowOf(ppt.wb).getLastLoadedUrl());
		assertEquals(35000, ppt.vv.getCurrentPosition());
		waitShown("the list to follow the video", () -> ppt.currentlist == 1);
		swipe(rotate, false);
		assertEquals(url("cw101/ch01/slides/1.html"), shadowOf(ppt.wb).getLastLoadedUrl());
		// Turning back loads slide 1 and seeks to 5000 ms.
		assertEquals(5000, ppt.vv.getCurrentPosition());

		back(ppt);
		assertTrue(ppt.isFinishing());
		waitShown("the record", () -> text(tree.getChildAt(1), R.id.status).equals("未完成"));
		// Leaving after a few seconds books the lesson as not completed, with a study time under
		// ten seconds.
		assertTrue(text(tree.getChildAt(1), R.id.time).startsWith("已学习：00:00:0"));
	}

	/** How many files whose path holds part this process has open. */
	static long openFiles(String part) throws Exception {
		// Each entry in /proc/self/fd is a link to a file this process has open. A descriptor
		// closed between the listing and readSymbolicLink throws, and is then not counted.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().contains(part);
				} catch (Exception gone) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void aMissingPictureLeavesItsRowEmptyAndNoPictureOpen() throws Exception {
		ListView tree = outline();
		// the lesson's second picture is not in the course
		assertTrue(new File(Whatyurls.watFilePath + "cw101/ch01/pic/2.jpg").delete());
		PPTActivity ppt = play(tree, 1, PPTActivity.class);
		ListView pics = (ListView) ppt.findViewById(R.id.pic_list);
		waitShown("the thumbnails", () -> pics.getAdapter() != null);
		View row = pics.getAdapter().getView(0, null, pics);
		ImageView image = (ImageView) row.findViewById(R.id.image);
		assertTrue(image.getDrawable() instanceof BitmapDrawable);
		// After the thumbnails are read, no picture file is left open.
		assertEquals(0, openFiles("jalnorioCourses/pics/"));
		// the row used again for the second entry, as the list does when it scrolls
		assertEquals("常量", text(pics.getAdapter().getView(1, row, pics), R.id.image_title));
		assertEquals(null, image.getDrawable());
	}

	@Test
	public void aLessonTappedWhileAnotherOpensIsLeft() {
		ListView tree = outline();
		tree.performItemClick(tree.getChildAt(1), 1, 1);
		// The second tap comes before the first lesson's player has opened and must not start
		// another one: the player that opens plays chapter one's video.
		tree.performItemClick(tree.getChildAt(4), 4, 4);
		waitShown("the player", () -> shadowOf(page).peekNextStartedActivity() != null);
		PPTActivity ppt = follow(page, PPTActivity.class);
		waitShown("the slides", () -> shadowOf(ppt.vv).getVideoURIString() != null);
		assertEquals(url("cw101/ch01/video.mp4"), shadowOf(ppt.vv).getVideoURIString());
	}

	@Test
	public void wtxVideoIsFetchedAndItsClockRunsSeeksAndEnds() throws Exception {
		ListView tree = outline();
		// At hdpi the density is 1.5, so the 15 sp page text must measure 15 × 1.5 = 22.5 px.
		RuntimeEnvironment.setQualifiers("+hdpi");
		WtxActivity wtx = play(tree, 2, WtxActivity.class);
		ViewGroup pages = (ViewGroup) wtx.findViewById(R.id.rotate);
		for (int i = 0; i < pages.getChildCount(); i++)
			if (pages.getChildAt(i) instanceof TextView)
				assertEquals(15 * 1.5f, ((TextView) pages.getChildAt(i)).getTextSize(), 0.01f);
		assertEquals(url("cw101/ch02/video.mp4"), shadowOf(wtx.vv).getVideoURIString());
		TextView total = (TextView) wtx.findViewById(R.id.totle), now = (TextView) wtx.findViewById(R.id.current);
		// The total time shows once the wtx file has been read.
		waitShown("the end of the file read", () -> total.getText().toString().equals("00:00:05"));
		assertTrue(ShadowToast.showedToast("桌面文件下载完成，可以拖拽"));
		// The lesson's wtx file is copied byte for byte into the record_file folder on external
		// storage.
		assertArrayEquals(Files.readAllBytes(new File(Whatyurls.watFilePath + "cw101/ch02/video.wtx").toPath()),
				Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "jalnorioCourses/record_file/video.wtx").toPath()));

		prepared(wtx.vv, 5000);
		// The native clock starts running once the video is prepared.
		waitShown("the clock", () -> JNIClass.getPlayTime() > 0);
		ExpandableListView list = (ExpandableListView) wtx.findViewById(R.id.list);
		assertEquals("字符与布尔", text(list.getExpandableListAdapter().getGroupView(1, false, null, list), R.id.index_title));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// Index entry 1 seeks the video to 2000 ms, and the native clock follows.
		waitShown("the seek", () -> wtx.vv.getCurrentPosition() == 2000);
		assertTrue(JNIClass.getPlayTime() >= 2000);
		// A string comparison works because the time is always shown as fixed-width HH:MM:SS.
		waitShown("the time shown", () -> now.getText().toString().compareTo("00:00:02") >= 0);
		((EditText) wtx.findViewById(R.id.search)).setText("整数");
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		waitShown("the seek to the match", () -> !wtx.isChanging);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, wtx.vv.getCurrentPosition());

		// At the end the start button shows its start label again, and both the video position and
		// the native clock are back at 0.
		waitShown("the end", () -> ShadowToast.showedToast("播放完了"));
		assertEquals("开始", ((Button) wtx.findViewById(R.id.start_btn)).getText().toString());
		assertEquals(0, wtx.vv.getCurrentPosition());
		assertEquals(0, JNIClass.getPlayTime());
	}

	@Test
	public void aWtxLessonLeftBeforeItsVideoIsReadyBooksNoStudyTime() {
		ListView tree = outline();
		WtxActivity wtx = play(tree, 2, WtxActivity.class);
		TextView total = (TextView) wtx.findViewById(R.id.totle);
		waitShown("the end of the file read", () -> total.getText().toString().equals("00:00:05"));
		// Dismisses the dialog the lesson shows before the video is ready, then pauses and leaves.
		ShadowDialog.getLatestDialog().onBackPressed();
		wtx.findViewById(R.id.pause_btn).performClick();
		// Clears earlier toasts so the wait below sees only the one from this exit.
		ShadowToast.reset();
		back(wtx);
		waitShown("the record read again", () -> ShadowToast.showedToast("获取学习记录完成"));
		shadowOf(Looper.getMainLooper()).idle();
		// Leaving before the video was ever prepared books no study time.
		assertEquals("已学习：00:00:00", text(tree.getChildAt(2), R.id.time));
	}

	@Test
	public void plainVideoPlaysFromTheLocalServerAndResumes() throws Exception {
		ListView tree = outline();
		PageBigVideo big = play(tree, 4, PageBigVideo.class);
		VideoView vv = (VideoView) big.findViewById(R.id.video);
		assertEquals(url("cw101/ch03/video.mp4"), shadowOf(vv).getVideoURIString());
		// The local server returns the lesson's mp4 byte for byte.
		HttpURLConnection c = (HttpURLConnection) new URL(url("cw101/ch03/video.mp4")).openConnection();
		assertArrayEquals(Files.readAllBytes(new File(Whatyurls.watFilePath + "cw101/ch03/video.mp4").toPath()), c.getInputStream().readAllBytes());
		prepared(vv, 60000);
		assertEquals(0, vv.getCurrentPosition());
		vv.seekTo(30000);
		back(big);
		waitShown("the record", () -> text(tree.getChildAt(4), R.id.status).equals("未完成"));
		assertTrue(text(tree.getChildAt(4), R.id.time).startsWith("已学习：00:00:0"));

		big = play(tree, 4, PageBigVideo.class);
		VideoView again = (VideoView) big.findViewById(R.id.video);
		prepared(again, 60000);
		// The lesson opened again resumes at the 30000 ms it was left at.
		assertEquals(30000, again.getCurrentPosition());

		// a pause still going on when the player is left is no study time
		again.pause();
		// A pause of 3.2 s would add at least 00:00:03 if it were booked, so a smaller time shows
		// the paused span was left out.
		Thread.sleep(3200);
		ShadowToast.reset();
		back(big);
		waitShown("the record", () -> ShadowToast.showedToast("获取学习记录完成"));
		assertTrue(text(tree.getChildAt(4), R.id.time).compareTo("已学习：00:00:03") < 0);
	}

	@Test
	public void webCourseLoadsItsPageWithItsConfig() throws Exception {
		// The course of the class at row 2, downloaded as cw201.wat.
		ListView tree = outline("wangwu", "wangwu1", 2, "cw201.wat");
		ActivityController<NewWebActivity> shown = playing(tree, 1, NewWebActivity.class);
		NewWebActivity web = shown.get();
		WebView view = (WebView) web.findViewById(R.id.webView);
		// Robolectric's WebView fires no page callbacks by itself, so they are triggered here.
		shadowOf(view).performSuccessfulPageLoadClientCallbacks();
		waitShown("the page", () -> shadowOf(view).getLastLoadedUrl() != null);
		String at = shadowOf(view).getLastLoadedUrl();
		// The page is loaded through the local server's course.htm, with the course name, mode,
		// path, entry page and platform course name in its query.
		assertTrue(at.startsWith("http://127.0.0.1:" + WebServerManager.getNginxPort() + "/lua/course.htm?coursename=cw201&"));
		assertTrue(at.contains("&coursemode=normal&coursepath=/WHATYP2PDATA/wats/cw201/&"));
		assertTrue(at.contains("&href=ch01/index.html&") && at.endsWith("&courseNameOfPlatform=HTML 与 CSS"));
		// Both the course page script and the lesson's own page answer 200 from the local server.
		for (String u : new String[] { at.substring(0, at.indexOf('?')), url("cw201/ch01/index.html") })
			assertEquals(200, ((HttpURLConnection) new URL(u).openConnection()).getResponseCode());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, web.findViewById(R.id.progress).getVisibility());
		// the screen turned off and on again: the course's torrent goes on
		shown.pause().resume();
		assertNotEquals(TorStat.TR_STATUS_STOPPED, Whatyurls.myController.getTorrentState("cw201.wat").activity);

		web.onBackPressed();
		waitShown("the page left", web::isFinishing);
		// Leaving the page loads about:blank into the WebView.
		assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
		waitShown("the record read again", () -> ShadowToast.showedToast("获取学习记录完成"));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < tree.getAdapter().getCount(); i++)
			rows.add(text(tree.getAdapter().getView(i, null, tree), R.id.name));
		// The outline reread after leaving lists the web course's two chapters and their lessons.
		assertEquals(Arrays.asList("第一章 页面结构", "1.1 标签与元素", "第二章 样式表", "2.1 选择器"), rows);
	}

	@Test
	public void leavingAPlayerStoresTimeAndPositionAndTheOutlineShowsThem() throws Exception {
		PPTActivity ppt = play(outline(), 1, PPTActivity.class);
		waitShown("the slides", () -> shadowOf(ppt.vv).getVideoURIString() != null);
		prepared(ppt.vv, 60000);
		long opened = System.currentTimeMillis();
		// Turning to slide 2 seeks to 35000 ms, which the record stores as "35" in entry 2 of the
		// lesson's core record.
		swipe(((ViewGroup) ppt.findViewById(R.id.web_bk)).getChildAt(1), true);
		// Stays on the slides for over 1.1 s so that at least a second of study is booked.
		waitFor("a second of study", () -> System.currentTimeMillis() - opened > 1100);
		back(ppt);
		File me = new File(Whatyurls.stuFilePath + "stu1002/jalnorio01/cw101.stu.me");
		File studied = new File(CrashApplication.path + "fzxx/lisi_jalnorio01.txt");
		// Leaving writes both the course record and the per-user study time file, and the wait
		// ends when both are non-empty.
		waitShown("the record files", () -> me.length() > 0 && studied.length() > 0);
		JSONArray core = new JSONObject(new String(Files.readAllBytes(me.toPath()), "UTF-8")).getJSONArray("items")
				.getJSONObject(0).getJSONArray("items").getJSONObject(0).getJSONObject("RTData").getJSONArray("core");
		assertEquals("35", core.getJSONObject(2).getString("value"));
		assertEquals("incomplete", core.getJSONObject(4).getString("value"));
		assertTrue(core.getJSONObject(7).getString("value").matches("00:00:0[1-9].*"));
		JSONObject time = new JSONObject(new String(Files.readAllBytes(studied.toPath()), "UTF-8"))
				.getJSONObject("RecordInfo").getJSONObject("TimeCountInfo");
		assertTrue(time.getInt("timecountDuration") >= 1);

		// the course opened again reads the stored record
		back(page);
		ListView tree = reopen();
		assertEquals("未完成", text(tree.getChildAt(1), R.id.status));
		assertTrue(text(tree.getChildAt(1), R.id.time).matches("已学习：00:00:0[1-9].*"));
	}

	@Test
	public void theEndOfASlidesLessonOpensTheNextLesson() {
		PPTActivity ppt = play(outline(), 1, PPTActivity.class);
		waitShown("the slides", () -> shadowOf(ppt.vv).getVideoURIString() != null && ppt.map.size() == 3);
		prepared(ppt.vv, 60000);
		// The video's completion ends the slides lesson.
		shadowOf(ppt.vv).getOnCompletionListener().onCompletion(null);
		waitShown("the next lesson", () -> shadowOf(page).peekNextStartedActivity() != null);
		assertTrue(ShadowToast.showedToast("本节播放完毕，自动进入下一节"));
		assertTrue(ppt.isFinishing());
		// The next lesson in the outline is the wtx lesson, and the course page starts it.
		assertEquals(WtxActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void studyOnTheCoursePageOpensTheFirstLessonThenTheLastOneOpened() {
		ListView tree = outline();
		page.findViewById(R.id.study).performClick();
		waitShown("the first lesson", () -> shadowOf(page).peekNextStartedActivity() != null);
		// getNextStartedActivity removes the intent it returns, so the later peek sees only the
		// activity started afterwards.
		assertEquals(PPTActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		// Opening and leaving the plain video lesson makes it the last lesson opened.
		back(play(tree, 4, PageBigVideo.class));
		page.findViewById(R.id.study).performClick();
		waitShown("the last lesson", () -> shadowOf(page).peekNextStartedActivity() != null);
		assertEquals(PageBigVideo.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aVideoThatCannotPlayClosesThePlayerWithItsReason() {
		ListView tree = outline();
		PPTActivity ppt = play(tree, 1, PPTActivity.class);
		waitShown("the slides", () -> shadowOf(ppt.vv).getVideoURIString() != null);
		// Each player turns a media error into a dialog titled with its reason: a dead media
		// server, an unknown error, and an unknown error whose extra is -1010.
		shadowOf(ppt.vv).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		closed(ppt, "无法播放视频, 视频服务已关闭");
		WtxActivity wtx = play(tree, 2, WtxActivity.class);
		shadowOf(wtx.vv).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		closed(wtx, "无法播放视频！");
		PageBigVideo big = play(tree, 4, PageBigVideo.class);
		shadowOf((VideoView) big.findViewById(R.id.video)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1010);
		closed(big, "无法播放视频, 不支持的视频格式");
		// A lesson whose video failed to play books no progress.
		assertEquals("未开始", text(tree.getChildAt(1), R.id.status));
	}

	static void closed(Activity player, String reason) {
		// Runs the posted error handling so that the dialog exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(reason, shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the button, which finishes the player.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isFinishing());
	}
}
