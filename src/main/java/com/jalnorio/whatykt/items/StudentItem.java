package com.jalnorio.whatykt.items;

/**
 * A student of a class; ori, mid, small and big are the avatar URLs.
 */
public class StudentItem {
	public String id;
	public String name;
	public String nick;
	public String logNum;
	public String lastLog;
	public String ssoid;
	public String male;
	public int followers;
	public int follow;
	public String email;
	/**
	 * type starts as an empty string, unlike the other text fields, which start null.
	 */
	public String type = "";
	public String ori;
	public String mid;
	public String small;
	public String big;
	public String create;
	public String update;

}
