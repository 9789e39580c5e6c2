/*
 * Drives the push-message screen under Robolectric, starting from the room activity that `enter`
 * returns. `messages` opens the list from the room's second page and waits for rows, and `back`
 * returns from a screen and hands its result to the screen that opened it. Together these let the
 * tests check row contents, the unread mark on a row and on the room page, and the fallback to
 * kept messages when the server cannot be reached.
 */
package fz.autrack.com.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.example.jpushdemo.PushMsgActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.whatykt.R;

import fz.autrack.com.RoomTest;

public class PushMsgTest extends RoomTest {

	/** From the local courses tab, opens the message list and waits for its rows. */
	static PushMsgActivity messages(MainFragmentActivity room) {
		room.findViewById(R.id.sbtn1).performClick();
		page(room, 1).findViewById(R.id.ppnotice).performClick();
		PushMsgActivity push = follow(room, PushMsgActivity.class);
		ListView list = list(push);
		// The tests read rows at child indexes 1 and 2, so the wait needs more than two children
		// and a title view inside the third before it returns.
		waitShown("the messages", () -> list.getChildCount() > 2 && list.getChildAt(2).findViewById(R.id.title) != null);
		return push;
	}

	static ListView list(PushMsgActivity push) {
		// The pull-to-refresh widget wraps the real `ListView`; rows and item clicks live on the
		// inner view returned here.
		return ((PullToRefreshListView) push.findViewById(R.id.listview)).getRefreshableView();
	}

	/** Back from a, giving its result to the activity that started it. */
	static void back(android.app.Activity a, android.app.Activity from) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Robolectric does not deliver results by itself, so this passes a's intent and result
		// code to `from`, letting its result handling run as on a real back press.
		shadowOf(from).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), null);
	}

	static int newFlag(View row) {
		return row.findViewById(R.id.new_flag).getVisibility();
	}

	@Test
	public void messagesListAndOpenOneMarksItRead() {
		MainFragmentActivity room = enter(1);
		// Captured once from the room page and checked after each return: it stays VISIBLE while a
		// message is unread and becomes INVISIBLE, not GONE, once it is read.
		View flag = page(room, 1).findViewById(R.id.new_flag);
		PushMsgActivity push = messages(room);
		assertEquals("消息列表", text(push.getWindow().getDecorView(), R.id.common_titlebar_name));
		ListView list = list(push);
		View row = list.getChildAt(2);
		assertEquals("作业提醒", text(row, R.id.title));
		assertEquals("发布人：李明", text(row, R.id.author));
		assertEquals("发布时间：2014-05-14 08:00:00", text(row, R.id.time));
		assertEquals(View.VISIBLE, newFlag(row));
		assertEquals("欢迎加入样板学堂", text(list.getChildAt(1), R.id.title));
		assertEquals(View.GONE, newFlag(list.getChildAt(1)));
		back(push, room);
		assertEquals(View.VISIBLE, flag.getVisibility());

		push = messages(room);
		list = list(push);
		// Position and id both match child index 2, the unread row.
		list.performItemClick(list.getChildAt(2), 2, 2);
		NoticeActivity notice = follow(push, NoticeActivity.class);
		View page = notice.getWindow().getDecorView();
		waitShown("the message", () -> text(page, R.id.title).length() > 0);
		assertEquals("消息内容", text(page, R.id.top));
		assertEquals("作业提醒", text(page, R.id.title));
		assertEquals("李明", text(page, R.id.author));
		assertEquals("2014-05-14 08:00:00", text(page, R.id.date));
		// The body goes into a `WebView` through `loadDataWithBaseURL`; the shadow records the
		// last data, so the check is for contained text.
		String html = shadowOf((WebView) notice.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data;
		assertEquals(true, html.contains("第二章练习请在截止前提交。"));
		back(notice, push);
		// `list` was reassigned, so the lambda needs this unchanged copy.
		ListView shown = list;
		// The read mark is applied after the return, so the test waits for it.
		waitShown("the mark", () -> newFlag(shown.getChildAt(2)) == View.GONE);
		back(push, room);
		assertEquals(View.INVISIBLE, flag.getVisibility());
	}

	@Test
	public void anUnreachableServerShowsTheKeptMessages() throws Exception {
		MainFragmentActivity room = enter(1);
		back(messages(room), room);
		// Binding to port 0 takes a free port, and closing it leaves a port with nothing
		// listening; pointing `http.proxyPort` at it makes the app's HTTP requests fail.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			PushMsgActivity push = messages(room);
			assertEquals("获取消息列表错误，加载缓存数据", ShadowToast.getTextOfLatestToast());
			ListView list = list(push);
			assertEquals("欢迎加入样板学堂", text(list.getChildAt(1), R.id.title));
			assertEquals("作业提醒", text(list.getChildAt(2), R.id.title));
			assertEquals(View.VISIBLE, newFlag(list.getChildAt(2)));
			list.performItemClick(list.getChildAt(1), 1, 1);
			NoticeActivity notice = follow(push, NoticeActivity.class);
			waitShown("the kept message", () -> text(notice.getWindow().getDecorView(), R.id.title).length() > 0);
			assertEquals("欢迎加入样板学堂", text(notice.getWindow().getDecorView(), R.id.title));
		} finally {
			// Runs in `finally` so a failed assertion cannot leave later tests sending requests to
			// the dead port.
			server.useAsProxy();
		}
	}
}
