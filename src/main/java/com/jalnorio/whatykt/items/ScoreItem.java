package com.jalnorio.whatykt.items;

/**
 * A comment on a class; rating is the only numeric field.
 */
public class ScoreItem {
	public String author;
	public String content;
	public String id;
	public String key;
	public int rating;
	/**
	 * "0" marks a top-level comment; otherwise it is the id of the answered comment.
	 */
	public String replyTo;

}
