/*
 * Covers the settings tab of the classroom: switches stored in the "Settings" preferences, the
 * speed limit dialog that sets WebServerManager, logout, the intro, help, feedback and about
 * pages, and the app update flow. switchOf checks on or off by the drawable resource a switch
 * background was created from. press clicks a dialog button and then idles the main looper, so
 * posted work runs before the asserts. A test that adds a server row or replaces a handler undoes
 * it in a finally block, keeping the default data for later tests.
 */
package fz.autrack.com.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.jalnorio.WebServerManager;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;

import com.jalnorio.whatykt.items.Urls;
import com.jalnorio.whatykt.ui.LoginActivity;

import fz.autrack.com.RoomTest;
import fz.autrack.com.ui.AboutActivity;
import fz.autrack.com.ui.FeedActivity;
import fz.autrack.com.ui.IntroActivity;
import fz.autrack.com.ui.MainFragmentActivity;
import pad.com.easymorse.scroll.ScrollDemosActivity;
import standin.InstitutionServer;
import standin.ShadowWebServerManager;

public class SettingTest extends RoomTest {

	MainFragmentActivity settings() {
		MainFragmentActivity room = enter(1);
		room.findViewById(R.id.sbtn3).performClick();
		return room;
	}

	static int switchOf(MainFragmentActivity room, int id) {
		// Compares the resource id the background was created from, so a background set any other
		// way reads as a different id.
		return shadowOf(room.findViewById(id).getBackground()).getCreatedFromResId();
	}

	static SharedPreferences prefs(MainFragmentActivity room) {
		// Switches live in "Settings" with a capital S; the login name is read from the separate
		// lowercase "settings" file.
		return room.getSharedPreferences("Settings", Context.MODE_PRIVATE);
	}

	static AlertDialog limitDialog(MainFragmentActivity room) {
		// Reads the latest alert straight after the click, which relies on the click showing the
		// limit dialog without a looper idle.
		room.findViewById(R.id.limit).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs the work the button posted, so switch drawables, prefs and toasts are up to
		// date before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void switchesAndSpeedLimitsAreKept() {
		MainFragmentActivity room = settings();
		// Notifications start on. One click turns the switch off and stores notify=false; the true
		// default makes the check fail if the key was never written.
		assertEquals(R.drawable.switch_on_102_62, switchOf(room, R.id.notice_tag));
		room.findViewById(R.id.notice).performClick();
		assertEquals(R.drawable.switch_off_102_62, switchOf(room, R.id.notice_tag));
		assertFalse(prefs(room).getBoolean("notify", true));

		// Mobile data starts off. Turning it on stores 3G=true, sets CrashApplication.allow3G and
		// sets the web server's autostart to 1.
		room.findViewById(R.id.tg).performClick();
		assertEquals(R.drawable.switch_on_102_62, switchOf(room, R.id.tg_tag));
		assertTrue(prefs(room).getBoolean("3G", false));
		assertTrue(CrashApplication.allow3G);
		assertEquals(1, ShadowWebServerManager.getAutostart());

		AlertDialog dialog = limitDialog(room);
		((EditText) dialog.findViewById(R.id.up)).setText("50");
		((EditText) dialog.findViewById(R.id.down)).setText("200");
		// Typed limits are stored times 1000: 50 becomes 50000 for direction 0 and 200 becomes
		// 200000 for direction 1, and limiting is switched on.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(R.drawable.switch_on_102_62, switchOf(room, R.id.limit_tag));
		assertTrue(WebServerManager.IsSpeedLimited(0));
		assertEquals(50000, WebServerManager.GetSpeedLimitBps(0));
		assertEquals(200000, WebServerManager.GetSpeedLimitBps(1));
		// Reopening shows the stored values. The negative button then turns limiting off, clearing
		// the switch and storing limit=false, rather than only closing.
		dialog = limitDialog(room);
		assertEquals("50", ((EditText) dialog.findViewById(R.id.up)).getText().toString());
		assertEquals("200", ((EditText) dialog.findViewById(R.id.down)).getText().toString());
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(R.drawable.switch_off_102_62, switchOf(room, R.id.limit_tag));
		assertFalse(WebServerManager.IsSpeedLimited(0));
		assertFalse(prefs(room).getBoolean("limit", true));

		// a new classroom starts with what was kept
		room.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The new classroom must read the stored switches: 3G on and notifications off.
		main.findViewById(R.id.join).performClick();
		room = open();
		room.findViewById(R.id.sbtn3).performClick();
		assertEquals(R.drawable.switch_on_102_62, switchOf(room, R.id.tg_tag));
		assertEquals(R.drawable.switch_off_102_62, switchOf(room, R.id.notice_tag));
	}

	@Test
	public void logoutReturnsToTheLoginScreenAndForgetsTheLogin() {
		MainFragmentActivity room = settings();
		// The logged-in name is kept in the lowercase "settings" file.
		assertEquals("lisi", room.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("usr", ""));
		room.findViewById(R.id.usrinfo).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认注销用户lisi吗？", shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		waitShown("the logout", room::isFinishing);
		// Logout leaves the name as an empty string; the null default would expose a removed key.
		assertEquals("", room.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("usr", null));
		// The classroom's result code is handed to main by hand; from it, main starts
		// LoginActivity and finishes, and Urls.login is cleared.
		shadowOf(main).receiveResult(room.getIntent(), shadowOf(room).getResultCode(), null);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertFalse(Urls.login);
	}

	static void assertAsset(IntroActivity intro, String url, String heading) throws Exception {
		assertEquals(url, shadowOf((WebView) intro.findViewById(R.id.web)).getLastLoadedUrl());
		// try-with-resources closes the asset stream even when the assert fails.
		try (InputStream page = intro.getAssets().open(url.substring("file:///android_asset/".length()))) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains(heading));
		}
	}

	@Test
	public void introHelpFeedbackAndAboutPages() throws Exception {
		MainFragmentActivity room = settings();
		// Intro and help both open IntroActivity, each with its own title and asset page.
		room.findViewById(R.id.intro).performClick();
		IntroActivity intro = follow(room, IntroActivity.class);
		assertEquals("产品介绍", text(intro.getWindow().getDecorView(), R.id.title));
		assertAsset(intro, "file:///android_asset/product.html", "<h1>产品介绍</h1>");
		room.findViewById(R.id.help).performClick();
		intro = follow(room, IntroActivity.class);
		assertEquals("使用帮助", text(intro.getWindow().getDecorView(), R.id.title));
		assertAsset(intro, "file:///android_asset/questioninfo.htm", "<h1>使用帮助</h1>");

		room.findViewById(R.id.feedback).performClick();
		FeedActivity feed = follow(room, FeedActivity.class);
		((EditText) feed.findViewById(R.id.title)).setText("下载");
		((EditText) feed.findViewById(R.id.content)).setText("希望能暂停全部下载");
		// Submitting posts fbTitle as a fixed prefix plus the typed title, and fbContent as typed;
		// the last recorded post is the one from this click.
		feed.findViewById(R.id.submit).performClick();
		waitShown("the thanks", feed::isFinishing);
		assertEquals("感谢您的意见", ShadowToast.getTextOfLatestToast());
		List<Map<String, String>> fed = server.posted("/fzxxzx/getFeedback.action");
		assertEquals("希望能暂停全部下载", fed.get(fed.size() - 1).get("fbContent"));
		assertEquals("来自安卓网梯课堂的意见:下载", fed.get(fed.size() - 1).get("fbTitle"));

		room.findViewById(R.id.about).performClick();
		AboutActivity about = follow(room, AboutActivity.class);
		assertEquals("1.0", text(about.getWindow().getDecorView(), R.id.version));
		about.findViewById(R.id.update).performClick();
		// At version 1.0, the check ends in the up-to-date toast.
		waitFor("the check", () -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		about.findViewById(R.id.welcome).performClick();
		ScrollDemosActivity help = follow(about, ScrollDemosActivity.class);
		ViewGroup pages = (ViewGroup) help.findViewById(R.id.scrollViewGroup);
		// The welcome screen has five pages, and the button on the first page closes it.
		assertEquals(5, pages.getChildCount());
		pages.getChildAt(0).findViewById(R.id.button).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void emptyFeedbackBadLimitsAndTheUpdateFound() throws Exception {
		// External storage is marked mounted before the update download, whose apk file is read
		// back at the end of this test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainFragmentActivity room = settings();
		AlertDialog dialog = limitDialog(room);
		((EditText) dialog.findViewById(R.id.up)).setText("五十");
		// Non-numeric input gives an error toast; the switch stays off and limit is not stored as
		// true.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("输入数字非法，请重新输入", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.switch_off_102_62, switchOf(room, R.id.limit_tag));
		assertFalse(prefs(room).getBoolean("limit", false));

		room.findViewById(R.id.feedback).performClick();
		FeedActivity feed = follow(room, FeedActivity.class);
		((EditText) feed.findViewById(R.id.title)).setText("  ");
		// A blank title counts as empty: the post count stays the same and the form stays open.
		int sent = server.posted("/fzxxzx/getFeedback.action").size();
		feed.findViewById(R.id.submit).performClick();
		assertEquals("您尚未填写反馈信息", ShadowToast.getTextOfLatestToast());
		assertEquals(sent, server.posted("/fzxxzx/getFeedback.action").size());
		assertFalse(feed.isFinishing());
		// feedback the server fails to take keeps the form open with what was typed
		((EditText) feed.findViewById(R.id.title)).setText("下载");
		// The current handler is kept so the finally block can restore it after the 500 reply.
		InstitutionServer.Handler taken = server.handler("/fzxxzx/getFeedback.action");
		server.handle("/fzxxzx/getFeedback.action", r -> InstitutionServer.Reply.status(500, "busy"));
		try {
			feed.findViewById(R.id.submit).performClick();
			waitShown("the failure", () -> "提交失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.handle("/fzxxzx/getFeedback.action", taken);
		}
		// Four seconds of looper time pass to show that no delayed close follows the failure.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(feed.isFinishing());
		assertEquals("下载", ((EditText) feed.findViewById(R.id.title)).getText().toString());

		// A versions row with versionCode 2 makes the check offer version 2.0 over the installed
		// 1.0.
		server.add("versions", new JSONObject().put("apptype", "2").put("versionCode", "2").put("versionName", "2.0")
				.put("url", "http://lms.example/apk/whatykt.apk"));
		try {
			room.findViewById(R.id.about).performClick();
			AboutActivity about = follow(room, AboutActivity.class);
			about.findViewById(R.id.update).performClick();
			waitFor("the update dialog", () -> "发现新版本 2.0，是否下载更新？".equals(
					String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
			AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
			press(found, DialogInterface.BUTTON_POSITIVE);
			// Accepting downloads the apk, closes about and then finishes room, which starts a
			// VIEW intent on the downloaded file and sets result code 1.
			waitFor("the download", about::isFinishing);
			waitShown("the installer", room::isFinishing);
			Intent install = shadowOf(room).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals("stand-in apk of whatykt\n", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
			assertEquals(1, shadowOf(room).getResultCode());
		} finally {
			// Removes entry 1 of versions, the slot this test's row is expected to fill.
			server.table("versions").remove(1);
		}
	}
}
