/*
 * Robolectric tests for the work the app does off screen, run against the server whose handlers
 * and recorded posts the tests read. Most tests log in and enter class01's classroom with enter.
 * They then move time forward by idling the main looper, build a new application object with
 * restart, or send connectivity broadcasts with connect. They check files on storage, requests the
 * server received, toasts, dialogs and statics such as Whatyurls.date.
 */
package com.jalnorio.whatykt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.whatykt.items.Urls;
import com.jalnorio.whatykt.ui.LeftAndRightActivity;
import com.jalnorio.whatykt.ui.LoginActivity;

import fz.autrack.com.RoomTest;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.ui.MainFragmentActivity;
import fz.autrack.com.view.TestViewPage;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.InstitutionServer;
import standin.ShadowWebServerManager;

/** What the app does without a screen: study time, server time, crash logs, stale courses, network changes, token check, refresh. */
public class BackgroundTest extends JobTest {

	/**
	 * Server paths whose posted forms the tests read back.
	 */
	static final String STUDY = "/myPlugins/onlineStudyTime_terminal.action";
	static final String SERVER_TIME = "/fzxxzx/getServerTime.jsp";
	static final String COMMIT = "/ue/update/zhanhui";

	/**
	 * The main screen from the latest enter; the login-elsewhere test checks that it finishes.
	 */
	static LeftAndRightActivity main;

	/** Logs in at the launcher (first institution), opens class01 on the main screen, joining it if need be, and enters its classroom. */
	static MainFragmentActivity enter(String usr, String pass) {
		main = RoomTest.login(usr, pass);
		RoomTest.openClass(main, 1);
		main.findViewById(R.id.join).performClick();
		MainFragmentActivity room = follow(main, MainFragmentActivity.class);
		// The classroom is ready once its pager has an adapter; waiting for this keeps tests from
		// clicking tabs too early.
		waitFor("the tabs", () -> ((TestViewPage) room.findViewById(R.id.pager)).getAdapter() != null);
		return room;
	}

	/** In the classroom: allows downloads over mobile data in the settings, opens the class's first course (cw101) and downloads it. */
	static void download(MainFragmentActivity room) {
		RoomTest.startDownload(room);
		// The download counts as done once cw101.wat's torrent status reaches seeding.
		waitFor("the download", () -> WebServerManager.gettorstat("cw101.wat") != null
				&& ((TorStat) WebServerManager.gettorstat("cw101.wat")).activity == TorStat.TR_STATUS_SEED);
	}

	/** The app's next start: a new CrashApplication on the same storage, as the system creates it. */
	static CrashApplication restart() {
		CrashApplication app = new CrashApplication();
		// Attaching the running application's base context gives the new one the same files and
		// preferences before onCreate runs.
		shadowOf(app).callAttach(RuntimeEnvironment.getApplication().getBaseContext());
		app.onCreate();
		return app;
	}

	static void idle(Duration d) {
		// Advances the main looper's clock, running timers and posted work that fall due within d.
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	static JSONObject lastStudyTime() throws Exception {
		List<Map<String, String>> l = server.posted(STUDY);
		// The newest post to STUDY: its info field holds JSON whose RecordInfo object carries
		// LoggedInfo and TimeCountInfo.
		return new JSONObject(l.get(l.size() - 1).get("info")).getJSONObject("RecordInfo");
	}

	@Test
	public void studyTimeIsSentOnTheTimer() throws Exception {
		MainFragmentActivity room = enter("lisi", "abc123");
		// a player closing a lesson books the time studied
		((CrashApplication) room.getApplication()).recordFile(90);
		// The pending time is kept in a file under fzxx named from the user and the site code.
		File file = new File(CrashApplication.path + "fzxx/lisi_jalnorio01.txt");
		assertTrue(file.exists());
		// Five minutes of looper time let the study-time timer send the file and delete it.
		idle(Duration.ofMinutes(5));
		assertFalse(file.exists());
		JSONObject info = lastStudyTime();
		assertEquals("lisi", info.getJSONObject("LoggedInfo").getString("userName"));
		assertEquals("jalnorio01", info.getJSONObject("LoggedInfo").getString("siteCode"));
		// The duration is posted as the string 90.
		assertEquals("90", info.getJSONObject("TimeCountInfo").getString("timecountDuration"));
	}

	@Test
	public void refusedStudyTimeStaysAndAddsUpForTheNextRound() throws Exception {
		MainFragmentActivity room = enter("lisi", "abc123");
		CrashApplication app = (CrashApplication) room.getApplication();
		File file = new File(CrashApplication.path + "fzxx/lisi_jalnorio01.txt");
		// Kept so the usual handler is put back even if idling throws.
		InstitutionServer.Handler study = server.handler(STUDY);
		int sent = server.posted(STUDY).size();
		app.recordFile(90);
		// A reply with success false makes the app keep the file.
		server.handle(STUDY, r -> new JSONObject().put("success", "false").put("errorInfo", "稍后再试"));
		try {
			idle(Duration.ofMinutes(5));
		} finally {
			server.handle(STUDY, study);
		}
		// Exactly one post went out during the refused round.
		assertEquals(sent + 1, server.posted(STUDY).size());
		assertTrue(file.exists());
		app.recordFile(30);
		idle(Duration.ofMinutes(5));
		assertFalse(file.exists());
		// The 90 refused seconds plus 30 new ones: the file keeps a running total, which is sent
		// as 120.
		assertEquals("120", lastStudyTime().getJSONObject("TimeCountInfo").getString("timecountDuration"));
	}

	@Test
	public void serverTimeIsTakenAtStart() {
		// Whatyurls.date and time hold the server time in parts; joined with - and : they parse as
		// a date-time within 5 seconds of the server's clock.
		waitFor("the stand-in's time", () -> Whatyurls.date != null && Whatyurls.time != null && Math.abs(Duration.between(
				LocalDateTime.parse(String.join("-", Whatyurls.date) + "T" + String.join(":", Whatyurls.time)),
				LocalDateTime.parse(InstitutionServer.now().replace(' ', 'T'))).getSeconds()) < 5);
	}

	@Test
	public void badServerTimeLeavesBothNull() {
		InstitutionServer.Handler time = server.handler(SERVER_TIME);
		// Three bad replies: no date at all, a date without a time, and a time with a letter in
		// its hour.
		for (String reply : new String[] { "busy", "2014-05-18", "2014-05-18 1o:00:00" }) {
			// Each round starts from a good value, so the clearing that follows is not left over
			// from the round before.
			waitFor("a good time", () -> Whatyurls.date != null && Whatyurls.time != null);
			server.handle(SERVER_TIME, r -> reply);
			try {
				restart();
				waitFor("both cleared after " + reply, () -> Whatyurls.date == null && Whatyurls.time == null);
			} finally {
				server.handle(SERVER_TIME, time);
			}
			// With the handler restored, another restart brings a good time back for the next
			// round.
			restart();
		}
	}

	@Test
	public void crashLogIsMailedAtTheNextStart() throws Exception {
		// The uncaught exception on a plain thread reaches the app's default handler, which writes
		// one file under crash/.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("worker broke");
		});
		worker.start();
		worker.join();
		File[] logs = new File(CrashApplication.path + "crash/").listFiles();
		assertEquals(1, logs.length);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("IllegalStateException: worker broke"));

		// A local SMTP server on a free port; the mail.smtp properties point the app's mailer at
		// it and are cleared afterwards so later tests are unaffected.
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		try {
			restart();
			// The log is removed only after it is mailed, so both conditions are awaited together.
			waitFor("the mail", () -> mail.getReceivedMessages().length == 1 && !logs[0].exists());
			assertTrue(String.valueOf(mail.getReceivedMessages()[0].getContent()).contains("IllegalStateException: worker broke"));
		} finally {
			mail.stop();
			System.clearProperty("mail.smtp.host");
			System.clearProperty("mail.smtp.port");
		}
	}

	/** Leaves a course folder, its torrent and its resume file as the torrent client keeps them; returns the torrent. */
	static File leave(String name) throws Exception {
		// Three empty files per course: the torrent, its resume file and an imsmanifest.xml in the
		// course folder.
		File torrent = new File(Whatyurls.SPATH + ".config/transmission-daemon/torrents/" + name + ".wat.torrent");
		for (File f : new File[] { torrent, new File(Whatyurls.SPATH + ".config/transmission-daemon/resume/" + name + ".wat.resume"),
				new File(Whatyurls.watFilePath + name + "/imsmanifest.xml") }) {
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		return torrent;
	}

	@Test
	public void staleCoursesAreDeletedAfterStart() throws Exception {
		File old = leave("old1");
		// Gives the cleanup that runs after start time to pass over files that already exist.
		idle(Duration.ofSeconds(5));
		waitFor("this start's cleanup", () -> !old.exists() && !new File(Whatyurls.watFilePath + "old1").exists());
		download(enter("lisi", "abc123"));
		// After the download cw101 is a course the class knows and old9 is not, so only old9's
		// files should go.
		File known = leave("cw101");
		File stale = leave("old9");
		restart();
		idle(Duration.ofSeconds(5));
		waitFor("the next start's cleanup", () -> !stale.exists());
		assertFalse(new File(Whatyurls.watFilePath + "old9").exists());
		assertFalse(new File(Whatyurls.SPATH + ".config/transmission-daemon/resume/old9.wat.resume").exists());
		assertTrue(known.exists());
		assertTrue(new File(Whatyurls.SPATH + ".config/transmission-daemon/resume/cw101.wat.resume").exists());
		assertTrue(new File(Whatyurls.watFilePath + "cw101/navigate/navigate.xml").exists());
		// The downloaded course keeps its cover image, and cw102 has none on disk.
		assertTrue(new File(Whatyurls.watFilePath + "cw101.jpg").exists());
		assertFalse(new File(Whatyurls.watFilePath + "cw102.jpg").exists());
	}

	/** The system reports a new active network of the type (connected or not) to the app's receivers. */
	static void connect(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type means no active network at all.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the receivers on the main looper before the caller checks their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mobileDataPausesDownloadsUnlessAllowed() {
		MainFragmentActivity room = enter("lisi", "abc123");
		TestViewPage pager = (TestViewPage) room.findViewById(R.id.pager);
		connect(ConnectivityManager.TYPE_MOBILE, true);
		// On mobile data without permission, autostart stays 0 and the pager moves to page 2.
		assertEquals(0, ShadowWebServerManager.getAutostart());
		assertEquals(2, pager.getCurrentItem());
		// sbtn3 opens the settings page, where tg toggles downloads over mobile data.
		room.findViewById(R.id.sbtn3).performClick();
		room.findViewById(R.id.tg).performClick();
		connect(ConnectivityManager.TYPE_MOBILE, true);
		assertEquals(1, ShadowWebServerManager.getAutostart());
		room.findViewById(R.id.tg).performClick();
		// After the setting is turned off again, WiFi leaves autostart at 1, and the pager is
		// still on settings page 3.
		connect(ConnectivityManager.TYPE_WIFI, true);
		assertEquals(1, ShadowWebServerManager.getAutostart());
		assertEquals(3, pager.getCurrentItem());
	}

	@Test
	public void losingTheNetworkPausesDownloads() {
		enter("lisi", "abc123");
		connect(ConnectivityManager.TYPE_WIFI, true);
		// Losing the network shows a toast and clears CrashApplication.wifi.
		connect(-1, false);
		assertEquals(0, ShadowWebServerManager.getAutostart());
		assertEquals("没有可用网络", ShadowToast.getTextOfLatestToast());
		assertFalse(CrashApplication.wifi);
		connect(ConnectivityManager.TYPE_WIFI, true);
		// A WiFi network that is present but not connected shows a different toast.
		connect(ConnectivityManager.TYPE_WIFI, false);
		assertEquals(0, ShadowWebServerManager.getAutostart());
		assertEquals("WIFI连接中断", ShadowToast.getTextOfLatestToast());
	}

	/** Another device logs in with the account, straight at the stand-in. */
	static void logInElsewhere(String usr, String passwdMD5) throws Exception {
		// Posts the login form straight to the server, outside the app, so the account gets a
		// second session.
		HttpURLConnection c = (HttpURLConnection) new URL(Urls.yu + "/fzxxzx/terminalLogin.action").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("username=" + usr + "&passwd=" + passwdMD5).getBytes("UTF-8"));
		assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("\"loginStatus\":\"1\""));
	}

	/** Runs the classroom's token poll, as its timer does every five minutes. */
	static void poll(MainFragmentActivity room) throws Exception {
		// The classroom's TimerTask field task runs once on its own thread, and then the main
		// looper runs whatever the task posted.
		Thread t = new Thread((TimerTask) ReflectionHelpers.getField(room, "task"));
		t.start();
		t.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginElsewhereEndsTheClassroomAtTheLoginScreen() throws Exception {
		MainFragmentActivity room = enter("sunqi", "sunqi1");
		// The first poll, with only this session, shows no dialog.
		poll(room);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		logInElsewhere("sunqi", "dde56a20410dd489e83ebcd0b7ff65b5");
		poll(room);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("账号已在其他设备登录", String.valueOf(shadowOf(dialog).getMessage()));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(room.isFinishing());
		// Passes the classroom's result to the main screen by hand, as the system would when the
		// classroom closes.
		shadowOf(main).receiveResult(room.getIntent(), shadowOf(room).getResultCode(), null);
		// The main screen answers by opening the login screen and finishing itself.
		follow(main, LoginActivity.class);
		assertTrue(main.isFinishing());
	}

	@Test
	public void refreshSyncsTheLocalCourseRecords() throws Exception {
		download(enter("lisi", "abc123"));
		// The record file for cw101 under stu1002/jalnorio01 exists only after a refresh.
		File stu = new File(Whatyurls.stuFilePath + "stu1002/jalnorio01/cw101.stu");
		assertFalse(stu.exists());
		int sent = server.posted(COMMIT).size();
		// what InitMain's timer runs every half hour
		Whatyurls.myController.refreshAll();
		assertEquals(sent + 1, server.posted(COMMIT).size());
		// The one new commit names the downloaded course.
		assertEquals("cw101", server.posted(COMMIT).get(sent).get("courseid"));
		assertTrue(stu.exists());
		// a course with its record file is not read again
		Whatyurls.myController.refreshAll();
		assertEquals(sent + 1, server.posted(COMMIT).size());
	}
}
