/*
 * Feeds XML to each parser the app uses and checks the fields it fills. The inputs are the cached
 * site-type file read by `Type`, the chapter navigation read by `PPTActivity`, course config read
 * by `ConfigSAXHandler`, child courseware paths read by `MySAXHandler`, and slide lists read by
 * `WtxSAXHandler`. Most inputs are inline strings; the config and navigation files are fetched
 * from the test server.
 */
package fz.autrack.com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalnorio.whatykt.JobTest;

import fz.autrack.com.item.ConfigItem;
import fz.autrack.com.item.Course;
import fz.autrack.com.item.ListItem;
import fz.autrack.com.item.Type;
import fz.autrack.com.item.TypeInfo;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.ConfigSAXHandler;
import fz.autrack.com.util.MySAXHandler;
import fz.autrack.com.util.NetUtil;
import fz.autrack.com.util.WtxSAXHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** The XML files the app reads with its own SAX handlers, each read as its caller reads it. */
public class SaxHandlersTest extends JobTest {

	@Test
	public void siteSwitchesComeFromTheCachedTypeFile() throws Exception {
		File cache = new File(Whatyurls.SPATH + "type.xml");
		cache.getParentFile().mkdirs();
		// The file is written before `new Type()`, so the switches asserted below come from this
		// content.
		Files.write(cache.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<sites>\n"
				+ "<site code=\"s1\" answer=\"true\" forum=\"1\" score=\"false\"/>\n<site code=\"s2\" hw=\"true\"/>\n"
				+ "</sites>").getBytes("UTF-8"));
		Type type = new Type();
		TypeInfo s1 = type.getType("s1"), s2 = type.getType("s2");
		// An attribute that is absent reads as false, and forum's value `1` reads as true just as
		// `true` does.
		assertTrue(s1.answer && s1.forum && !s1.score && !s1.hw);
		assertTrue(!s2.answer && !s2.forum && !s2.score && s2.hw);
		assertNull(type.getType("code131")); // a read cache replaces the built-in defaults
	}

	@Test
	public void thePlayerGoesOnWhileTheNavigationHasANextChapter() {
		// `get()` returns the activity without running its creation, so the fields used by
		// `getNavi` and `navi` are set directly.
		PPTActivity player = Robolectric.buildActivity(PPTActivity.class).get();
		player.mediaPath = "http://lms.example/wats/cw101/ch02/media.xml"; // navigate.xml: ch01, ch02, ch03
		player.prefix = "ch02";
		player.getNavi();
		// ch02 has ch03 after it, so playback may go on; ch03 is last, so the next check is false.
		assertTrue(player.navi());
		player.prefix = "ch03";
		assertFalse(player.navi());
	}

	@Test
	public void webCourseConfigGivesModeAndName() throws Exception {
		List<ConfigItem> list = new ArrayList<ConfigItem>();
		// Fetched from the test server through the app's own HTTP helper, as the app would fetch
		// it.
		parse(NetUtil.getHtml_data("http://lms.example/wats/cw201/config.xml"), new ConfigSAXHandler(list));
		assertEquals(1, list.size());
		assertEquals("normal", list.get(0).mode);
		assertEquals("HTML 与 CSS", list.get(0).name);

		list.clear();
		parse("<config><course><id>1</id><name>A</name><mode>m1</mode></course>"
				+ "<course><name>B</name><mode>m2</mode></course></config>", new ConfigSAXHandler(list));
		assertEquals(2, list.size());
		// Entries keep document order, and the second course has no `id` element, so its id prints
		// as nothing between the space and the slash.
		assertEquals("1/A/m1 /B/m2", list.get(0).id + "/" + list.get(0).name + "/" + list.get(0).mode + " "
				+ list.get(1).id + "/" + list.get(1).name + "/" + list.get(1).mode);
	}

	@Test
	public void childPathsTakeTheOnlyAttributeAsTheName() throws Exception {
		Course parent = new Course();
		parent.url = "http://lms.example/wats/p_wats.wat";
		parent.torname = "p_wats.wat";
		ArrayList<LinkedHashMap<String, Object>> children = new ArrayList<LinkedHashMap<String, Object>>();
		// The first element carries an `id` as well as a `name`; both assertions show the `name`
		// attribute becomes the course name either way.
		parse("<paths><coursewatpath id=\"c1\" name=\"第一部分\">x/a.wat</coursewatpath>"
				+ "<coursewatpath name=\"第二部分\">x/b.wat</coursewatpath></paths>", new MySAXHandler(children, parent));
		assertEquals("第一部分", ((Course) children.get(0).get("course")).coursename);
		assertEquals("第二部分", ((Course) children.get(1).get("course")).coursename);
		assertEquals("http://lms.example/wats/x/b.wat", ((Course) children.get(1).get("course")).url);
	}

	@Test
	public void slideTitlesWithEntitiesStayWholeAndHiddenSlidesGo() throws Exception {
		List<ListItem> list = new ArrayList<ListItem>();
		// The `&amp;` entity can split the title across several character callbacks, so a whole
		// title shows the parts were joined. The slide marked hidden is dropped, and the
		// zero-duration slide is kept.
		parse("<media><slide level=\"0\"><title>变量 &amp; 常量</title><duration>0</duration><file>1.html</file></slide>"
				+ "<slide level=\"0\"><title>草稿</title><hidden>true</hidden><duration>10</duration><file>2.html</file></slide>"
				+ "<slide level=\"0\"><title>小结</title><duration>20</duration><file>3.html</file></slide></media>",
				new WtxSAXHandler(list, "ch01"));
		assertEquals(2, list.size());
		assertEquals("变量 & 常量", list.get(0).title);
		assertEquals("小结", list.get(1).title);
	}

	/** As NewWebActivity.init reads config.xml: the platform's default parser. */
	private static void parse(String xml, DefaultHandler handler) throws Exception {
		// `newInstance` gives the platform's default parser, the same one the doc comment says the
		// app uses.
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		// Encoded as UTF-8 to match the XML declarations, so the Chinese text parses unchanged.
		reader.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
	}
}
