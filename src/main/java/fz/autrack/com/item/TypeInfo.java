/*
 * Feature flags for one course type, all false until Type's table or parsed file sets them.
 */
package fz.autrack.com.item;

public class TypeInfo {
	public boolean answer = false;
	public boolean forum = false;
	public boolean score = false;
	public boolean hw = false;
}
