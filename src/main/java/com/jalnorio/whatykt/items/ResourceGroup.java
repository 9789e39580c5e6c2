package com.jalnorio.whatykt.items;

/**
 * A stage of a class; num is the number of its tasks.
 */
public class ResourceGroup {
	public String id;
	public String code;
	public String name;
	/**
	 * num is kept as text; convert it before comparing it with a task count.
	 */
	public String num;

}
