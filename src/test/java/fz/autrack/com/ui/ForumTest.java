/*
 * Tests the course forum reached from the course page: the topic list, a topic's replies with
 * paging, and posting a reply that is empty, refused or accepted. The helpers open the forum, open
 * one topic and read its replies, and the tests chain them in that order. Assertions check the
 * screens and the requests `server` recorded for the post and topic endpoints. A test that swaps
 * the post handler puts it back in finally.
 */
package fz.autrack.com.ui;

import static fz.autrack.com.ui.CoursePageTest.classroom;
import static fz.autrack.com.ui.CoursePageTest.openCourse;
import static fz.autrack.com.ui.CoursePageTest.pullDown;
import static fz.autrack.com.ui.CoursePageTest.rows;
import static fz.autrack.com.ui.CoursePageTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.whatykt.JobTest;
import com.jalnorio.whatykt.R;

import standin.InstitutionServer;

public class ForumTest extends JobTest {

	/**
	 * Endpoint that receives new replies.
	 */
	static final String POST = "/forum/postForumToTopic.action";
	/**
	 * Endpoint that serves a topic's replies page by page.
	 */
	static final String TOPIC = "/forum/queryForumBelongsTopic.action";

	/** From the course page: the forum's topic list, loaded. */
	static ListView topics(PageDetail page) {
		// The forum button is visible only once the site switches have arrived, which openCourse
		// waits for.
		page.findViewById(R.id.forum).performClick();
		ForumActivity forum = follow(page, ForumActivity.class);
		ListView list = (ListView) forum.findViewById(R.id.list);
		waitFor("the topics", () -> list.getAdapter() != null);
		return list;
	}

	/** Opens the topic at position of the list and waits for its replies. */
	static fz.autrack.com.ui.pad.ForumActivity topic(ListView topics, int position) {
		// The topic list has no header, so position and adapter index are the same. The reply
		// screen is the ForumActivity in the pad package, a different class from the topic list's.
		topics.performItemClick(topics.getAdapter().getView(position, null, topics), position, position);
		fz.autrack.com.ui.pad.ForumActivity topic = follow((android.app.Activity) topics.getContext(), fz.autrack.com.ui.pad.ForumActivity.class);
		ListView replies = ((PullToRefreshListView) topic.findViewById(R.id.list)).getRefreshableView();
		waitFor("the replies", () -> replies.getAdapter() != null);
		return topic;
	}

	/**
	 * The replies sit inside a pull-to-refresh list, so row 0 is its header.
	 */
	static ListView replies(android.app.Activity topic) {
		return ((PullToRefreshListView) topic.findViewById(R.id.list)).getRefreshableView();
	}

	@Test
	public void topicsRepliesAndANewReply() {
		ListView topics = topics(openCourse(classroom("lisi", "abc123")));
		assertEquals(3, topics.getAdapter().getCount());
		View first = topics.getAdapter().getView(0, null, topics);
		assertEquals("第一章的练习怎么做？", text(first, R.id.title));
		assertEquals("2", text(first, R.id.reply));
		assertEquals("最后回复：赵六", text(first, R.id.last));

		fz.autrack.com.ui.pad.ForumActivity topic = topic(topics, 0);
		ListView replies = replies(topic);
		// Adapter position 1 is the first reply, after the header.
		assertEquals(2, rows(replies));
		assertEquals("小王", text(replies.getAdapter().getView(1, null, replies), R.id.creator));
		topic.findViewById(R.id.freply).performClick();
		topic.findViewById(R.id.sub).performClick();
		// Submitting with an empty editor gives only a toast and sends nothing.
		assertEquals("回帖不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) topic.findViewById(R.id.edit)).setText("把 double 转成 int 要写 (int)。");
		topic.findViewById(R.id.sub).performClick();
		waitFor("the reply", () -> "回帖成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, rows(replies));
		// Both the reply rows and the topic's reply counter go from 2 to 3.
		assertEquals("3", text(topic.getWindow().getDecorView(), R.id.reply));
		List<Map<String, String>> posts = server.posted(POST);
		Map<String, String> sent = posts.get(posts.size() - 1);
		// The post names the topic being replied to and the course's open course id.
		assertEquals("f1", sent.get("replyTo"));
		assertEquals("oc101", sent.get("applicationId"));

		// the stand-in keeps it: the topic shows it when opened again
		topic.finish();
		topic = topic(topics, 0);
		assertEquals(3, rows(replies(topic)));
		ListView again = replies(topic);
		// Adapter position 3 is the third reply, the one just posted.
		assertEquals("把 double 转成 int 要写 (int)。", text(again.getAdapter().getView(3, null, again), R.id.content));
	}

	@Test
	public void repliesPageToTheLastAndARefusedReplyFails() throws Exception {
		ListView topics = topics(openCourse(classroom("lisi", "abc123")));
		assertEquals("23", text(topics.getAdapter().getView(2, null, topics), R.id.reply));
		fz.autrack.com.ui.pad.ForumActivity topic = topic(topics, 2);
		PullToRefreshListView ptr = (PullToRefreshListView) topic.findViewById(R.id.list);
		ListView replies = ptr.getRefreshableView();
		// The topic counts 23 replies, but its first page shows 19.
		assertEquals(19, rows(replies));
		// The request count before pulling, so the next request can be picked out by index.
		int asked = server.posted(TOPIC).size();
		pullDown(ptr);
		waitFor("the second page", () -> rows(replies) == 23);
		// The second page brings the 4 remaining replies (19 + 4 = 23), and its request asks for
		// page 2.
		assertEquals("2", server.posted(TOPIC).get(asked).get("curPageNum"));
		pullDown(ptr);
		waitFor("the pull to end", () -> !ptr.isRefreshing());
		// With all 23 shown, the second pull ends without any new request.
		assertEquals(asked + 1, server.posted(TOPIC).size());
		assertEquals(23, rows(replies));

		InstitutionServer.Handler post = server.handler(POST);
		// A reply with success false must give the failure toast and add no row.
		server.handle(POST, r -> new JSONObject().put("success", false));
		try {
			topic.findViewById(R.id.freply).performClick();
			((EditText) topic.findViewById(R.id.edit)).setText("我也想知道。");
			topic.findViewById(R.id.sub).performClick();
			waitFor("the refusal", () -> "回帖失败".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(23, rows(replies));
		} finally {
			server.handle(POST, post);
		}
	}
}
