/*
 * Plain holder for a question: title, id, time, author, type and content.
 */
package fz.autrack.com.item;

public class QItem {
	public String title;
	public String id;
	public String time;
	public String author;
	public String type;
	public String content;

}
