/*
 * Holds a notice's title, id, author, time and url behind getters and setters; the empty
 * constructor leaves every field null until it is set.
 */
package fz.autrack.com.item;

public class NoticeItem {
	String title;
	String id;
	String author;
	String time;
	String url;

	public NoticeItem() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String s) {
		title = s;
	}

	public String getID() {
		return id;
	}

	public void setID(String s) {
		id = s;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String s) {
		author = s;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String s) {
		time = s;
	}

	public void setUrl(String s) {
		url = s;
	}

	public String getUrl() {
		return url;
	}
}
