/*
 * Turns a SAX stream of course XML into a flat list of ListItem entries appended to the caller's
 * list. startElement and endElement set and clear flags for the element being parsed, and
 * characters uses them to fill the current entry. Title text inside a slide starts an entry, and
 * later duration, hidden and file text modify it. Each item inside a slide adds an entry named
 * from the TimeLine and node counters. Elements are matched by localName, so the parser must
 * report local names.
 */
package fz.autrack.com.util;

import fz.autrack.com.item.ListItem;

import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WtxSAXHandler extends DefaultHandler {
	private boolean mIsTitleTag = false;
	private boolean mTitleAdded = false;
	private boolean mIsTimeTag = false;
	private boolean mIsHiddenTag = false;
	private boolean mIsItemTag = false;
	private boolean mIsSlideTag = false;//是否是slide标签
	private boolean mIsFileTag = false;
	private boolean deleted = false;
	private boolean mIsCourseTitleTag = false;
	
	/**
	 * timeLineCount starts at -1, so the first TimeLine element is numbered 0; nodeCount restarts
	 * at 0 for each TimeLine.
	 */
	private int timeLineCount = -1,nodeCount = 0;

	private ListItem info = null;
	private List<ListItem> list;
	private int level = 0;
	
	private String path;

	/**
	 * 将每一个元素存储到一个List集合中
	 * 
	 * @param list
	 *            接收解析结果的集合
	 * @param path
	 *            图片名前缀
	 */
	public WtxSAXHandler(List<ListItem> list,String path) {
		this.list = list;
		this.path = path;
	}

	/**
	 * 接收文档的开始的通知
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	/**
	 * 接收文档的结尾的通知
	 */
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	/**
	 * Any value that is not an integer, including null when the slide has no attributes, gives
	 * level 0.
	 */
	private int getIndex(String iString){
		int res = 0;
		try{
			res =  Integer.parseInt(iString);
		}catch(Exception e){
			
		}
		return res;
	}

	/**
	 * 接收标签的开始的通知
	 * @param uri
	 * 		表示元素的命名空间
	 * @param localName
	 * 		表示元素的本地名称（不带前缀）
	 * @param qName
	 * 		表示元素的限定名（带前缀）
	 * @param attributes
	 * 		表示元素的属性集合
	 */

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equals("slide")) {
			mIsSlideTag = true;
			level = getIndex(attributes.getValue(0));
		} else if(localName.equals("title")) {
			mIsTitleTag = true;
			mTitleAdded = false;
		}else if(localName.equals("duration")) {
			mIsTimeTag = true;
		}else if(localName.equals("hidden")) {
			mIsHiddenTag = true;
		}else if(localName.equals("TimeLine")){
			timeLineCount++;
			nodeCount = 0;
		}else if(localName.equals("item")){
			mIsItemTag = true;
			if(mIsSlideTag){
				info = new ListItem();
				// The first attribute is read as a possibly fractional number and truncated, so
				// 12.7 becomes 12; a missing attribute throws.
				info.time = (long) Double.parseDouble(attributes.getValue(0));
				// The post-increment numbers items within a TimeLine from 0. With path c1, the
				// first TimeLine's items get c1_0_0, c1_0_1 and so on.
				info.image = path+"_"+timeLineCount+"_"+nodeCount++;
				info.level = level;
				list.add(info);
			}
		}else if(localName.equals("file")){
			mIsFileTag = true;
		}else if(localName.equals("coursetitle")){
			mIsCourseTitleTag = true;
		}
	}

	/**
	 * 接收元素标签的结束的通知
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("title")) {
			mIsTitleTag = false;
		} else if (localName.equals("duration")) {
			mIsTimeTag = false;
		} else if (localName.equals("hidden")) {
			mIsHiddenTag = false;
		} else if (localName.equals("item")) {
			mIsItemTag = false;
		} else if (localName.equals("slide")) {
			mIsSlideTag = false;
		} else if (localName.equals("file")) {
			mIsFileTag = false;
		} else if (localName.equals("coursetitle")) {
			mIsCourseTitleTag = false;
		}
	}

	/**
	 * 接收元素内容（值）
	 * 
	 * @param ch
	 *            接收字符
	 * @param start
	 *            开始值
	 * @param length
	 *            字符长度
	 * @throws SAXException
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if(mIsCourseTitleTag){
			
		}else if (mIsSlideTag) {
			
			if (mIsTitleTag && mTitleAdded) {
				// A title's text may come in several chunks, e.g. around an entity; the later ones
				// join the entry the first one added.
				info.title += new String(ch, start, length);
			} else if (mIsTitleTag) {
				// Cleared for every new title, so a hidden flag from the previous entry does not
				// block this entry's file text.
				deleted = false;
				info = new ListItem();
				info.title = new String(ch, start, length);
				info.image = "@#$%";
				list.add(info);
				mTitleAdded = true;
			} else if (mIsTimeTag) {
				info.time = Long.parseLong(new String(ch, start, length));
			} else if (mIsHiddenTag) {
				String content = new String(ch, start, length);
				if(content.toLowerCase(Locale.US).equals("true")){
					// Removes the entry that the current title added. deleted then keeps later
					// file text from marking it, though info still refers to the removed object.
					list.remove(list.size()-1);
					deleted = true;
				}
			} else if (mIsItemTag) {
				info.title = new String(ch, start, length);
			} else if (mIsFileTag) {
				if(!deleted){
					String content = new String(ch, start, length);
					// File text containing quiz/ marks the entry as a quiz and keeps that text as
					// its quiz path.
					if(content.contains("quiz/")){
						info.bquiz = true;
						info.quiz = content;
					}else{
						info.bquiz = false;
					}
				}
			}
		}	
	}
	/**
	 * Results are read from the list given to the constructor; this returns an empty string.
	 */
	public String getResult(){
		return "";
	}
}
