/*
 * Holds one node of a course's content tree with its progress; times start at "00:00:00", status
 * at "not attempted" and location empty.
 */
package fz.autrack.com.item;

public class ImsItem {
	public String rid;
	public String title;
	public boolean visible;
	public boolean sco;

	public String total = "00:00:00";
	public String status = "not attempted";
	public String session = "00:00:00";
	public String uncommit = "00:00:00";
	public String location = "";
	public int totalNumOfScoPoint = 0;

	public String sid;
	public String href;

}
