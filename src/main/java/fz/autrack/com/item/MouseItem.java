/*
 * Holder for one recorded pointer event: its time, type, colour and x, y position.
 */
package fz.autrack.com.item;

public class MouseItem {
	public double time;
	public int type;
	public int color;
	public int x;
	public int y;

}
