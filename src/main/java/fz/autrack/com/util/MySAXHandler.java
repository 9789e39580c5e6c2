/*
 * Parses course XML in one of three modes fixed by the constructor called. In modes 1 and 2, each
 * coursewatpath start adds an entry, and that element's text fills in the file details of the last
 * entry added; mode 1 builds Course maps from parentCourse, and mode 2 builds ChildName items.
 * Mode 3 fills a ScormConfig: startElement sets a flag per element, endElement clears it, and
 * characters() uses the flags to pick the field the text belongs to.
 */
package fz.autrack.com.util;

import fz.autrack.com.item.ChildName;
import fz.autrack.com.item.Course;
import fz.autrack.com.item.ScormConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MySAXHandler extends DefaultHandler {
	private boolean mIsPathTag = false;
	private boolean mIsType = false;
	private boolean mIsBlockpassk = false;
	private boolean mIsCompletedrule = false;
	private boolean mIsEasypasstime = false;
	private boolean mIsTotalpassk = false;
	private boolean mIsMulti = false;
	Course info = null;
	int type;
	ChildName item;
	ArrayList<LinkedHashMap<String,Object>> list;
	ArrayList<ChildName> list2;
	Course parentCourse;
	ScormConfig config;
	/**
	 * Mode 1 appends maps with a "speed" and a "course" key; parentCourse supplies the id and base
	 * url.
	 */
	public MySAXHandler(ArrayList<LinkedHashMap<String,Object>> list,Course parentCourse) {
		this.list = list;
		this.parentCourse = parentCourse;
		type = 1;
	}
	
	public MySAXHandler(ArrayList<ChildName> list) {
		this.list2 = list;
		type = 2;
	}
	
	public MySAXHandler(ScormConfig config) {
		this.config = config;
		type = 3;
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
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if(localName.equals("coursewatpath"))
		{
			mIsPathTag = true;
			if(type == 1)
			{
				info = new Course();
				try {
					// The name comes from the second attribute when there are at least two,
					// otherwise from the first.
					info.coursename = attributes.getValue(attributes.getLength() > 1 ? 1 : 0);
				}catch(Exception e) {
					info.coursename = attributes.getValue(0);
				}
				info.courseid = parentCourse.courseid;
				info.downloading = false;
				info.isCourseItemExists = "FALSE";
				LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
				map.put("speed", 0f);
				map.put("course", info);
				list.add(map);		
			}
			else
			{
				item = new ChildName();
				try{
					item.setCourseName(attributes.getValue(attributes.getLength() > 1 ? 1 : 0));
					// With two or more attributes, the first one is used as the id.
					if(attributes.getLength() > 1)
						item.setId(attributes.getValue(0));
				}catch(Exception e) {
					item.setCourseName(attributes.getValue(0));
				}
				list2.add(item);
			}
		}
		else if(localName.equals("type") && type == 3) {
			mIsType = true;
		}
		else if(localName.equals("blockpassk") && type == 3) {
			mIsBlockpassk = true;
		}
		else if(localName.equals("completedrule") && type == 3) {
			mIsCompletedrule = true;
		}
		else if(localName.equals("easypasstime") && type == 3) {
			mIsEasypasstime = true;
		}
		else if(localName.equals("totalpassk") && type == 3) {
			mIsTotalpassk = true;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if(localName.equals("coursewatpath"))
		{
			mIsPathTag = false;
		}
		else if(localName.equals("type") && type == 3) {
			mIsType = false;
		}
		else if(localName.equals("blockpassk") && type == 3) {
			mIsBlockpassk = false;
		}
		else if(localName.equals("completedrule") && type == 3) {
			mIsCompletedrule = false;
		}
		else if(localName.equals("easypasstime") && type == 3) {
			mIsEasypasstime = false;
		}
		else if(localName.equals("totalpassk") && type == 3) {
			mIsTotalpassk = false;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if(mIsPathTag)
		{
			// For text "dir/lesson1.wat", filename becomes "lesson1" and torname "lesson1.wat",
			// and url is the parent url with its torname replaced by the whole path.
			String path = new String(ch,start,length);
			if(type == 1)
			{
				Course course = (Course) list.get(list.size()-1).get("course");
				course.url = parentCourse.url.replace(parentCourse.torname, path);
				course.filename = path.substring(path.indexOf("/")+1, path.indexOf(".wat"));
				course.torname = path.substring(path.indexOf("/")+1);
			}
			else
			{
				list2.get(list2.size()-1).setFileName(path.substring(path.indexOf("/")+1, path.indexOf(".wat")));
			}
		} else if(mIsType) {
			if(new String(ch,start,length).equals("multi")) {
				mIsMulti = true;
			}
			config.setType(new String(ch,start,length));
		} else if(mIsBlockpassk && mIsMulti) {
			config.setPart(Float.parseFloat(new String(ch,start,length)));//多页课件
		} else if(mIsCompletedrule) {
			config.setSType(new String(ch,start,length));
		} else if(mIsEasypasstime && !mIsMulti && config.getSType().equals("block")) {
			config.setPart(Float.parseFloat(new String(ch,start,length)));//有页时间限制
		} else if(mIsTotalpassk && !mIsMulti && config.getSType().equals("duration")) {
			config.setPart(Float.parseFloat(new String(ch,start,length)));//课件的时间
		} 
	}
	
	/**
	 * Always returns an empty string; results go into the lists or config given to the
	 * constructor.
	 */
	public String getResult() {
		
		return "";
	}
}
