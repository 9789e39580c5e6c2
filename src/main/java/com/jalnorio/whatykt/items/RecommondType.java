package com.jalnorio.whatykt.items;

/**
 * A category of the class market; num is the number of classes in it.
 */
public class RecommondType {
	public String id;
	public String name;
	/**
	 * num is kept as text; parse it before any arithmetic.
	 */
	public String num;

}
