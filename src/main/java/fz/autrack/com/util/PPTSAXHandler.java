/*
 * Builds a flat ListItem list from a slide outline. Each slide element adds an item with a level,
 * and each item element inside a slide adds another item whose time comes from its first
 * attribute. Text of title, duration, file, pic and sequence is written onto the most recently
 * added item. Text outside a slide, or inside coursetitle, is ignored.
 */
package fz.autrack.com.util;

import fz.autrack.com.item.ListItem;

import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PPTSAXHandler extends DefaultHandler {

	private boolean mIsTitleTag = false;
	private boolean mIsTimeTag = false;
	private boolean mIsHiddenTag = false;
	private boolean mIsItemTag = false;
	private boolean mIsSlideTag = false;
	private boolean mIsFileTag = false;
	private boolean mIsCourseTitleTag = false;
	private boolean mIsPicTag = false;
	private boolean mIsSecTag = false;
	ListItem info = null;
	List<ListItem> list;
	public PPTSAXHandler(List<ListItem> list) {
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
	
	/**
	 * Caps the level at 1: "3" gives 1 and "0" gives 0, a number below zero such as "-2" is kept,
	 * and null or non-numeric input gives 0.
	 */
	private int getLevel(String str) {
		int tmp = 0;
		try {
			tmp = Integer.parseInt(str);
			if(tmp > 1) {
				tmp = 1;
			}
		}catch(Exception e) {
			//do nothing
		}
		return tmp;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if(localName.equals("slide")) {
			mIsSlideTag = true;
			info = new ListItem();
			// The level is read from whichever attribute comes first.
			info.level = getLevel(attributes.getValue(0));
			list.add(info);
		}
		// A separate if, not else-if, so the slide check does not block the checks that follow.
		if(localName.equals("title"))
		{
			mIsTitleTag = true;
		}
		else if(localName.equals("duration"))
		{
			mIsTimeTag = true;
		}
		else if(localName.equals("hidden"))
		{
			;
		}
		else if(localName.equals("item"))
		{
			mIsItemTag = true;
			if(mIsSlideTag) {
				info = new ListItem();
				// The time is parsed as a double and truncated, so "12.7" becomes 12.
				info.time = (long)Double.parseDouble(attributes.getValue(0));
				list.add(info);
			}
		}
		else if(localName.equals("file")){
			mIsFileTag = true;
		}
		else if(localName.equals("coursetitle")) {
			mIsCourseTitleTag = true;
		}
		else if(localName.equals("pic")) {
			mIsPicTag = true;
		}
		else if(localName.equals("sequence")) {
			mIsSecTag = true;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if(localName.equals("title"))
		{
			mIsTitleTag = false;
		}
		else if(localName.equals("duration"))
		{
			mIsTimeTag = false;
		}
		else if(localName.equals("hidden"))
		{
			mIsHiddenTag = false;
		}
		else if(localName.equals("item"))
		{
			mIsItemTag = false;
		}
		else if(localName.equals("slide")) {
			mIsSlideTag = false;
		}
		else if(localName.equals("file")){
			mIsFileTag = false;
		}
		else if(localName.equals("coursetitle")) {
			mIsCourseTitleTag = false;
		}
		else if(localName.equals("pic")) {
			mIsPicTag = false;
		}
		else if(localName.equals("sequence")) {
			mIsSecTag = false;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if(mIsCourseTitleTag) {
			return;
		}
		if(!mIsSlideTag) {
			return;
		}
		// When several flags are set, the first matching branch in this order wins.
		if(mIsTitleTag)
		{
			info.title = new String(ch,start,length);
		} else if(mIsTimeTag) {
			// Text is trimmed first; a non-numeric duration throws out of the parse.
			info.time = Long.parseLong(new String(ch,start,length).trim());
		} else if(mIsHiddenTag) {
			String value = new String(ch,start,length);
			if(value.toLowerCase(Locale.US).equals("true")) {
				info.hidden = true;
			} else {
				info.hidden = false;
			}
		} else if(mIsItemTag) {
			info.title = new String(ch,start,length);
		} else if(mIsFileTag) {
			String tmp = new String(ch,start,length);
			// A path containing "quiz/" marks the item as a quiz and is copied into quiz;
			// otherwise bquiz is cleared and quiz is left as it was.
			if(tmp.contains("quiz/")) {
				info.bquiz = true;
				info.quiz = tmp;
			} else {
				info.bquiz = false;
			}
			info.file = tmp;
		} else if(mIsPicTag) {
			info.image = new String(ch,start,length);
		} else if(mIsSecTag) {
			info.index = new String(ch,start,length);
		}
	}
	
	public String getResult() {
		return "";
	}
}
