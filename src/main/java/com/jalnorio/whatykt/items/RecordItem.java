package com.jalnorio.whatykt.items;

/**
 * A saved login account. setPass and getPasswd read and write the same password.
 */
public class RecordItem {
	private String name;
	private String passwd;
	private String siteCode;
	private String key;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPasswd() {
		return passwd;
	}

	/**
	 * Writes the field that getPasswd returns; the names differ, so search for both when renaming.
	 */
	public void setPass(String passwd) {
		this.passwd = passwd;
	}

	public void setSiteCode(String siteCode) {
		this.siteCode = siteCode;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

}
