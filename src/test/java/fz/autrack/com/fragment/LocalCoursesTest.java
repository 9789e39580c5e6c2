/*
 * Drives the local courses tab of the classroom screen under Robolectric: a course package is
 * downloaded through the controller, then shown, opened, selected in edit mode and deleted, and
 * re-entering the classroom checks the server's torrent files for changes. The static helpers are
 * shared steps. downloaded finishes a download and returns the tab's inner list, dialog waits for
 * an alert with one exact message, and rowOf maps a shown title to an adapter position. A test
 * that replaces a server handler resets it in a finally block, so later steps and tests get the
 * normal replies.
 */
package fz.autrack.com.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.TorStat;
import com.jalnorio.whatykt.R;

import fz.autrack.com.RoomTest;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.ui.CourseDetailActivity;
import fz.autrack.com.ui.MainFragmentActivity;
import fz.autrack.com.ui.PageDetail;
import standin.InstitutionServer;

public class LocalCoursesTest extends RoomTest {

	/** Enters class01, downloads cw101 to the end and shows the local courses tab; returns its list. */
	static ListView downloaded(MainFragmentActivity room) {
		// Back closes the course card before the wait, so the package finishes while the classroom
		// is in front.
		download(room).findViewById(R.id.back).performClick();
		// The package is done once the controller has a state for cw101.wat and its percentDone
		// has reached 1; a null state means the torrent is not added yet.
		waitFor("the package", () -> {
			TorStat s = Whatyurls.myController.getTorrentState("cw101.wat");
			return s != null && s.percentDone >= 1;
		});
		room.findViewById(R.id.sbtn1).performClick();
		// The pull-to-refresh wrapper holds the real ListView, so rows are read from
		// getRefreshableView.
		ListView list = ((PullToRefreshListView) page(room, 1).findViewById(R.id.bookShelf)).getRefreshableView();
		// The course is read at child 1, after the list's leading row; a BitmapDrawable on its
		// image means the cover has been decoded and set.
		waitShown("the local course", () -> list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.image) != null
				&& ((ImageView) list.getChildAt(1).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
		return list;
	}

	/**
	 * Waits until the latest alert's message equals message exactly, then returns that alert;
	 * String.valueOf turns a null message into text that does not match.
	 */
	static AlertDialog dialog(String message) {
		waitShown("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).equals(message));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The position of the shown row of the course with this title, or -1. */
	static int rowOf(ListView list, String title) {
		// Only children that are laid out are scanned; i is turned into an adapter position by
		// adding getFirstVisiblePosition, so a caller must subtract it again to get a child. Rows
		// with no title view, such as the leading one, are skipped.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.title) != null && text(list.getChildAt(i), R.id.title).equals(title))
				return list.getFirstVisiblePosition() + i;
		return -1;
	}

	@Test
	public void localCoursesOpenAndAreDeleted() {
		MainFragmentActivity room = enter(1);
		ListView list = downloaded(room);
		View row = list.getChildAt(1);
		assertEquals("Java 语言基础", text(row, R.id.title));
		assertEquals("李明", text(row, R.id.tv_teacher));
		assertEquals("12课时", text(row, R.id.tv_pb));

		// Outside edit mode, a click on the row opens the course in PageDetail.
		list.performItemClick(row, 1, 1);
		PageDetail page = follow(room, PageDetail.class);
		assertEquals("Java 语言基础", text(page.getWindow().getDecorView(), R.id.course));

		View tab = page(room, 1);
		// a choice left by leaving edit mode is not counted the next time
		tab.findViewById(R.id.edit).performClick();
		// exit_edit must drop this first choice: if it were kept, the second click on the same row
		// would unselect it, and the count would read 0 items instead of 1.
		list.performItemClick(list.getChildAt(1), 1, 1);
		tab.findViewById(R.id.exit_edit).performClick();
		tab.findViewById(R.id.edit).performClick();
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("已选择：1项", text(tab, R.id.choose));
		tab.findViewById(R.id.tv_delete).performClick();
		// The positive button confirms the delete after the warning about study records.
		dialog("删除课程将会删除学习记录，请同步记录后再删除\n确定删除选中课程？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File dir = new File(Whatyurls.watFilePath + "cw101");
		// The delete is finished once the package directory under watFilePath is gone and the top3
		// bar shows again.
		waitShown("the delete", () -> !dir.exists() && tab.findViewById(R.id.top3).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tv_none).getVisibility());
		// Deleting also removes oc101 from the controller's courses and drops the cw101.wat
		// torrent state, so the download list on tab 2 ends empty.
		assertFalse(Whatyurls.myController.CoursesContains("oc101"));
		assertNull(Whatyurls.myController.getTorrentState("cw101.wat"));
		room.findViewById(R.id.sbtn2).performClick();
		ExpandableListView downloads = (ExpandableListView) page(room, 2).findViewById(R.id.list);
		waitShown("the downloads", () -> downloads.getCount() == 0);
	}

	@Test
	public void aCourseFileCopiedToStorageShowsWithThePictureBesideIt() throws Exception {
		// A .wat file placed in the wats folder on external storage, with a .jpg of the same name,
		// shows in the tab with no download; one byte of content is enough for it to be listed.
		File wats = new File(Environment.getExternalStorageDirectory(), "jalnorioData/wats");
		wats.mkdirs();
		Files.write(new File(wats, "mycourse.wat").toPath(), new byte[] { 1 });
		Files.copy(new File(InstitutionServer.FILES, "wats/cw101.jpg").toPath(), new File(wats, "mycourse.jpg").toPath());
		MainFragmentActivity room = enter(1);
		room.findViewById(R.id.sbtn1).performClick();
		ListView list = ((PullToRefreshListView) page(room, 1).findViewById(R.id.bookShelf)).getRefreshableView();
		// A result above 0 rules out both -1, not shown, and the leading row.
		waitShown("the local course", () -> rowOf(list, "mycourse") > 0);
		// The adapter position from rowOf is turned back into a child index by subtracting the
		// first visible position.
		ImageView image = (ImageView) list.getChildAt(rowOf(list, "mycourse") - list.getFirstVisiblePosition()).findViewById(R.id.image);
		assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth()); // mycourse.jpg is 120 x 90
	}

	@Test
	public void theUpdateCheckReportsAChangedPackageOnlyAndItsCancelKeepsIt() throws Exception {
		MainFragmentActivity room = enter(2, 1);
		downloaded(room);
		// Switches to the second class, whose only course is downloaded next, so that cw101 and
		// cw201 are both local.
		room.findViewById(R.id.sbtn0).performClick();
		((ViewGroup) room.findViewById(R.id.clazz)).getChildAt(1).performClick();
		GridView grid = (GridView) room.findViewById(R.id.gridview);
		waitShown("class02's courses", () -> grid.getChildCount() == 1 && text(grid.getChildAt(0), R.id.title).equals("HTML 与 CSS"));
		CourseDetailActivity card = startFirst(room);
		waitFor("the download", () -> text(card.getWindow().getDecorView(), R.id.btn).equals("打开"));
		card.findViewById(R.id.back).performClick();
		// Back finishes the classroom; joining again from main opens a new one, which runs the
		// update check.
		room.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(room.isFinishing());
		String path = "/wats/cw201.wat.torrent";
		// The post count before re-entering; a higher count later proves the new classroom asked
		// the server again.
		int asked = server.posted(path).size();
		main.findViewById(R.id.join).performClick();
		room = open();
		waitShown("the check", () -> server.posted(path).size() > asked);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// An unchanged torrent gives no alert, or one that is not about an update.
		assertTrue(shown == null || !String.valueOf(shadowOf(shown).getMessage()).contains("有更新"));

		byte[] b = Files.readAllBytes(new File(InstitutionServer.FILES, path).toPath());
		// ISO-8859-1 maps each byte to one char and back, so the binary torrent survives the round
		// trip. The new name has the same length, so the bencoded 8: prefix stays valid while the
		// content differs from the local copy.
		String changed = new String(b, StandardCharsets.ISO_8859_1).replace("8:type.xml", "8:type.xmm");
		server.handle(path, r -> InstitutionServer.Reply.bytes(changed.getBytes(StandardCharsets.ISO_8859_1), "application/x-bittorrent"));
		try {
			room.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			main.findViewById(R.id.join).performClick();
			room = open();
			// The negative button cancels the update prompt for the changed course.
			dialog("课程：\nHTML 与 CSS\n有更新，请删除本地课程，重新下载").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		} finally {
			// Resets the path's handler even if the expected dialog never appears.
			server.handle(path, null);
		}

		// cancelled, the outdated course is no longer marked: deleting another course leaves it
		room.findViewById(R.id.sbtn1).performClick();
		View tab = page(room, 1);
		ListView list = ((PullToRefreshListView) tab.findViewById(R.id.bookShelf)).getRefreshableView();
		// Four adapter entries hold the two courses; after one delete the count drops to 3.
		waitShown("both local courses", () -> list.getAdapter().getCount() == 4);
		tab.findViewById(R.id.edit).performClick();
		// Scrolls so that the row is laid out, since rowOf sees only visible children.
		list.setSelection(2);
		waitShown("cw101's row", () -> rowOf(list, "Java 语言基础") > 0);
		int java = rowOf(list, "Java 语言基础");
		// Position and id are both the adapter position; the child index subtracts the first
		// visible position.
		list.performItemClick(list.getChildAt(java - list.getFirstVisiblePosition()), java, java);
		assertEquals("已选择：1项", text(tab, R.id.choose));
		tab.findViewById(R.id.tv_delete).performClick();
		dialog("删除课程将会删除学习记录，请同步记录后再删除\n确定删除选中课程？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitShown("the delete", () -> !new File(Whatyurls.watFilePath + "cw101").exists()
				&& tab.findViewById(R.id.top3).getVisibility() == View.VISIBLE);
		// The cancelled course keeps its cw201 package and oc201 entry, so the cancel did not mark
		// it to be deleted along with cw101.
		assertTrue(new File(Whatyurls.watFilePath + "cw201").isDirectory());
		assertTrue(Whatyurls.myController.CoursesContains("oc201"));
		waitShown("the list", () -> list.getAdapter().getCount() == 3);
		assertTrue(rowOf(list, "HTML 与 CSS") > 0);
	}
}
