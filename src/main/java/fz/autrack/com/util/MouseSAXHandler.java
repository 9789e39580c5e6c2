/*
 * Collects mouse points from the text of <p> elements into the list it was given. mIsP marks when
 * incoming text lies inside a p.
 */
package fz.autrack.com.util;

import android.util.Log;

import fz.autrack.com.item.MouseItem;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MouseSAXHandler extends DefaultHandler {
	private boolean mIsP;
	private MouseItem info;
	private List<MouseItem> list;

	public MouseSAXHandler(List<MouseItem> list) {
		this.list = list;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equals("p"))
			mIsP = true;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (localName.equals("p")) {
			mIsP = false;
		}

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (mIsP) {
			try {
				// Text must read "type,x,y,time", and only types 0 and 1 with at least four fields
				// are kept; x and y are truncated. Example: "1, 12.7, 40.2, 3500" gives type 1, x
				// 12, y 40 and time 3500.0. Malformed text is logged and skipped.
				String[] tmp = new String(ch, start, length).split(",");
				int type = Integer.parseInt(tmp[0].trim());
				if(tmp.length>=4){
					if (type == 0 || type == 1) {
						info = new MouseItem();
						info.type = type;
						info.x = (int)Double.parseDouble(tmp[1].trim());
						info.y = (int)Double.parseDouble(tmp[2].trim());
						info.time = Double.parseDouble(tmp[3].trim());
						list.add(info);
					}
				}
			}catch (Exception e) {
				Log.e("tag", e.toString());
			}
		}
	}
	
	/**
	 * Always returns an empty string; the points reach the caller through the list instead.
	 */
	public String getResult() {
		return "";
	}

}
