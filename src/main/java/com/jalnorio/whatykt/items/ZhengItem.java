package com.jalnorio.whatykt.items;

/**
 * A certificate of a class; url is the photo of one of its templates.
 */
public class ZhengItem {
	public String id;
	public String name;
	public String e_template;
	public String d_template;
	public String note;
	/**
	 * Kept as text like every other field, so parse it before any arithmetic.
	 */
	public String cost;
	public String add_cost;
	public String detail;
	public String url;

}
