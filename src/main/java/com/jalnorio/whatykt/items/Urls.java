package com.jalnorio.whatykt.items;

import fz.autrack.com.item.MyCourseType;

import java.util.ArrayList;

/**
 * Server addresses and shared state of the class market. yu and prefix are base URLs without a
 * trailing slash; callers append their paths to them.
 */
public class Urls {
	/** Message code of the cover loader when an image has been saved. */
	public static final int UPDATEIMAGE = 4105;

	/**
	 * yu and prefix both go without a trailing slash.
	 */
	public static String yu = "http://lms.example";
	public static String prefix = "http://lms.example";

	/**
	 * These addresses are built once, when the class loads. Changing prefix later does not change
	 * them; each would have to be built again.
	 */
	public static String recommondType = prefix + "/wtkt/recommondType.action";
	public static String recommond = prefix + "/wtkt/recommond.action";
	public static String recommondList = prefix + "/wtkt/recommondList.action";
	public static String oneCourseInfo = prefix + "/wtkt/oneCourseInfo.action";
	public static String join = prefix + "/wtkt/join.action";
	public static String regist = prefix + "/wtkt/regist.action";
	public static String resource = prefix + "/wtkt/resource.action";
	public static String score = prefix + "/wtkt/score.action";
	/**
	 * student, teacher and zheng all point to the same address.
	 */
	public static String student = prefix + "/learning/service.action";
	public static String teacher = prefix + "/learning/service.action";
	public static String zheng = prefix + "/learning/service.action";

	/** Site, student and project sent when nobody is logged in, and on registration. */
	public static String siteCode = "jalnorio01";
	/**
	 * Empty while nobody is logged in.
	 */
	public static String studentId = "";
	public static String projectId = "wtkt01";
	public static String registId = "wtkt01";

	/** True after a login, false while looking around as a guest. */
	public static boolean login = false;
	/** True answers the class market from built-in sample replies instead of the server. */
	public static boolean localtest = false;

	/** The classes the user has joined. */
	public static ArrayList<MyCourseType> list = new ArrayList<MyCourseType>();
}
