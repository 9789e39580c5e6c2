/*
 * Holds one course's data in public fields that callers fill directly. zheng starts as an empty
 * string and the teacher list starts empty, so both can be read without a null check.
 */
package com.jalnorio.whatykt.items;

import java.util.LinkedList;

/**
 * A class of the class market, with its site and its teachers.
 */
public class Course {
	public String site;
	public String id;
	public String title;
	public String description;
	public String num;
	public int rating_num;
	public int rating;
	public String imageUrlS;
	public String imageUrlL;
	public String testCode;
	public int study_num;
	public int course_num;
	public int test_num;
	public int work_num;
	public String assessId;
	public String assessName;
	public String siteImageUrl;
	public String siteDes;
	public String siteNote;
	public String zheng = "";
	public LinkedList<TeacherInfo> list = new LinkedList<TeacherInfo>();

}
