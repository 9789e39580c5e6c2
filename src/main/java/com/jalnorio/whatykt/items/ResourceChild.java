package com.jalnorio.whatykt.items;

/**
 * A task of a stage; index is its number as text.
 */
public class ResourceChild {
	public String id;
	public String title;
	public String type;
	/**
	 * index is text, so compared as strings "10" sorts before "2".
	 */
	public String index;

}
