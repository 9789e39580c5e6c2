/*
 * Records uncaught exceptions as text files and then passes them on. getInstance returns the one
 * shared instance. init must run before any crash; it stores a context and installs the handler as
 * the process-wide default, remembering the handler it replaces. On a crash, saveCrashInfo builds
 * a report from the time, app version, device, last course name, thread name and stack trace, and
 * writes it to a new file under CrashApplication.path. Any failure while saving is swallowed, so
 * the remembered handler still receives the exception.
 */
package com.jalnorio.whatykt;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a report of every uncaught exception into CrashApplication.path+"crash/", which
 * CrashApplication mails at the next start, and then hands the exception on to the previous
 * default handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * The instance is created lazily on the first getInstance call, under the class lock.
	 */
	private static CrashHandler instance;
	/**
	 * This holds the default handler found at init, or null when there was none.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;
	private String courseName = "";

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// A second init must not make this handler its own successor.
		if (handler != this)
			defaultHandler = handler;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * The name appears in every later report; until it is set the course line stays empty.
	 */
	public void setCouseName(String name) {
		courseName = name;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Throwable is caught so that even an Error raised while writing the report cannot stop
		// the chain below.
		try {
			saveCrashInfo(thread, ex);
		} catch (Throwable e) {
		}
		// Without a previous handler, only the stack trace is printed.
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, ex);
		else
			ex.printStackTrace();
	}

	private void saveCrashInfo(Thread thread, Throwable ex) throws Exception {
		// Without a storage path no report is written, though the exception is still passed on.
		if (CrashApplication.path == null)
			return;
		Date now = new Date();
		StringBuilder sb = new StringBuilder();
		sb.append("time: ")
				.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now))
				.append("\n");
		if (context != null) {
			// If package info cannot be found, the exception leaves saveCrashInfo and no report
			// file is written.
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sb.append("app: ").append(context.getPackageName()).append(" ")
					.append(pi.versionName).append(" (").append(pi.versionCode).append(")\n");
		}
		sb.append("device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
				.append(", android ").append(Build.VERSION.RELEASE).append(" (sdk ")
				.append(Build.VERSION.SDK_INT).append(")\n");
		sb.append("course: ").append(courseName).append("\n");
		sb.append("thread: ").append(thread.getName()).append("\n\n");
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		pw.close();
		sb.append(sw.toString());

		// The path is used as a plain string prefix, so it must already end with a separator.
		File dir = new File(CrashApplication.path + "crash/");
		if (!dir.exists())
			dir.mkdirs();
		// getTime() % 1000 adds milliseconds without padding, so a crash 7 ms into a second ends
		// in "-7.log" and 123 ms ends in "-123.log".
		String name = "crash-"
				+ new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now) + "-"
				+ now.getTime() % 1000 + ".log";
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		try {
			out.write(sb.toString().getBytes("UTF-8"));
		} finally {
			// The stream is closed even when the write fails.
			out.close();
		}
	}
}
