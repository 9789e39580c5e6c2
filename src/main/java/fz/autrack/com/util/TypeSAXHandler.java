package fz.autrack.com.util;

import fz.autrack.com.item.TypeInfo;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the per-site feature switches (type.xml, a copy of fzxxconfig.xml) into the map, keyed
 * by site code:
 * 
 * <pre>
 * &lt;sites&gt;
 *   &lt;site code="code62" answer="false" forum="true" score="true" hw="true"/&gt;
 * &lt;/sites&gt;
 * </pre>
 * 
 * A switch is on when its value is "true" or "1"; a missing one is off.
 */
public class TypeSAXHandler extends DefaultHandler {
	private HashMap<String, TypeInfo> map;

	public TypeSAXHandler(HashMap<String, TypeInfo> map) {
		this.map = map;
	}

	public String getResult() {
		return "";
	}

	private boolean isOn(String value) {
		// " TRUE " and "1" are on; "yes" and "" are off.
		return value != null
				&& (value.trim().equalsIgnoreCase("true") || value.trim().equals("1"));
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attr) throws SAXException {
		if (localName.equals("site")) {
			String code = attr.getValue("code");
			// A site without a code is ignored. A later site with the same code replaces the
			// earlier one.
			if (code != null) {
				TypeInfo info = new TypeInfo();
				info.answer = isOn(attr.getValue("answer"));
				info.forum = isOn(attr.getValue("forum"));
				info.score = isOn(attr.getValue("score"));
				info.hw = isOn(attr.getValue("hw"));
				map.put(code.trim(), info);
			}
		}
	}
}
