/*
 * Holds a course's file name, name and id; getTorname appends ".wat" to the file name, which gives
 * "null.wat" while the file name is unset.
 */
package fz.autrack.com.item;

public class ChildName {
	String filename;
	String coursename;
	String id;
	public void setCourseName(String coursename){
		this.coursename=coursename;
	}
	public void setFileName(String filename){
		this.filename=filename;
	}
	public void setId(String id){
		this.id=id;
	}
	public String getTorname(){
		return filename+".wat";
	}

}
