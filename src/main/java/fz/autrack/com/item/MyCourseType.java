/*
 * Plain holder for a course category's id and name.
 */
package fz.autrack.com.item;

public class MyCourseType {
	public String id;
	public String name;

}
