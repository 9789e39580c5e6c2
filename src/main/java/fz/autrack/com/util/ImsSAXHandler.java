/*
 * Builds a tree of ImsItem nodes from an IMS content manifest while a SAX parser streams it. Each
 * item element is added to the tree at its nesting depth and its title text is collected, and
 * resource elements are kept in a map by identifier. When the document ends, the items are linked
 * to their resources, the deepest depth is appended to the caller's list and the map is emptied.
 */
package fz.autrack.com.util;

import fz.autrack.com.item.ImsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import treeview.TreeBuilder;
import treeview.TreeStateManager;

public class ImsSAXHandler extends DefaultHandler {
	private TreeStateManager<ImsItem> manager;
	private TreeBuilder<ImsItem> treeBuilder;
	private ArrayList<Integer> list;
	private boolean isItem = false;
	private boolean isTitle = false;
	private ImsItem item;
	private HashMap<String, ImsItem> map = new HashMap<String, ImsItem>();
	private int max = 0;
	/**
	 * Nesting depth of the current item. It starts at -1, so a top-level item gets depth 0 and its
	 * child depth 1, and max keeps the deepest depth seen.
	 */
	private int level = -1;

	public ImsSAXHandler(TreeStateManager<ImsItem> manager,
			ArrayList<Integer> level) {
		this.manager = manager;
		treeBuilder = new TreeBuilder<ImsItem>(manager);
		list = level;
	}

	public String getResult() {
		return "";
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		// Linking waits until the end, so resources declared after the items that refer to them
		// are still found.
		visit(null);
		list.add(max);
		map.clear();
	}

	// Copies the resource attributes onto the tree items that reference them
	private void visit(ImsItem parent) {
		List<ImsItem> list = manager.getChildren(parent);
		int len = list.size();
		for (int i = 0; i < len; i++) {
			ImsItem item = list.get(i);
			ImsItem resource = map.get(item.rid);
			if (resource != null) {
				item.sco = resource.sco;
				item.href = resource.href;
			}
			if (!manager.getChildren(item).isEmpty()) {
				visit(item);
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attr) throws SAXException {
		if (localName.equals("item")) {
			item = new ImsItem();
			item.rid = attr.getValue("identifierref");
			item.sid = attr.getValue("identifier");
			// A missing isvisible attribute parses as false, so such an item is marked not
			// visible.
			item.visible = Boolean.parseBoolean(attr.getValue("isvisible"));
			isItem = true;

			treeBuilder.sequentiallyAddNextNode(item, ++level);
			if (level > max) {
				max = level;
			}
		} else if (localName.equals("title")) {
			isTitle = true;
		} else if (localName.equals("resource")) {
			String id = attr.getValue("identifier");
			// For a repeated resource identifier, the first declaration wins.
			if (!map.containsKey(id)) {
				ImsItem item = new ImsItem();
				if ("sco".equals(attr.getValue("adlcp:scormtype"))) {
					item.sco = true;
				}
				item.href = attr.getValue("href");
				map.put(id, item);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("item")) {
			isItem = false;
			level--;
		} else if (localName.equals("title")) {
			isTitle = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String text = new String(ch, start, length);
		if (isItem) {
			if (isTitle) {
				// SAX may deliver one title in several pieces, so the pieces are appended. Title
				// text outside any item is ignored.
				item.title = item.title == null ? text : item.title + text;
			}
		}
	}
}
