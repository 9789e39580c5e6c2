/*
 * Plain holder for one forum post: title, text, reply and last-post details, creator and times.
 */
package fz.autrack.com.item;

public class ForumItem {
	public String title;
	public String content;
	public String last;
	public String reply;
	public String last_time;
	public String id;
	public String creator;
	public String create_time;

}
