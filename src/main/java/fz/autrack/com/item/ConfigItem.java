/*
 * Plain holder for a configuration entry's id, name and mode strings.
 */
package fz.autrack.com.item;

public class ConfigItem {
	public String id;
	public String name;
	public String mode;

}
