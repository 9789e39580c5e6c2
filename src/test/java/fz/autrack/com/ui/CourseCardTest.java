/*
 * Follows a course from its card in the classroom grid to a finished local package, then covers
 * what stops a download. The card shows the course details, the queued toast and a posted
 * update_downloadTime for oc101. The test waits for the controller to report the package complete,
 * checks its files under watFilePath, and passes the card's result back to the room so the grid
 * label becomes cs_finish. The second test shows that mobile data must be allowed first, and that
 * the server's download count then refuses the course.
 */
package fz.autrack.com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.TorStat;
import com.jalnorio.whatykt.R;

import fz.autrack.com.RoomTest;
import fz.autrack.com.item.Whatyurls;

public class CourseCardTest extends RoomTest {

	@Test
	public void theCardShowsTheCourseAndItsDownloadMakesItLocal() {
		MainFragmentActivity room = enter(1);
		CourseDetailActivity card = download(room);
		View page = card.getWindow().getDecorView();
		assertEquals("1", text(page, R.id.current));
		assertEquals("Java 语言基础", text(page, R.id.title));
		assertEquals("李明", text(page, R.id.teacher));
		assertEquals("12课时", text(page, R.id.time));
		assertEquals("room101", text(page, R.id.room));
		assertTrue(text(page, R.id.intro).endsWith("Java 语言基础的课程介绍。"));
		assertEquals("课程《Java 语言基础》添加 到下载队列中，请在下载管理中查看", ShadowToast.getTextOfLatestToast());
		// get(0) expects this to be the first update_downloadTime post the server has recorded.
		assertEquals("oc101", server.posted("/fzxxzx/update_downloadTime.action").get(0).get("openCourseId"));

		waitFor("the package", () -> {
			TorStat s = Whatyurls.myController.getTorrentState("cw101.wat");
			return s != null && s.percentDone >= 1;
		});
		assertTrue(new File(Whatyurls.watFilePath + "cw101/imsmanifest.xml").isFile());
		assertTrue(new File(Whatyurls.watFilePath + "cw101/ch01/video.mp4").isFile());
		card.findViewById(R.id.back).performClick();
		assertTrue(card.isFinishing());
		// The card's result is passed to room by hand; the grid label is refreshed from it.
		shadowOf(room).receiveResult(card.getIntent(), shadowOf(card).getResultCode(), null);
		GridView grid = (GridView) room.findViewById(R.id.gridview);
		waitShown("the course marked local", () -> shadowOf(((ImageView) grid.getChildAt(0).findViewById(R.id.label))
				.getDrawable()).getCreatedFromResId() == R.drawable.cs_finish);
		room.findViewById(R.id.sbtn1).performClick();
		ListView local = ((PullToRefreshListView) page(room, 1).findViewById(R.id.bookShelf)).getRefreshableView();
		waitShown("the local course", () -> local.getChildCount() > 1 && local.getChildAt(1).findViewById(R.id.title) != null);
		assertEquals("Java 语言基础", text(local.getChildAt(1), R.id.title));

		// the card of a local course opens it
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		card = follow(room, CourseDetailActivity.class);
		// For a local course the card button opens PageDetail instead of downloading again.
		assertEquals("打开", text(card.getWindow().getDecorView(), R.id.btn));
		card.findViewById(R.id.btn).performClick();
		assertEquals(PageDetail.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadNeedsMobileDataAllowedAndStaysWithinItsLimit() throws Exception {
		// A downloads row with count 3 for oc102 is shown in dtime and makes the later download
		// refused as over the limit.
		server.add("downloads", new JSONObject().put("studentID", "stu1002").put("opencourseId", "oc102").put("count", 3));
		// Posts counted before, so the final check proves the refused download posted nothing.
		int counted = server.posted("/fzxxzx/update_downloadTime.action").size();
		MainFragmentActivity room = enter(1);
		GridView grid = (GridView) room.findViewById(R.id.gridview);
		waitShown("the courses", () -> grid.getChildCount() == 2);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		CourseDetailActivity card = follow(room, CourseDetailActivity.class);
		View page = card.getWindow().getDecorView();
		assertEquals("2", text(page, R.id.current));
		assertEquals("面向对象编程", text(page, R.id.title));
		assertEquals("3", text(page, R.id.dtime));
		// With mobile data not yet allowed, the button only shows a toast.
		card.findViewById(R.id.btn).performClick();
		assertEquals("3G网络不允许下载，您可在设置中调整", ShadowToast.getTextOfLatestToast());
		card.findViewById(R.id.back).performClick();

		room.findViewById(R.id.sbtn3).performClick();
		// Turning 3G on in settings lets the next click reach the server-side count check.
		room.findViewById(R.id.tg).performClick();
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		card = follow(room, CourseDetailActivity.class);
		card.findViewById(R.id.btn).performClick();
		waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast().endsWith("不能下载"));
		assertEquals("课程《面向对象编程》已达到下载次数上限，不能下载", ShadowToast.getTextOfLatestToast());
		// After the refusal the button still offers download, no count is posted and the
		// controller never adds oc102.
		assertEquals("下载", text(card.getWindow().getDecorView(), R.id.btn));
		assertEquals(counted, server.posted("/fzxxzx/update_downloadTime.action").size());
		assertFalse(Whatyurls.myController.CoursesContains("oc102"));
	}
}
