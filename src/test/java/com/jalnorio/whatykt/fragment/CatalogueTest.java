/*
 * Checks the main screen's catalogue against the institution server that the base class routes
 * requests to. It covers the category line and the course list filled from server replies, paging
 * by pulling up from the list's end, the banner pager, and the category menu. The menu is a
 * separate activity: a tap on the more button starts it for request code 0, followForResult builds
 * it, a tile tap finishes it, and returnResult hands its result back to the main screen. Tests
 * read the server's record of posted fields to see what the app asked for.
 */
package com.jalnorio.whatykt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.ui.LeftAndRightActivity;
import com.jalnorio.whatykt.ui.MainMenuActivity;
import com.jalnorio.whatykt.view.TypeItemView;

import standin.InstitutionServer;

public class CatalogueTest extends MainScreenJob {

	/**
	 * Path of the course-list request; the tests take the last entry of server.posted(LIST) as the
	 * newest ask and compare counts to see whether anything was sent.
	 */
	static final String LIST = "/wtkt/recommondList.action";

	/** Opens the category menu, taps the tile of that name and brings its result back. */
	static void pickCategory(LeftAndRightActivity main, String name) {
		// The order is required: followForResult only finds the menu once this click has started
		// it, and returnResult waits for the menu to finish, which the tile tap causes.
		main.findViewById(R.id.more_menu).performClick();
		MainMenuActivity menu = followForResult(main, MainMenuActivity.class, 0);
		tile(menu, name).performClick();
		returnResult(main, menu);
	}

	static TypeItemView tile(MainMenuActivity menu, String name) {
		// Matches on the exact title text and throws instead of returning null, so a missing
		// category fails with its name.
		for (TypeItemView t : tiles(menu)) {
			if (text(t, R.id.title).equals(name)) {
				return t;
			}
		}
		throw new AssertionError("no category " + name);
	}

	static List<TypeItemView> tiles(MainMenuActivity menu) {
		List<TypeItemView> l = new ArrayList<TypeItemView>();
		// The all tile goes first and is skipped if met again in the group, so index 0 is always
		// all; the menu test expects four tiles in total.
		l.add((TypeItemView) menu.findViewById(R.id.all));
		ViewGroup group = (ViewGroup) menu.findViewById(R.id.group);
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof TypeItemView && group.getChildAt(i) != l.get(0)) {
				l.add((TypeItemView) group.getChildAt(i));
			}
		}
		return l;
	}

	static String category(LeftAndRightActivity main) {
		return text(screen(main), R.id.type_tv);
	}

	static boolean highlighted(View tile) {
		// Compares the background's exact colour; a background that is not a ColorDrawable throws
		// ClassCastException instead of giving false.
		return ((ColorDrawable) tile.getBackground()).getColor() == 0xfffe6564;
	}

	@Test
	public void categoriesAndCourseListComeFromTheServer() {
		LeftAndRightActivity main = guest();
		ListView lv = courses(main, 10);
		assertEquals("全部 12", category(main));
		assertEquals("Java 程序设计入门", title(lv, 0));
		assertTrue(shown(lv).contains("网页制作基础\n样板学堂\n 1\n"));
		// pictureWidth throws while no picture is set, which waitFor retries until the cover 120
		// wide has decoded.
		waitFor("the covers", () -> pictureWidth(lv.findViewById(R.id.image)) == 120);

		// One pull loads the next page: 10 rows plus 2 more give the 12 the category line counts.
		pullUp(pullList(main));
		courses(main, 12);
		assertEquals("亲子阅读", title(lv, 11));

		pickCategory(main, "语言学习");
		courses(main, 4);
		assertEquals("语言学习 4", category(main));
		assertEquals("商务英语口语", title(lv, 0));
		assertEquals("汉语写作", title(lv, 3));
		List<Map<String, String>> asked = server.posted(LIST);
		assertEquals("cat2", asked.get(asked.size() - 1).get("categoryId"));
	}

	@Test
	public void bannerShowsRecommendedClassesAndOpensOne() {
		LeftAndRightActivity main = guest();
		courses(main, 10);
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, ((ViewGroup) main.findViewById(R.id.viewGroup)).getChildCount());
		waitFor("the first banner's picture", () -> pictureWidth(page(pager)) == 200);
		// Without smooth scrolling the pager's scroll offset moves at once, so page() finds the
		// new page immediately.
		pager.setCurrentItem(1, false);
		waitFor("the second banner's picture", () -> pictureWidth(page(pager)) == 200);

		page(pager).performClick();
		waitForDetail(main);
		assertEquals("网页制作基础", text(top(main), R.id.title));
		assertEquals("网页制作基础：从零开始，循序渐进，配有练习和考核。", text(top(main), R.id.des));
	}

	/** The banner page in view. */
	static View page(ViewPager pager) {
		// The page in view is the child whose left edge equals the pager's scroll offset; with
		// pages 480 wide, item 1 sits at left 480 when scrollX is 480.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no banner page in view");
	}

	@Test
	public void moreCategoriesPicksOneForTheMainScreen() {
		LeftAndRightActivity main = guest();
		courses(main, 10);
		View more = main.findViewById(R.id.more_menu);
		more.performClick();
		MainMenuActivity menu = followForResult(main, MainMenuActivity.class, 0);
		List<TypeItemView> tiles = tiles(menu);
		assertEquals(4, tiles.size());
		assertEquals("全部\n12\n", shown(tiles.get(0)));
		assertEquals("家长课堂\n3\n", shown(tiles.get(3)));
		// The current category's tile is the highlighted one.
		assertTrue(highlighted(tiles.get(0)));
		assertFalse(highlighted(tiles.get(3)));
		// while the menu is open the button is greyed; leaving the menu without a pick restores it
		assertTrue(more.getBackground() instanceof ColorDrawable);
		menu.findViewById(R.id.back).performClick();
		returnResult(main, menu);
		assertFalse(more.getBackground() instanceof ColorDrawable);
		assertEquals("全部 12", category(main));

		pickCategory(main, "家长课堂");
		ListView lv = courses(main, 3);
		assertEquals("家长课堂 3", category(main));
		assertEquals("家庭教育讲堂", title(lv, 0));
		assertFalse(more.getBackground() instanceof ColorDrawable);
		more.performClick();
		assertTrue(highlighted(tile(followForResult(main, MainMenuActivity.class, 0), "家长课堂")));
	}

	@Test
	public void lastPageEndsPullingUpForItsCategoryOnly() {
		LeftAndRightActivity main = guest();
		ListView lv = courses(main, 10);
		pullUp(pullList(main));
		courses(main, 12);
		pullUp(pullList(main));
		// Pulling past the last page ends the refresh with a toast and turns pulling off.
		waitFor("the end of the list", () -> !pullList(main).isRefreshing());
		assertEquals("数据库没有数据了", ShadowToast.getTextOfLatestToast());
		assertEquals(Mode.DISABLED, pullList(main).getMode());
		assertEquals(12, rows(lv));

		pickCategory(main, "职业技能");
		courses(main, 5);
		// Each category keeps its own pulling state: the new one, with more to load, can still
		// pull from the end.
		assertEquals(Mode.PULL_FROM_END, pullList(main).getMode());
		// back to all: the cached classes show again, without asking the server, and pulling stays off
		int asked = server.posted(LIST).size();
		pickCategory(main, "全部");
		courses(main, 12);
		assertEquals(Mode.DISABLED, pullList(main).getMode());
		assertEquals(asked, server.posted(LIST).size());
	}

	@Test
	public void failedCategoriesShowTheCodesMessageAndPullingUpRetries() {
		InstitutionServer failing = InstitutionServer.start();
		// Only the categories path fails with status 500; other paths of this server answer as
		// usual.
		failing.handle("/wtkt/recommondType.action", r -> InstitutionServer.Reply.status(500, "busy"));
		failing.useAsProxy();
		try {
			LeftAndRightActivity main = guest();
			// Waits for any toast, then checks that it begins with the error heading.
			waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请求错误\n"));
			assertEquals("", category(main));
			assertEquals(0, rows(pullList(main).getRefreshableView()));

			// The proxy goes back to the shared server before the retry, so the pull reaches a
			// working one.
			server.useAsProxy();
			pullUp(pullList(main));
			courses(main, 10);
			assertEquals("全部 12", category(main));
		} finally {
			// Restored in finally so that later tests never send requests to the stopped server.
			server.useAsProxy();
			failing.stop();
		}
	}
}
