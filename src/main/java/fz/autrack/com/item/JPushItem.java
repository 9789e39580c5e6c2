/*
 * Holder for a pushed message with its id, author, text and date; isRead starts false.
 */
package fz.autrack.com.item;

public class JPushItem {
	public String id;
	public String author;
	public String title;
	public String content;
	public String date;
	public boolean isRead = false;

}
