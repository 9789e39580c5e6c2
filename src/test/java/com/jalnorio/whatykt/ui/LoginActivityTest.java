/*
 * Drives the login screen: typing and submitting an account, choosing an institution, the
 * saved-account popup with its delete dialog, guest browsing, and the refusal and failure toasts.
 * Static helpers chain into scenarios. typeAndLogin submits the form. mainScreen or institutions
 * waits for whatever the reply brings, and records reads the local account table back. The
 * inherited server field lists the parameters of each request sent to a path. Tests count these
 * before an action, so only the posts made since are judged.
 */
package com.jalnorio.whatykt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.jalnorio.db.MydbUtil;
import com.jalnorio.whatykt.JobTest;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.Urls;

import fz.autrack.com.item.Whatyurls;

public class LoginActivityTest extends JobTest {

	/**
	 * Path of the login request; server.posted(LOGIN) returns one parameter map per post, in
	 * order.
	 */
	static final String LOGIN = "/fzxxzx/terminalLogin.action";

	/** Types the account on the login screen and presses "login". */
	static void typeAndLogin(LoginActivity login, String usr, String pass) {
		((EditText) login.findViewById(R.id.usr)).setText(usr);
		((EditText) login.findViewById(R.id.password)).setText(pass);
		login.findViewById(R.id.login).performClick();
	}

	/** Waits for the login screen to start the main screen, and starts it. */
	static LeftAndRightActivity mainScreen(LoginActivity login) {
		// The reply is handled asynchronously, so this polls until an activity start is queued.
		// peek leaves the start queued for follow to use.
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		return follow(login, LeftAndRightActivity.class);
	}

	/** Waits for the choose dialog and returns its list of institutions. */
	static ListView institutions() {
		// The dialog appears only when the account has more than one institution. With one
		// institution, the main screen starts directly, as oneInstitutionLogsInAndIsSaved shows.
		waitFor("the choose dialog", () -> ShadowDialog.getLatestDialog() != null);
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
	}

	static void pick(ListView list, int position) {
		// The row view is built from the adapter, and position is passed as both the position and
		// the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The saved accounts as name/password/site code/institution, oldest first. */
	static List<String> records() {
		// Opens the account database of the app. Each row gives user, password, site code and the
		// column named jg, in cursor order.
		MydbUtil db = new MydbUtil(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.getCursor(db.getUsr(), db.getPass(), db.getSiteCode(), "jg");
		List<String> l = new ArrayList<String>();
		// Reads c.getCount() rows and moves after each read, so it needs the cursor to be on its
		// first row when returned.
		for (int i = 0; i < c.getCount(); i++, c.moveToNext()) {
			l.add(c.getString(0) + "/" + c.getString(1) + "/" + c.getString(2) + "/" + c.getString(3));
		}
		// Each call opens its own cursor and database, so it closes both before returning.
		c.close();
		db.close();
		return l;
	}

	/**
	 * Only for accounts with one institution. With several, no activity starts until a row is
	 * picked.
	 */
	static LeftAndRightActivity logIn(String usr, String pass) {
		LoginActivity login = launch(LoginActivity.class);
		typeAndLogin(login, usr, pass);
		return mainScreen(login);
	}

	/** The saved-account popup the "more" button opens: one row per account. */
	static ViewGroup savedAccounts(LoginActivity login) {
		login.findViewById(R.id.more).performClick();
		// The popup is reached through the latest-popup record on the application shadow, because
		// a PopupWindow is not in the activity's view tree.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop != null && pop.isShowing());
		return (ViewGroup) pop.getContentView().findViewById(R.id.group);
	}

	/** Long-presses a saved account and answers the confirm dialog with the button which. */
	static AlertDialog longPressAndAnswer(View row, int which) {
		row.performLongClick();
		// Idling runs the queued work that shows the dialog; the second idle lets the click's
		// effects reach the list.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return confirm;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String hint(LoginActivity login, int id) {
		return ((EditText) login.findViewById(id)).getHint().toString();
	}

	@Test
	public void startShowsTheLoginScreen() {
		LoginActivity login = launch(LoginActivity.class);
		View screen = login.getWindow().getDecorView();
		assertEquals("账号", hint(login, R.id.usr));
		assertEquals("密码", hint(login, R.id.password));
		assertEquals("登录", text(screen, R.id.login));
		assertEquals("随便看看", text(screen, R.id.look));
		assertEquals("注册", text(screen, R.id.regist));
		assertEquals("忘记密码", text(screen, R.id.getPass));
		// Before any login the saved-accounts button shows and the bar view is gone.
		assertEquals(View.VISIBLE, login.findViewById(R.id.more).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.bar).getVisibility());
	}

	@Test
	public void oneInstitutionLogsInAndIsSaved() {
		logIn("zhangsan", "123456");
		// Urls.login is true after a member login; lookAroundAsGuest shows it false for a guest.
		assertTrue(Urls.login);
		// Whatyurls.info holds the institutions of the logged-in account; with one institution,
		// its id sits at index 0.
		assertEquals("jalnorio01", Whatyurls.info.getJGID(0));
		// The successful login left exactly one record, joining the account to its institution.
		assertEquals(Arrays.asList("zhangsan/123456/jalnorio01/样板学堂"), records());
	}

	@Test
	public void severalInstitutionsAskWhichOne() {
		LoginActivity login = launch(LoginActivity.class);
		typeAndLogin(login, "lisi", "abc123");
		ListView list = institutions();
		// lisi has two institutions in the server's data, so the chooser lists both of them.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("样板学堂", text(list.getAdapter().getView(0, null, list), R.id.jg));
		assertEquals("第二学堂", text(list.getAdapter().getView(1, null, list), R.id.jg));
		pick(list, 1);
		mainScreen(login);
		assertTrue(Urls.login);
		// After picking row 1, only the chosen institution stays in Whatyurls.info.
		assertEquals(1, Whatyurls.info.getJGLen());
		assertEquals("code62", Whatyurls.info.getJGID(0));
		// The main screen's catalogue request carries the chosen site code, which shows the choice
		// reaches later requests.
		waitFor("the catalogue of 第二学堂", () -> server.posted("/wtkt/recommondType.action").stream()
				.anyMatch(p -> "code62".equals(p.get("siteCode"))));
	}

	@Test
	public void wrongOrEmptyAccountIsRefused() {
		// Counted before the launch, so the final check sees only the posts made in this test.
		int sent = server.posted(LOGIN).size();
		LoginActivity login = launch(LoginActivity.class);
		typeAndLogin(login, "zhangsan", "654321");
		// This refusal comes from the server's reply, so it is awaited. The blank-field toasts
		// below appear at once, with no request.
		waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
		assertEquals("账号密码错误或者不存在！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(View.GONE, login.findViewById(R.id.bar).getVisibility());
		typeAndLogin(login, "", "123456");
		assertEquals("请填写账号", ShadowToast.getTextOfLatestToast());
		// A password of one space counts as blank, so the check trims the input first.
		typeAndLogin(login, "zhangsan", " ");
		assertEquals("请填写密码", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, login.findViewById(R.id.bar).getVisibility());
		// Exactly one post was made, because neither blank-field attempt reached the server.
		assertEquals(sent + 1, server.posted(LOGIN).size());
	}

	@Test
	public void savedAccountsLogInAndAreDeleted() {
		logIn("zhangsan", "123456");
		LoginActivity login = launch(LoginActivity.class);
		ViewGroup group = savedAccounts(login);
		assertEquals(1, group.getChildCount());
		assertEquals("zhangsan", text(group.getChildAt(0), R.id.text));
		int sent = server.posted(LOGIN).size();
		// Tapping a saved row logs in at once with the stored password.
		group.getChildAt(0).performClick();
		mainScreen(login);
		assertEquals(sent + 1, server.posted(LOGIN).size());
		// The posted passwd is the same digest that the token check sends as passwdMD5, not the
		// plain stored password.
		assertEquals("e14fcd72fc01736928c70c08a0328de5", server.posted(LOGIN).get(sent).get("passwd"));

		login = launch(LoginActivity.class);
		group = savedAccounts(login);
		// Confirming removes the row from the popup that is still open.
		AlertDialog confirm = longPressAndAnswer(group.getChildAt(0), DialogInterface.BUTTON_POSITIVE);
		assertEquals("删除账号 zhangsan ？", shadowOf(confirm).getMessage().toString());
		assertEquals(0, group.getChildCount());
		login = launch(LoginActivity.class);
		// With no accounts left, the more button shows a toast instead of the popup.
		login.findViewById(R.id.more).performClick();
		assertEquals("没有已保存账号", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lookAroundAsGuest() {
		logIn("zhangsan", "123456");
		LoginActivity login = launch(LoginActivity.class);
		// Guest browsing opens the main screen without logging in. Urls.login turns false even
		// after the earlier member login, and the login screen stays open underneath.
		login.findViewById(R.id.look).performClick();
		follow(login, LeftAndRightActivity.class);
		assertFalse(Urls.login);
		assertFalse(login.isFinishing());
	}

	@Test
	public void recordIsPerAccountAndChosenInstitution() {
		LoginActivity login = launch(LoginActivity.class);
		typeAndLogin(login, "lisi", "abc123");
		pick(institutions(), 1);
		mainScreen(login);
		logIn("zhangsan", "123456");
		logIn("zhangsan", "123456");
		// The second zhangsan login added no row, so each account and institution keeps one
		// record, listed oldest first.
		assertEquals(Arrays.asList("lisi/abc123/code62/第二学堂", "zhangsan/123456/jalnorio01/样板学堂"), records());
	}

	@Test
	public void savedAccountListRules() {
		logIn("zhangsan", "123456");
		logIn("wangwu", "wangwu1");
		LoginActivity login = launch(LoginActivity.class);
		ViewGroup group = savedAccounts(login);
		login.findViewById(R.id.look).performClick();
		// While the popup shows, a tap on another button only dismisses it and does not start the
		// guest screen.
		assertNull("the first tap only closes the list", shadowOf(login).getNextStartedActivity());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		login.findViewById(R.id.more).performClick();
		// Cancel keeps both rows. The confirm that follows deletes child 0, the older zhangsan
		// record, leaving only wangwu.
		longPressAndAnswer(group.getChildAt(0), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, group.getChildCount());
		longPressAndAnswer(group.getChildAt(0), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, group.getChildCount());
		assertEquals(Arrays.asList("wangwu/wangwu1/jalnorio01/样板学堂"), records());
		int sent = server.posted(LOGIN).size();
		group.getChildAt(0).performClick();
		mainScreen(login);
		// The remaining row logs in as wangwu.
		assertEquals("wangwu", server.posted(LOGIN).get(sent).get("username"));
	}

	@Test
	public void unreachableServerGetsTheFailureToast() throws Exception {
		// Binding port 0 takes a free port, and closing the socket leaves a port that refuses
		// connections. Pointing http.proxyPort there makes the app's HTTP requests fail to
		// connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			LoginActivity login = launch(LoginActivity.class);
			typeAndLogin(login, "zhangsan", "123456");
			waitFor("the failure", () -> ShadowToast.getLatestToast() != null);
			// Only the start of the failure toast is fixed text.
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败，请稍后重试"));
			assertNull(shadowOf(login).getNextStartedActivity());
			assertEquals(View.GONE, login.findViewById(R.id.bar).getVisibility());
		} finally {
			// The proxy setting is reset in finally, so a failed assertion does not leave later
			// requests pointed at the closed port.
			server.useAsProxy();
		}
	}
}
