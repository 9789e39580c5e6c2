/*
 * Checks the classroom screen for a user in two classes: the four bottom tabs and the pager they
 * drive, the class strip, the course grid with its covers and status labels, keyword search, and
 * switching class. The tab buttons in TABS must be in pager order, because clicking TABS[i] is
 * expected to show page i. The placeholder test adds a course row and, in finally, removes the
 * last row of courses, which must be the row just added.
 */
package fz.autrack.com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.jalnorio.whatykt.R;

import fz.autrack.com.RoomTest;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.view.TestViewPage;

public class ClassroomTest extends RoomTest {

	static final int[] TABS = { R.id.sbtn0, R.id.sbtn1, R.id.sbtn2, R.id.sbtn3 };

	@Test
	public void fourTabsShowAndSwitchWithTheEnteredClassFirst() {
		MainFragmentActivity room = enter(2, 1);
		TestViewPage pager = (TestViewPage) room.findViewById(R.id.pager);
		String[] names = { "我的课堂", "本地课程", "下载管理", "设置" };
		for (int i = 0; i < 4; i++)
			assertEquals(names[i], text(room.findViewById(TABS[i]), R.id.main_activity_tab_text));
		assertEquals(0, pager.getCurrentItem());
		ViewGroup strip = (ViewGroup) room.findViewById(R.id.clazz);
		assertEquals(2, strip.getChildCount());
		assertEquals("Java 程序设计入门", text(strip.getChildAt(0), R.id.text));
		assertEquals("网页制作基础", text(strip.getChildAt(1), R.id.text));
		// Visits every tab out of order, so each click must set the pager to that page rather than
		// step it by one.
		for (int i : new int[] { 2, 3, 1, 0 }) {
			room.findViewById(TABS[i]).performClick();
			assertEquals(i, pager.getCurrentItem());
		}
		room.findViewById(R.id.sbtn3).performClick();
		// The settings page shows the logged-in name.
		assertEquals("lisi", text(pager, R.id.name));

		// lisi's login reply names a head photo: its download ends without the re-login dialog
		File head = new File(Whatyurls.SPATH + "html/jalnorioData/head_jalnorio01.jpg");
		// A non-empty file under SPATH means the head photo download has ended. Idling then lets
		// any alert raised on completion appear before the check that none reports a login on
		// another device.
		waitShown("the head photo", () -> head.length() > 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog == null || !"账号已在其他设备登录".equals(String.valueOf(shadowOf(dialog).getMessage())));
		assertFalse(room.isFinishing());
	}

	@Test
	public void aCourseWithNoPictureNorPackageShowsThePlaceholder() throws Exception {
		// The new course copies oc102's row through a JSON string round trip, so the edits leave
		// the original alone, and it blanks both the picture and the download URL.
		server.add("courses", new JSONObject(server.find("courses", "opencourseId", "oc102").toString())
				.put("opencourseId", "oc103").put("coursewareCode", "cw103").put("courseName", "数据结构")
				.put("coursePic", "").put("downloadURL_android", ""));
		try {
			MainFragmentActivity room = enter(1);
			GridView grid = (GridView) room.findViewById(R.id.gridview);
			waitShown("the courses", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
			// the third row, as the grid binds it when scrolled to
			View course = grid.getAdapter().getView(2, null, grid);
			assertEquals("数据结构", text(course, R.id.title));
			// A course with no package and no picture gets cs_no as its label and
			// img_course_for_test as its image.
			assertEquals(R.drawable.cs_no, shadowOf(((ImageView) course.findViewById(R.id.label)).getDrawable()).getCreatedFromResId());
			assertEquals(R.drawable.img_course_for_test, shadowOf(((ImageView) course.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
		} finally {
			// Removes the last row, the one added above.
			server.table("courses").remove(server.table("courses").length() - 1);
		}
	}

	@Test
	public void classCoursesShowWithCoversAndSwitchByClass() {
		MainFragmentActivity room = enter(2, 1);
		GridView grid = (GridView) room.findViewById(R.id.gridview);
		File cover = new File(Whatyurls.SPATH + "html/jalnorioData/wats/cw102.jpg");
		// Waits for the cover file under SPATH and for its decode into the second grid cell.
		waitShown("the covers", () -> grid.getChildCount() == 2 && cover.exists()
				&& ((ImageView) grid.getChildAt(1).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
		assertEquals("Java 语言基础", text(grid.getChildAt(0), R.id.title));
		assertEquals("李明", text(grid.getChildAt(0), R.id.teacher));
		assertEquals("面向对象编程", text(grid.getChildAt(1), R.id.title));
		for (int i = 0; i < 2; i++) {
			ImageView label = (ImageView) grid.getChildAt(i).findViewById(R.id.label);
			// Neither course is downloaded yet, so both labels use cs_un and neither image is the
			// placeholder.
			assertEquals(R.drawable.cs_un, shadowOf(label.getDrawable()).getCreatedFromResId());
			ImageView image = (ImageView) grid.getChildAt(i).findViewById(R.id.image);
			assertNotEquals(R.drawable.img_course_for_test, shadowOf(image.getDrawable()).getCreatedFromResId());
		}

		View market = page(room, 0);
		market.findViewById(R.id.search).performClick();
		((EditText) market.findViewById(R.id.keyword)).setText("对象");
		waitShown("the search", () -> grid.getChildCount() == 1);
		assertEquals("面向对象编程", text(grid.getChildAt(0), R.id.title));
		market.findViewById(R.id.page_search_cancel).performClick();
		waitShown("all courses", () -> grid.getChildCount() == 2);

		ViewGroup strip = (ViewGroup) room.findViewById(R.id.clazz);
		strip.getChildAt(1).performClick();
		waitShown("class02's courses", () -> grid.getChildCount() == 1
				&& text(grid.getChildAt(0), R.id.title).equals("HTML 与 CSS"));
		assertEquals("李明", text(grid.getChildAt(0), R.id.teacher));
		// The last course request carries class02 as trainingClassId, showing that the strip click
		// asked the server for that class.
		List<Map<String, String>> asked = server.posted("/fzxxzx/courseInfo_getStudentCourse.action");
		assertEquals("class02", asked.get(asked.size() - 1).get("trainingClassId"));
	}
}
