/*
 * Exercises the course questions screen against the test server: listing questions, opening one to
 * read its replies, replying, asking through a dialog, deleting one's own entries, being refused
 * on others' entries, validating empty fields, and recovering through pull-to-refresh after failed
 * loads. `questions`, `click` and `delete` turn a data-row index into an adapter position by
 * adding the list's header count. The tests share the server's handlers; the second test swaps
 * them for 503 replies and puts the saved ones back in `finally`.
 */
package fz.autrack.com.ui;

import static fz.autrack.com.ui.CoursePageTest.classroom;
import static fz.autrack.com.ui.CoursePageTest.openCourse;
import static fz.autrack.com.ui.CoursePageTest.pullDown;
import static fz.autrack.com.ui.CoursePageTest.rows;
import static fz.autrack.com.ui.CoursePageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.whatykt.JobTest;
import com.jalnorio.whatykt.R;

import standin.InstitutionServer;

public class QuestionTest extends JobTest {

	/**
	 * Endpoint paths used to look up and replace server handlers and to count the requests posted
	 * to them.
	 */
	static final String ADD = "/snscomponent/interface/answer/question_add.jsp";
	static final String LIST = "/snscomponent/interface/answer/question_list.jsp";
	static final String REPLIES = "/snscomponent/interface/answer/reply_list.jsp";

	static ListView list(QuestionActivity q, int id) {
		return ((PullToRefreshListView) q.findViewById(id)).getRefreshableView();
	}

	/** From the course page: the questions screen, its list loaded. */
	static QuestionActivity questions(PageDetail page) {
		page.findViewById(R.id.ask).performClick();
		QuestionActivity q = follow(page, QuestionActivity.class);
		// Readiness is judged by the adapter being set, not by laid-out children.
		waitFor("the questions", () -> list(q, R.id.list).getAdapter() != null);
		return q;
	}

	static void click(ListView list, int row) {
		// The row is a zero-based data index. With one header, for example, row 1 becomes position
		// 2.
		int p = row + list.getHeaderViewsCount();
		// The row view is built from the adapter rather than taken from visible children, so it
		// works whether or not layout has happened.
		list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
	}

	/** Long-presses the row and presses "删除" in the dialog that asks. */
	static void delete(ListView list, int row) {
		int p = row + list.getHeaderViewsCount();
		// No view is passed, so this relies on the listener working from the position alone.
		list.getOnItemLongClickListener().onItemLongClick(list, null, p, p);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void listAskReplyAndDeleteOnesOwn() {
		QuestionActivity q = questions(openCourse(classroom("lisi", "abc123")));
		ListView list = list(q, R.id.list);
		assertEquals(2, rows(list));
		assertEquals("课件打不开", text(list.getAdapter().getView(1, null, list), R.id.title));

		click(list, 1);
		ListView replies = list(q, R.id.detail_list);
		waitFor("the replies", () -> replies.getAdapter() != null);
		assertEquals(View.VISIBLE, q.findViewById(R.id.layout_2).getVisibility());
		assertEquals("变量命名有什么规定？", text(q.findViewById(R.id.layout_2), R.id.title));
		assertEquals(2, rows(replies));
		assertEquals("可以，但不建议。", text(replies.getAdapter().getView(1, null, replies), R.id.content));
		// An empty send must be refused with a toast before any reply is posted.
		q.findViewById(R.id.freply).performClick();
		q.findViewById(R.id.send).performClick();
		assertEquals("回复不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) q.findViewById(R.id.edit)).setText("谢谢，明白了。");
		q.findViewById(R.id.send).performClick();
		// The new reply is appended, taking the replies from two to three rows.
		waitFor("the reply", () -> rows(replies) == 3);
		assertEquals("谢谢，明白了。", text(replies.getAdapter().getView(3, null, replies), R.id.content));
		delete(replies, 2);
		waitFor("the reply deleted", () -> rows(replies) == 2);
		assertEquals("删除回复成功", ShadowToast.getTextOfLatestToast());
		// Leaves the detail view so the question list and its ask button are in use again.
		q.findViewById(R.id.fback).performClick();

		q.findViewById(R.id.ask).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.key)).setText("循环");
		((EditText) ask.findViewById(R.id.title)).setText("for 和 while 有什么区别？");
		((EditText) ask.findViewById(R.id.edit)).setText("什么时候用哪一个？");
		ask.findViewById(R.id.btn1).performClick();
		waitFor("the question", () -> rows(list) == 3);
		// The new question is listed first, under the logged-in user's display name.
		assertEquals("for 和 while 有什么区别？", text(list.getAdapter().getView(1, null, list), R.id.title));
		assertEquals("李四", text(list.getAdapter().getView(1, null, list), R.id.creator));
		// Row 0 is the question just asked, so this delete is allowed.
		delete(list, 0);
		waitFor("the question deleted", () -> rows(list) == 2);
		assertEquals("删除问题成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFirstLoadThatFailedComesWithThePull() {
		PageDetail page = openCourse(classroom("lisi", "abc123"));
		// Keeps the working handlers so they can be reinstalled both mid-test and in `finally`.
		InstitutionServer.Handler questions = server.handler(LIST), replies = server.handler(REPLIES);
		server.handle(LIST, r -> InstitutionServer.Reply.status(503, "busy"));
		server.handle(REPLIES, r -> InstitutionServer.Reply.status(503, "busy"));
		try {
			page.findViewById(R.id.ask).performClick();
			QuestionActivity q = follow(page, QuestionActivity.class);
			waitFor("the failure", () -> "获取问题列表错误，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
			// The list handler is restored before the pull, so only the refresh, not the first
			// load, can succeed.
			server.handle(LIST, questions);
			PullToRefreshListView ptr = (PullToRefreshListView) q.findViewById(R.id.list);
			pullDown(ptr);
			// Waits for the refresh to finish as well as for the adapter, so the row count is read
			// after the reloaded data arrives.
			waitFor("the questions", () -> !ptr.isRefreshing() && list(q, R.id.list).getAdapter() != null);
			ListView list = list(q, R.id.list);
			assertEquals(2, rows(list));

			// Opening a question tries to load its replies, which still get the 503 reply here.
			click(list, 1);
			waitFor("the failure", () -> "回复加载出错，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
			server.handle(REPLIES, replies);
			PullToRefreshListView ptr2 = (PullToRefreshListView) q.findViewById(R.id.detail_list);
			pullDown(ptr2);
			waitFor("the replies", () -> !ptr2.isRefreshing() && list(q, R.id.detail_list).getAdapter() != null);
			assertEquals(2, rows(list(q, R.id.detail_list)));
		} finally {
			// Reinstalled even when an assertion fails, so other tests see working endpoints.
			server.handle(LIST, questions);
			server.handle(REPLIES, replies);
		}
	}

	@Test
	public void othersQuestionsStayAndAQuestionNeedsItsFields() {
		QuestionActivity q = questions(openCourse(classroom("lisi", "abc123")));
		ListView list = list(q, R.id.list);
		// The first row belongs to another user, which is the case the delete below must refuse.
		assertEquals("赵六", text(list.getAdapter().getView(1, null, list), R.id.creator));
		delete(list, 0);
		waitFor("the refusal", () -> "只能删除自己的问题".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, rows(list));

		// A baseline count of posts to the add endpoint; the final assertion proves neither
		// rejected submit sent a request.
		int asked = server.posted(ADD).size();
		q.findViewById(R.id.ask).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.title)).setText("for 和 while 有什么区别？");
		((EditText) ask.findViewById(R.id.edit)).setText("什么时候用哪一个？");
		ask.findViewById(R.id.btn1).performClick();
		assertEquals("请填写问题关键字", ShadowToast.getTextOfLatestToast());
		((EditText) ask.findViewById(R.id.key)).setText("循环");
		((EditText) ask.findViewById(R.id.edit)).setText("");
		ask.findViewById(R.id.btn1).performClick();
		assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
		// A refused submit leaves the dialog open with its fields.
		assertTrue(ask.isShowing());
		assertEquals(asked, server.posted(ADD).size());
	}
}
