package com.jalnorio.whatykt.items;

import java.io.Serializable;

/**
 * One teacher of a class; middle and big are the avatar URLs.
 */
public class TeacherInfo implements Serializable {
	/**
	 * Kept fixed so serialized objects stay readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	public String sex;
	public String type;
	public String middle;
	public String big;
	public String job;
	public String name;
	public String note;
	public String phone;
	public String workPlace;

}
