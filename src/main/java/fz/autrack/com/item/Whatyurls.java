/*
 * Static state shared across the app: the running Controller, the JGInfo, screen size, login and
 * server flags, and storage paths. Nothing here sets myController or info.
 */
package fz.autrack.com.item;

import android.os.Environment;

import com.jalnorio.whatykt.CrashApplication;

import fz.autrack.com.util.JGInfo;

import java.io.File;

public class Whatyurls {

	public static String loginURL = "";
	public static String webstudyURL = "";
	public static String synchronousURL = "";
	public static String otherURL = "";

	public static Controller myController;
	public static String loginFilePath = null;
	public static String stuFilePath = null;
	public static String watFilePath = null;
	public static String SPATH;
	public static JGInfo info;
	public static boolean nginxrunning = false;
	public static boolean run = false;
	public static boolean IstartNginx = false;
	public static boolean copyed = false;

	public static String sdPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
	public static boolean logout = false;
	public static boolean isSplashShowed = false;

	/**
	 * Must run before anything uses SPATH or the three file paths, which stay null until then.
	 * Every path is built on SPATH, so stuFilePath is the Save folder inside watFilePath.
	 */
	public static void setPath() {
		SPATH = CrashApplication.path + "JalnorioCourse" + File.separator;
		loginFilePath = SPATH + "html/jalnorioData/_logins.xml";
		stuFilePath = SPATH + "html/jalnorioData/wats/Save/";
		watFilePath = SPATH + "html/jalnorioData/wats/";
	}

	public static int ScreenWidth, ScreenHeight;
	public static String[] date, time;
	public static int notiId = 100;

}
