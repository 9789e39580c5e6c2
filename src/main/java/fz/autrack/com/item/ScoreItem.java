/*
 * Holder for a rating comment: text, author, date, id, reply target and numeric rate.
 */
package fz.autrack.com.item;

public class ScoreItem {
	public String content;
	public String author;
	public String date;
	public String id;
	public String replyTo;
	public int rate;

}
