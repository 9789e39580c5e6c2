/*
 * Robolectric tests of a course's score page. Each case opens a classroom as one account and
 * reaches ScoreActivity through score(), which waits for the comment list. It then works the
 * rating panel and the reply dialog. It checks the toasts, the visibility of the bottom, text and
 * score_layout views, and the request bodies the app posted to the JobTest server. The cases share
 * the server's comments table, so one case puts back the addComment handler it replaced and
 * deletes the rows its reply added, which keeps the counts the others assert.
 */
package fz.autrack.com.ui;

import static fz.autrack.com.ui.CoursePageTest.classroom;
import static fz.autrack.com.ui.CoursePageTest.openCourse;
import static fz.autrack.com.ui.CoursePageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.jalnorio.whatykt.JobTest;
import com.jalnorio.whatykt.R;

import standin.InstitutionServer;

public class ScoreTest extends JobTest {

	/** Opens the classroom's first course's score page and waits for its comments. */
	static ScoreActivity score(MainFragmentActivity room) {
		PageDetail page = openCourse(room);
		page.findViewById(R.id.score).performClick();
		ScoreActivity score = follow(page, ScoreActivity.class);
		// Until the adapter is set, getAdapter() is null, and every getCount() call in the cases
		// would throw.
		waitFor("the comments", () -> ((ListView) score.findViewById(R.id.list)).getAdapter() != null);
		return score;
	}

	@Test
	public void commentsARatedCommentAndAReply() throws Exception {
		ScoreActivity score = score(classroom("lisi", "abc123"));
		ListView list = (ListView) score.findViewById(R.id.list);
		// For lisi the list starts with three rows, and row 1 is a reply whose replyto header
		// points at floor 1.
		assertEquals(3, list.getAdapter().getCount());
		View reply = list.getAdapter().getView(1, null, list);
		assertEquals("同意，例子很实用。", text(reply, R.id.content));
		assertEquals("对1楼说：", text(reply, R.id.replyto));
		// The bottom button shows because lisi has not rated yet; wangwu, in the last case, has
		// rated and does not get it.
		assertEquals(View.VISIBLE, score.findViewById(R.id.bottom).getVisibility());

		score.findViewById(R.id.bottom).performClick();
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		// The tip dialog has to be confirmed before the rating panel can be used, and idle() runs
		// the work that click posted to the main looper.
		tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		score.findViewById(R.id.submit).performClick();
		// Submitting with no text is refused with a toast, before any rating is set.
		assertEquals("请填写评价内容", ShadowToast.getTextOfLatestToast());
		((RatingBar) score.findViewById(R.id.score_layout).findViewById(R.id.ratingBar1)).setRating(4);
		((EditText) score.findViewById(R.id.edit)).setText("例子很好懂。");
		// A rating of 4 with a text is a valid comment: the list grows from 3 to 4 rows, and the
		// bottom button is then hidden because the account has rated.
		score.findViewById(R.id.submit).performClick();
		waitFor("the comment", () -> list.getAdapter().getCount() == 4);
		assertEquals("提交评价成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, score.findViewById(R.id.bottom).getVisibility());
		// posted() gives one map per request to the path, and the last map is this submission; its
		// _body holds the raw JSON, which must carry the RatingBar value and the project code
		// oc101.
		List<Map<String, String>> posts = server.posted("/comment/addComment");
		JSONObject sent = new JSONObject(posts.get(posts.size() - 1).get("_body"));
		assertEquals(4, sent.getInt("rating"));
		assertEquals("oc101", sent.getJSONObject("project").getString("code"));

		// Row 0 is the rated comment with id c1, which the replyTo check at the end depends on.
		list.getAdapter().getView(0, null, list).findViewById(R.id.reply).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// getRootView() widens the lookup to the whole dialog, whose content view shows the
		// comment being replied to.
		assertEquals("讲得很清楚。", text(dialog.findViewById(R.id.content).getRootView(), R.id.content));
		((EditText) dialog.findViewById(R.id.edit)).setText("我也这么觉得。");
		dialog.findViewById(R.id.btn1).performClick();
		// The reply is appended as row 4, taking the count from 4 to 5, and is labelled as
		// addressed to floor 1.
		waitFor("the reply", () -> list.getAdapter().getCount() == 5);
		assertEquals("回复成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("对1楼说：", text(list.getAdapter().getView(4, null, list), R.id.replyto));
		posts = server.posted("/comment/addReply");
		assertTrue(posts.get(posts.size() - 1).get("_body").contains("\"replyTo\":\"c1\""));
	}

	@Test
	public void aFailedRatingOrAReplyLeavesTheScoreButtonToOneWhoHasNotRated() {
		// zhangsan has no comment on the course
		ScoreActivity score = score(classroom("zhangsan", "123456"));
		ListView list = (ListView) score.findViewById(R.id.list);
		assertEquals(View.VISIBLE, score.findViewById(R.id.bottom).getVisibility());

		// The current handler is kept so that finally can restore it; answering with a 500 makes
		// the submission fail without adding any comment row.
		InstitutionServer.Handler add = server.handler("/comment/addComment");
		server.handle("/comment/addComment", r -> InstitutionServer.Reply.status(500, "busy"));
		try {
			score.findViewById(R.id.bottom).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			((EditText) score.findViewById(R.id.edit)).setText("例子很好懂。");
			score.findViewById(R.id.submit).performClick();
			// The failure toast only appears after the request ends, so the test waits for its
			// text instead of asserting at once.
			waitFor("the failure", () -> "提交评价失败".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(View.VISIBLE, score.findViewById(R.id.score_layout).getVisibility());
			assertEquals(View.INVISIBLE, score.findViewById(R.id.bar).getVisibility());
		} finally {
			server.handle("/comment/addComment", add);
		}
		// Closing the panel brings the bottom button back, since no rating was stored.
		score.findViewById(R.id.returnbtn).performClick();
		assertEquals(View.VISIBLE, score.findViewById(R.id.bottom).getVisibility());

		// count gives the expected row total after the reply, and stored marks where this case's
		// rows start in the comments table.
		int count = list.getAdapter().getCount(), stored = server.table("comments").length();
		// In finally, removing index stored again and again drops every row appended during the
		// try, even when an assertion fails.
		try {
			list.getAdapter().getView(0, null, list).findViewById(R.id.reply).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.edit)).setText("谢谢分享。");
			dialog.findViewById(R.id.btn1).performClick();
			waitFor("the reply", () -> list.getAdapter().getCount() == count + 1);
			// Runs whatever is still queued on the main looper after the list grew, so the toast
			// and visibilities checked below are settled.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("回复成功！", ShadowToast.getTextOfLatestToast());
			// A reply is not a rating, so the bottom button stays and the text view stays hidden.
			assertEquals(View.VISIBLE, score.findViewById(R.id.bottom).getVisibility());
			assertEquals(View.INVISIBLE, score.findViewById(R.id.text).getVisibility());
		} finally {
			// the other cases count the stand-in's comments
			while (server.table("comments").length() > stored)
				server.table("comments").remove(stored);
		}
	}

	@Test
	public void oneCommentPerAccountAndAReplyNeedsText() {
		// wangwu's rated comment is the stand-in's first
		ScoreActivity score = score(classroom("wangwu", "wangwu1"));
		ListView list = (ListView) score.findViewById(R.id.list);
		// wangwu has already rated, so the text view shows in place of the bottom button.
		assertEquals(View.INVISIBLE, score.findViewById(R.id.bottom).getVisibility());
		assertEquals(View.VISIBLE, score.findViewById(R.id.text).getVisibility());

		// The number of addReply posts so far; an empty reply must not add one.
		int sent = server.posted("/comment/addReply").size();
		list.getAdapter().getView(2, null, list).findViewById(R.id.reply).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With the edit box left empty, the app refuses the reply itself: it shows a toast, keeps
		// the dialog open and leaves the post count unchanged.
		dialog.findViewById(R.id.btn1).performClick();
		assertEquals("回复内容为空", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals(sent, server.posted("/comment/addReply").size());
	}
}
