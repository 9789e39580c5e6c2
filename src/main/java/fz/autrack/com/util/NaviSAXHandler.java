package fz.autrack.com.util;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the chapter order of a course (navigate/navigate.xml) into the map: chapter folder ->
 * its position (0, 1, 2, ...). Every path in the file, as an href, path or src attribute or as
 * the text of an &lt;href&gt;, &lt;path&gt; or &lt;src&gt; element, names a chapter by its first
 * folder; a chapter seen again keeps its first position. For example
 * 
 * <pre>
 * &lt;navigate&gt;
 *   &lt;item href="ch01/slides/1.html"/&gt;
 *   &lt;item href="ch02/index.html"/&gt;
 * &lt;/navigate&gt;
 * </pre>
 * 
 * gives ch01 -> 0, ch02 -> 1.
 */
public class NaviSAXHandler extends DefaultHandler {
	private static final String[] NAMES = { "href", "path", "src" };

	private HashMap<String, Integer> map;
	private boolean isPath = false;
	private StringBuilder text = new StringBuilder();

	public NaviSAXHandler(HashMap<String, Integer> map) {
		this.map = map;
	}

	public String getResult() {
		return "";
	}

	private boolean isPathName(String name) {
		for (String n : NAMES) {
			if (n.equals(name)) {
				return true;
			}
		}
		return false;
	}

	private void addPath(String path) {
		// For example, "\ch03\a.html" becomes "/ch03/a.html" and then "ch03/a.html".
		path = path.trim().replace('\\', '/');
		while (path.startsWith("./")) {
			path = path.substring(2);
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		int end = path.indexOf('/');
		// A path without "/", such as "index.html", counts as a chapter of that name.
		String chapter = end < 0 ? path : path.substring(0, end);
		if (chapter.length() > 0 && !map.containsKey(chapter)) {
			// Entries are only ever added, so size() gives positions 0, 1, 2, ... in order of
			// first appearance.
			map.put(chapter, map.size());
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attr) throws SAXException {
		// Only the first of href, path and src that an element has is used.
		for (String n : NAMES) {
			String value = attr.getValue(n);
			if (value != null) {
				addPath(value);
				break;
			}
		}
		// The element's text is read until its own end tag.
		if (isPathName(localName)) {
			isPath = true;
			text.setLength(0);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (isPath && isPathName(localName)) {
			isPath = false;
			addPath(text.toString());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (isPath) {
			text.append(ch, start, length);
		}
	}
}
