/*
 * Drives registration opened from the login screen: local form checks, the server's reply, and the
 * result handed back to the login screen. The login screen starts the form for a result. Each test
 * therefore keeps the requesting intent and, once the form finishes, feeds its result code and
 * intent back through receiveResult, as the system would.
 */
package com.jalnorio.whatykt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.jalnorio.whatykt.JobTest;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.Urls;

import fz.autrack.com.item.Whatyurls;

public class RegistActivityTest extends JobTest {

	/**
	 * Path of the registration post, whose parameters server.posted returns.
	 */
	static final String REGIST = "/wtkt/regist.action";

	static void fill(RegistActivity regist, String email, String pass, String again) {
		((EditText) regist.findViewById(R.id.email)).setText(email);
		((EditText) regist.findViewById(R.id.pass)).setText(pass);
		((EditText) regist.findViewById(R.id.sec_pass)).setText(again);
		regist.findViewById(R.id.regist).performClick();
	}

	@Test
	public void registerThenLogIn() {
		int before = server.posted(REGIST).size();
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.regist).performClick();
		// Peeked so the requesting intent can later be passed to receiveResult.
		Intent asked = shadowOf(login).peekNextStartedActivityForResult().intent;
		RegistActivity regist = follow(login, RegistActivity.class);

		// A password mismatch, a blank email and a blank password are each refused with a toast,
		// before any request is sent.
		fill(regist, "new1@mail.example", "pw1234", "pw12345");
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		fill(regist, "", "pw1234", "pw1234");
		assertEquals("请填写邮箱", ShadowToast.getTextOfLatestToast());
		fill(regist, "new1@mail.example", "", "");
		assertEquals("请填写密码", ShadowToast.getTextOfLatestToast());
		assertEquals(before, server.posted(REGIST).size());

		fill(regist, "new1@mail.example", "pw1234", "pw1234");
		// The success view exists only after the server accepts, so the test waits for it to
		// appear.
		waitFor("the success page", () -> regist.findViewById(R.id.regist_suss) != null);
		Map<String, String> sent = server.posted(REGIST).get(before);
		assertEquals("new1@mail.example", sent.get("email"));
		// The form's root is hidden while the success view shows.
		assertEquals(View.GONE, regist.findViewById(R.id.root).getVisibility());

		regist.findViewById(R.id.regist_suss).performClick();
		assertTrue(regist.isFinishing());
		// Delivering the result puts the registered email into the account field.
		shadowOf(login).receiveResult(asked, shadowOf(regist).getResultCode(), shadowOf(regist).getResultIntent());
		assertEquals("new1@mail.example", ((EditText) login.findViewById(R.id.usr)).getText().toString());
		// No click is needed: receiving the result starts the login, which ends at the institution
		// given by Urls.siteCode.
		LoginActivityTest.mainScreen(login);
		assertTrue(Urls.login);
		assertEquals(Urls.siteCode, Whatyurls.info.getJGID(0));
	}

	@Test
	public void refusedRegistrationAndBackAfterSuccess() {
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.regist).performClick();
		Intent asked = shadowOf(login).peekNextStartedActivityForResult().intent;
		RegistActivity regist = follow(login, RegistActivity.class);
		// The server already has zhangsan, so registration is refused and the form stays visible
		// for a retry.
		fill(regist, "zhangsan", "pw1234", "pw1234");
		waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
		assertEquals("该邮箱已被注册", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, regist.findViewById(R.id.root).getVisibility());

		fill(regist, "new2@mail.example", "pw1234", "pw1234");
		waitFor("the success page", () -> regist.findViewById(R.id.regist_suss) != null);
		regist.findViewById(R.id.back).performClick();
		// Back from the success page also returns result code 10. The login screen fills both
		// fields but does not log in: the bar stays gone and no activity starts.
		assertEquals(10, shadowOf(regist).getResultCode());
		shadowOf(login).receiveResult(asked, shadowOf(regist).getResultCode(), shadowOf(regist).getResultIntent());
		assertEquals("new2@mail.example", ((EditText) login.findViewById(R.id.usr)).getText().toString());
		assertEquals("pw1234", ((EditText) login.findViewById(R.id.password)).getText().toString());
		assertEquals(View.GONE, login.findViewById(R.id.bar).getVisibility());
		assertTrue(shadowOf(login).peekNextStartedActivity() == null);
	}
}
