/*
 * Tests the homework screens as a student and as a teacher. A student reads homework, hands in,
 * deletes and is refused answers; a teacher adds, changes and deletes homework. Each test reaches
 * the homework list from a freshly opened course page and the first homework's answers from that
 * list, and it checks both the screens and the last request `server` recorded for each endpoint.
 * One test seeds extra answers with server.add and counts what remains with server.rows. Handlers
 * swapped for a failure are put back in finally.
 */
package fz.autrack.com.ui;

import static fz.autrack.com.ui.CoursePageTest.classroom;
import static fz.autrack.com.ui.CoursePageTest.openCourse;
import static fz.autrack.com.ui.CoursePageTest.rows;
import static fz.autrack.com.ui.CoursePageTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.whatykt.JobTest;
import com.jalnorio.whatykt.R;

import standin.InstitutionServer;

public class HomeworkTest extends JobTest {

	/**
	 * Common prefix of the homework endpoints. The tests append the page names.
	 */
	static final String HW = "/snscomponent/interface/homework/";

	/** From the course page: the homework screen, its list loaded. */
	static HomeworkActivity homework(PageDetail page) {
		page.findViewById(R.id.homework).performClick();
		HomeworkActivity hw = follow(page, HomeworkActivity.class);
		waitFor("the homework", () -> list(hw).getAdapter() != null);
		return hw;
	}

	/**
	 * Both homework screens hold their items in a pull-to-refresh list with this id, so row 0 is
	 * its header.
	 */
	static ListView list(android.app.Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.list)).getRefreshableView();
	}

	/**
	 * Throws IndexOutOfBoundsException if nothing has been posted to path yet.
	 */
	static Map<String, String> last(String path) {
		List<Map<String, String>> l = server.posted(path);
		return l.get(l.size() - 1);
	}

	/**
	 * Runs the tasks due on the main looper without moving its clock, unlike idleClock, which is
	 * enough for work that dialog clicks post.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void studentReadsHandsInAndDeletesAnAnswer() {
		HomeworkActivity hw = homework(openCourse(classroom("lisi", "abc123")));
		ListView list = list(hw);
		assertEquals(2, rows(list));
		// The add button is hidden for a student.
		assertEquals(View.GONE, hw.findViewById(R.id.btn).getVisibility());
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("第一章练习", text(first, R.id.title));
		// The deadline is shown as the date and the time on two lines.
		assertEquals("2030-06-30\n23:00:00", text(first, R.id.last_time));

		fz.autrack.com.ui.pad.HomeworkActivity one = answers(hw);
		ListView answers = list(one);
		assertEquals("完成第一章课后习题 1-5，写出每题的运行结果。", text(one.getWindow().getDecorView(), R.id.content));
		assertEquals(2, rows(answers));
		assertEquals("做得不错。", text(answers.getAdapter().getView(1, null, answers), R.id.reply));

		one.findViewById(R.id.sub).performClick();
		Dialog submit = ShadowDialog.getLatestDialog();
		submit.findViewById(R.id.sub).performClick();
		// An empty answer gives only a toast, and the dialog stays open.
		assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
		((EditText) submit.findViewById(R.id.edit)).setText("1. 3  2. 7.5  3. true");
		InstitutionServer.Handler add = server.handler(HW + "inhomework_add.jsp");
		// A 500 from the add endpoint must give the failure toast. The usual handler goes back in
		// finally.
		server.handle(HW + "inhomework_add.jsp", r -> InstitutionServer.Reply.status(500, "busy"));
		try {
			submit.findViewById(R.id.sub).performClick();
			waitFor("the failure", () -> "提交作业错误，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.handle(HW + "inhomework_add.jsp", add);
		}
		one.findViewById(R.id.sub).performClick();
		// The dialog opened again keeps the text typed before the failure.
		assertEquals("1. 3  2. 7.5  3. true", ((EditText) submit.findViewById(R.id.edit)).getText().toString());
		submit.findViewById(R.id.sub).performClick();
		waitFor("the answer", () -> rows(answers) == 3);
		// Adapter position 3 is the new answer, after the header and the two earlier answers. The
		// row shows the double spaces of the submitted text as single ones.
		assertEquals("1. 3 2. 7.5 3. true", text(answers.getAdapter().getView(3, null, answers), R.id.content));
		Map<String, String> sent = last(HW + "inhomework_add.jsp");
		assertEquals("hw1", sent.get("homeworkId"));
		assertEquals("student", sent.get("userType"));

		// Calls the long-click listener directly with a null view, so the app's handler must work
		// from the position alone.
		answers.getOnItemLongClickListener().onItemLongClick(answers, null, 3, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the answer deleted", () -> rows(answers) == 2);
		// The delete request names the deleted answer's id.
		assertEquals("ih3", last(HW + "inhomework_delete.jsp").get("inhomeworkId"));
	}

	@Test
	public void twoAnswersDeletedOneRightAfterTheOther() throws Exception {
		// Adds two more answers by the logged-in student, so the answers screen starts with 4 rows
		// at positions 1 to 4.
		for (String id : new String[] { "ih8", "ih9" })
			server.add("inhomework", new JSONObject().put("homeworkId", "hw1").put("opencourseId", "oc101").put("inhomeworkID", id)
					.put("inhomeworkTitle", "Re: 第一章练习").put("inhomeworkContent", id).put("inhomeworkPubAuthorID", "stu1002")
					.put("inhomeworkPubAuthorName", "李四").put("inhomeworkPubTime", "2014-05-09 20:00:00").put("inhomeworkStatus", "0")
					.put("inhomeworkScore", "").put("inhomeworkReply", ""));
		HomeworkActivity hw = homework(openCourse(classroom("lisi", "abc123")));
		ListView answers = list(answers(hw));
		assertEquals(4, rows(answers));

		answers.getOnItemLongClickListener().onItemLongClick(answers, null, 3, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The second answer is long-pressed while the first deletion may still be reloading the
		// list, and its dialog is kept so it can be confirmed later.
		answers.getOnItemLongClickListener().onItemLongClick(answers, null, 4, 4);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		waitFor("the first answer deleted", () -> rows(answers) == 3);
		second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the second answer deleted", () -> rows(answers) == 2);
		// Two of the four answers are gone on the server, and the row at position 2 is still
		// another user's.
		assertEquals(2, server.rows("inhomework", "homeworkId", "hw1").size());
		assertEquals("赵六", text(answers.getAdapter().getView(2, null, answers), R.id.creator));
	}

	/** Opens the first homework's answers (the list's row 1) and waits for them. */
	static fz.autrack.com.ui.pad.HomeworkActivity answers(HomeworkActivity hw) {
		ListView list = list(hw);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		fz.autrack.com.ui.pad.HomeworkActivity one = follow(hw, fz.autrack.com.ui.pad.HomeworkActivity.class);
		waitFor("the answers", () -> list(one).getAdapter() != null);
		return one;
	}

	/** The title on the list's row, or "" while the list is being reloaded (the app refills it on a worker thread). */
	static String title(ListView list, int row) {
		try {
			return text(list.getAdapter().getView(row, null, list), R.id.title);
		} catch (IndexOutOfBoundsException e) {
			return "";
		}
	}

	/** Fills the new/change homework dialog, picking the deadline's day in the date picker. */
	static void fill(Dialog form, String title, String content, int year, int month, int day) {
		((EditText) form.findViewById(R.id.title)).setText(title);
		((EditText) form.findViewById(R.id.edit)).setText(content);
		// The new form shows set_end_time, and the change form shows change_end_time in its place.
		View pick = form.findViewById(R.id.set_end_time).getVisibility() == View.VISIBLE ? form.findViewById(R.id.set_end_time)
				: form.findViewById(R.id.change_end_time);
		pick.performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(year, month - 1, day);
		picker.findViewById(R.id.ok).performClick();
		// Lets the picker's OK handler write the deadline into the form.
		idle();
	}

	@Test
	public void teacherAddsChangesAndDeletesHomework() {
		HomeworkActivity hw = homework(openCourse(classroom("t01", "teacher1")));
		ListView list = list(hw);
		assertEquals(2, rows(list));
		// The add button is visible for a teacher.
		assertEquals(View.VISIBLE, hw.findViewById(R.id.btn).getVisibility());

		hw.findViewById(R.id.btn).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.title)).setText("第三章练习");
		((EditText) form.findViewById(R.id.edit)).setText("写一个计算阶乘的方法。");
		form.findViewById(R.id.btn1).performClick();
		// Without a deadline the form refuses to submit.
		assertEquals("请选择截止日期", ShadowToast.getTextOfLatestToast());
		fill(form, "第三章练习", "写一个计算阶乘的方法。", 2031, 3, 15);
		// The form shows the picked day with 23:00:00 as the time of day, and that string is what
		// is sent.
		assertEquals("2031-03-15 23:00:00", text(form.findViewById(R.id.endtime).getRootView(), R.id.endtime));
		form.findViewById(R.id.btn1).performClick();
		waitFor("the new homework", () -> rows(list) == 3);
		assertEquals("第三章练习", text(list.getAdapter().getView(3, null, list), R.id.title));
		Map<String, String> added = last(HW + "t_homework_add.jsp");
		assertEquals("2031-03-15 23:00:00", added.get("homeworkDeadline"));
		assertEquals("王老师", added.get("homeworkPubAuthor"));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the long-press options opens the change form, filled with the homework's
		// content.
		shadowOf(options).clickOnItem(0);
		idle();
		form = ShadowDialog.getLatestDialog();
		assertEquals("写一个计算阶乘的方法。", ((EditText) form.findViewById(R.id.edit)).getText().toString());
		((EditText) form.findViewById(R.id.title)).setText("第三章练习（修订）");
		form.findViewById(R.id.btn1).performClick();
		// Uses title because the list may be cleared while it reloads after the change.
		waitFor("the change", () -> title(list, 3).equals("第三章练习（修订）"));
		// The deadline is not touched in the change form, and the update sends it as it was.
		assertEquals("2031-03-15 23:00:00", last(HW + "t_homework_update.jsp").get("homeworkDeadline"));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
		// Item 1 asks for deletion, and the positive button confirms it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the deletion", () -> rows(list) == 2);
	}

	@Test
	public void othersAnswersStay() {
		HomeworkActivity hw = homework(openCourse(classroom("lisi", "abc123")));
		ListView answers = list(answers(hw));
		assertEquals("小王", text(answers.getAdapter().getView(1, null, answers), R.id.creator));
		answers.getOnItemLongClickListener().onItemLongClick(answers, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting another user's answer is refused with a toast, and the answer rows stay at 2.
		waitFor("the refusal", () -> "只能删除自己提交的作业".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, rows(answers));
	}
}
