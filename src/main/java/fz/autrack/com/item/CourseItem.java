/*
 * Pairs a torrent name with its owner, both fixed by the constructor and only read afterwards.
 */
package fz.autrack.com.item;

public class CourseItem {
	String owner;
	String torname;
	
	public CourseItem(String torname,String owner){
		this.torname=torname;
		this.owner=owner;
	}
	public String getTorName(){
		return torname;
	}
	public String getOwner(){
		return owner;
	}

}
