package fz.autrack.com.util;

import fz.autrack.com.item.ConfigItem;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a web course's config.xml into the list, one ConfigItem per course entry. An entry is
 * either an element with name/mode (and id) attributes,
 * 
 * <pre>
 * &lt;config&gt;&lt;course id="1" name="Course" mode="normal"/&gt;&lt;/config&gt;
 * </pre>
 * 
 * or &lt;id&gt;, &lt;name&gt; and &lt;mode&gt; elements,
 * 
 * <pre>
 * &lt;config&gt;&lt;course&gt;&lt;id&gt;1&lt;/id&gt;&lt;name&gt;Course&lt;/name&gt;&lt;mode&gt;normal&lt;/mode&gt;&lt;/course&gt;&lt;/config&gt;
 * </pre>
 * 
 * where an element already given for the current entry starts the next one. Fields not given
 * are "".
 */
public class ConfigSAXHandler extends DefaultHandler {
	private List<ConfigItem> list;
	private ConfigItem item;
	private String field;
	private StringBuilder text = new StringBuilder();

	public ConfigSAXHandler(List<ConfigItem> list) {
		this.list = list;
	}

	public String getResult() {
		return "";
	}

	/**
	 * The entry joins the list as soon as it is created, so it is kept even if its elements turn
	 * out empty. Fields start as "" so that isSet sees them as unset.
	 */
	private ConfigItem newItem() {
		ConfigItem item = new ConfigItem();
		item.id = "";
		item.name = "";
		item.mode = "";
		list.add(item);
		return item;
	}

	/**
	 * Any name other than "id" or "name" reads mode; only those three names reach here.
	 */
	private boolean isSet(String name) {
		String value = name.equals("id") ? item.id : name.equals("name") ? item.name
				: item.mode;
		// An element given with empty text counts as unset, so a repeat of it fills the same
		// entry.
		return value.length() > 0;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attr) throws SAXException {
		String name = localName;
		// Attributes make a complete entry. item is cleared so that following child elements start
		// a new entry instead of filling this one.
		if (attr.getValue("name") != null || attr.getValue("mode") != null) {
			ConfigItem entry = newItem();
			if (attr.getValue("id") != null)
				entry.id = attr.getValue("id").trim();
			if (attr.getValue("name") != null)
				entry.name = attr.getValue("name").trim();
			if (attr.getValue("mode") != null)
				entry.mode = attr.getValue("mode").trim();
			item = null;
		} else if (name.equals("id") || name.equals("name")
				|| name.equals("mode")) {
			// For example, "<id>1</id><name>A</name><id>2</id>" starts a second entry at the
			// second id.
			if (item == null || isSet(name)) {
				item = newItem();
			}
			field = name;
			// Text can arrive in several characters() calls, so it is collected until the end tag.
			text.setLength(0);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Matching uses localName, which SAX fills only when the parser is namespace-aware.
		if (field != null && field.equals(localName)) {
			String value = text.toString().trim();
			if (field.equals("id")) {
				item.id = value;
			} else if (field.equals("name")) {
				item.name = value;
			} else {
				item.mode = value;
			}
			field = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (field != null) {
			text.append(ch, start, length);
		}
	}
}
