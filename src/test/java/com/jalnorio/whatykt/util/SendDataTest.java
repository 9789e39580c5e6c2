/*
 * Exercises the request helpers Regist, Student, Login and CheckToken against the server's record
 * of requests. It covers form encoding of reserved and non-ASCII characters, a paged GET whose
 * query is recorded like a post, and the cases where the token check reports failure. Replies
 * reach the test through handler, and copies of them collect in got in the order the handler runs.
 */
package com.jalnorio.whatykt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalnorio.whatykt.JobTest;
import com.jalnorio.whatykt.items.StudentItem;

import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.CheckToken;
import fz.autrack.com.util.Login;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app's requests through SendData: form POSTs, GETs with a query, and the replies they read. */
public class SendDataTest extends JobTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Message> got = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			// A copy is kept because the looper recycles the Message after handleMessage returns,
			// which would clear its fields.
			Message copy = new Message();
			copy.copyFrom(m);
			got.add(copy);
		}
	};

	@Test
	public void aPostCarriesReservedAndNonAsciiCharacters() {
		// Space, plus, ampersand and equals would split or change form fields unless encoded; the
		// server must read back the same string.
		String email = "王 小+明&x=1@mail.example";
		new Regist(app, handler).regist(email, "p@ss word");
		// Runs the queued reply so that got holds it.
		shadowOf(Looper.getMainLooper()).idle();
		Map<String, String> sent = server.posted("/wtkt/regist.action").get(0);
		assertEquals(email, sent.get("email"));
		assertEquals("p@ss word", sent.get("passwd"));
		assertEquals(0, got.get(0).what);
	}

	@Test
	public void studentPagesAreAskedWithAGet() {
		// the start asks the server time with a GET without params
		waitFor("the server time", () -> !server.posted("/fzxxzx/getServerTime.jsp").isEmpty()
				&& Whatyurls.date != null && Whatyurls.date.length == 3);
		List<StudentItem> items = new ArrayList<StudentItem>();
		Student student = new Student(app, handler);
		// Asks for page 1 and then page 3, with a page size of 2. The first request is checked,
		// items ends with two students, and the two replies give what 0 and 11.
		student.getStudent("class01", items, 1, 2);
		student.getStudent("class01", items, 3, 2);
		shadowOf(Looper.getMainLooper()).idle();
		Map<String, String> sent = server.posted("/learning/service.action").get(0);
		assertEquals("class01", sent.get("classId"));
		assertEquals("2", sent.get("page.pageSize"));
		assertEquals(2, items.size());
		assertEquals("stu1002", items.get(0).id);
		assertEquals(0, got.get(0).what);
		assertEquals(11, got.get(1).what);
	}

	@Test
	public void tokenCheckFailsOnlyWhenTheServerRefusesTheToken() throws Exception {
		// loginCheck returns 0 on success. The token and password digest that checkToken posts
		// come from this login.
		assertEquals(0, new Login(app).loginCheck("zhangsan", "123456", handler));
		assertTrue(new CheckToken(app).checkToken());
		Map<String, String> sent = server.posted("/fzxxzx/checkToken.action").get(0);
		assertEquals("tok-stu1001", sent.get("loginToken"));
		assertEquals("e14fcd72fc01736928c70c08a0328de5", sent.get("passwdMD5"));
		Whatyurls.info.loginToken = "tok-from-before"; // the account has logged in elsewhere since
		// A token that differs from the server's current one makes the check fail.
		assertFalse(new CheckToken(app).checkToken());
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		// With the connection refused, the check still returns true; only an explicit refusal from
		// the server fails it.
		System.setProperty("http.proxyPort", String.valueOf(closed));
		try {
			assertTrue(new CheckToken(app).checkToken());
		} finally {
			server.useAsProxy();
		}
	}
}
