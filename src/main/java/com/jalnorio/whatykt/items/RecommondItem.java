package com.jalnorio.whatykt.items;

/**
 * A recommended class of the banner, with its small and large cover URLs.
 */
public class RecommondItem {
	/**
	 * Every field starts null until it is filled.
	 */
	public String id;
	public String name;
	public String imageS;
	public String imageL;

}
