/*
 * Covers one course outline from start to end. A JSON study record built by item() is read by
 * ImsReader into an InMemoryTreeStateManager, which yields the level list, the total time and the
 * completion. ImsAdapter then shows the tree in a TreeViewList, and rows are folded by clicking
 * them. Finally sync() posts the tree, and the test decodes what the server received. The login
 * and the application's Course are set up before ImsReader is built.
 */
package treeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.JobTest;

import fz.autrack.com.adapter.ImsAdapter;
import fz.autrack.com.item.Course;
import fz.autrack.com.item.ImsItem;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.ImsReader;
import fz.autrack.com.util.Login;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** A course outline: a study record read into the tree, shown and folded in the outline list, and synced back. */
public class TreeStateTest extends JobTest {

	@Test
	public void theOutlineShowsFoldsAndSyncsTheRecord() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The login must return 0 before anything else runs.
		assertEquals(0, new Login(activity).loginCheck("zhangsan", "123456", null));
		Course course = new Course();
		// The chained assignment gives courseid, onlineid and filename the same value, cw101.
		course.courseid = course.onlineid = course.filename = "cw101";
		course.coursename = "Web basics";
		((CrashApplication) activity.getApplication()).setCourse(course);

		InMemoryTreeStateManager<ImsItem> manager = new InMemoryTreeStateManager<ImsItem>();
		ArrayList<Integer> level = new ArrayList<Integer>();
		ImsReader ims = new ImsReader(manager, course, level, activity);
		// Leaves: 1.1 completed with 00:10:00, 1.2 incomplete with 00:05:30, and 2.1.1 completed
		// with 01:00:00; Part 1, Part 2 and 2.1 carry no status or time.
		ims.readIms(new JSONObject().put("items", new JSONArray()
				.put(item("Part 1: a+b & c", "", "", item("1.1", "completed", "00:10:00"), item("1.2", "incomplete", "00:05:30")))
				.put(item("Part 2", "", "", item("2.1", "", "", item("2.1.1", "completed", "01:00:00"))))));
		// level holds a single value, 2, which is the depth of 2.1.1 counted from 0 (Part 2 is 0
		// and 2.1 is 1).
		assertEquals("[2]", level.toString());
		// The leaf times add up as 10:00 + 5:30 + 1:00:00 = 01:15:30, and the percent is 2
		// completed leaves out of 3.
		assertEquals("01:15:30", ims.getTime());
		assertEquals(2 / 3f, ims.getPercent(), 1e-6);

		TreeViewList list = new TreeViewList(activity, null);
		// The adapter is given level.get(0) + 1 = 3 levels.
		ImsAdapter adapter = new ImsAdapter(activity, manager, level.get(0) + 1, false);
		list.setAdapter(adapter);
		// Every node starts expanded, so all six rows show in tree order.
		assertEquals("Part 1: a+b & c|1.1|1.2|Part 2|2.1|2.1.1", rows(adapter));
		// 2.1 is folded before Part 2, so unfolding Part 2 later shows that a child keeps its own
		// folded state: 2.1 comes back but 2.1.1 stays hidden.
		click(list, adapter, "2.1");
		click(list, adapter, "Part 2");
		assertEquals("Part 1: a+b & c|1.1|1.2|Part 2", rows(adapter));
		click(list, adapter, "Part 2");
		assertEquals("Part 1: a+b & c|1.1|1.2|Part 2|2.1", rows(adapter)); // 2.1 stays folded
		// Row 4 is 2.1 at level 1, and its first child, 2.1.1, is not visible in the manager.
		assertEquals(1, adapter.getTreeNodeInfo(4).getLevel());
		assertFalse(manager.getNodeInfo(manager.getChildren(adapter.getTreeId(4)).get(0)).isVisible());

		try {
			ims.sync(Whatyurls.info.getCommitUrl(0));
		} catch (Exception e) {
			// what the server replies is not this test's matter
		}
		// This is the first post to the sync path. Its message has one wrapping character at each
		// end, and those are cut off before percent-decoding.
		String message = server.posted("/ue/update/zhanhui").get(0).get("message");
		JSONObject sent = new JSONObject(URLDecoder.decode(message.substring(1, message.length() - 1), "UTF-8"));
		// Item 1 is Part 2, and reaching 2.1.1 through two nested items levels shows that the
		// nesting was sent too.
		JSONObject part2 = sent.getJSONArray("items").getJSONObject(1);
		// The + and & in this title survive only if the app encoded them, because URLDecoder turns
		// a bare + into a space.
		assertEquals("Part 1: a+b & c", sent.getJSONArray("items").getJSONObject(0).getString("title"));
		assertEquals("2.1.1", part2.getJSONArray("items").getJSONObject(0).getJSONArray("items").getJSONObject(0)
				.getString("title"));
	}

	private static JSONObject item(String title, String status, String total, JSONObject... children) throws Exception {
		// There are eleven core entries, all empty except index 4, which holds the status, and
		// index 7, which holds the total time.
		JSONArray core = new JSONArray();
		for (int i = 0; i < 11; i++)
			core.put(new JSONObject().put("value", i == 4 ? status : i == 7 ? total : ""));
		JSONArray items = new JSONArray();
		for (JSONObject c : children)
			items.put(c);
		// rid and sid are the title prefixed with r and s, so the nodes get distinct ids as long
		// as their titles differ.
		return new JSONObject().put("rid", "r" + title).put("sid", "s" + title).put("title", title)
				.put("href", "index.html").put("RTData", new JSONObject().put("scoType", "sco").put("core", core))
				.put("items", items);
	}

	/**
	 * Joins the titles of the shown rows with |; folded-away rows are left out of getCount().
	 */
	private static String rows(ImsAdapter adapter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			sb.append(i > 0 ? "|" : "").append(adapter.getTreeId(i).title);
		return sb.toString();
	}

	/**
	 * Clicks the first shown row with the title, passing its index as both position and id; a
	 * title that is not shown fails the test.
	 */
	private static void click(TreeViewList list, ImsAdapter adapter, String title) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getTreeId(i).title.equals(title)) {
				View row = adapter.getView(i, null, list);
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}
}
