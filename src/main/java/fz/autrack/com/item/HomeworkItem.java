/*
 * Plain holder for a homework entry; state, body, date and cid default to empty strings, the other
 * fields to null.
 */
package fz.autrack.com.item;

public class HomeworkItem {
	public String title;
	public String id;
	public String time;
	public String authorId;
	public String authorName;
	public String end;
	public String content;
	public String state = "";
	public String body = "";
	public String date="";
	public String cid="";
}
