/*
 * Exposes functions of a native library to Java as static JNI methods. They cover starting and
 * stopping a server, environment and autostart settings, adding, starting, stopping, removing and
 * querying torrents, per-session speed limits, a save call and port lookups. The static block
 * loads the library once, when the class is first initialized.
 */
package com.jalnorio;

import android.util.Log;

public class WebServerManager {
    static {
        try {
            System.loadLibrary("jalnorioWebServer");
        } catch (UnsatisfiedLinkError e) {
            // A missing library is only logged here, so class loading succeeds; each later native
            // call then throws UnsatisfiedLinkError.
            Log.d("test_jni", "library not found!");
        }
    }
    public static native String startServer(String path);
    public static native String stopServer();
	public static native void setenv(String path, String addr);
	public static native void setautostart(int autostart);
	public static native void starttor(String path);
	public static native void stoptor(String path);
	public static native void setPause(int autostart);
	public static native void addurl(String url, String path);  
	public static native int  getPort();
	public static native String gettorhash(String path);
	public static native Object gettorstat(String path);
	public static native void removetor(String path);
	public static native int GetSpeedLimitBps(int sessionid);
	public static native void SetSpeedLimitBps(int sessionid, int bps);
	public static native boolean IsSpeedLimited(int sessionid);
	public static native void LimitSpeed(int sessionid, boolean limit);
	public static native void saveall();
	public static native int  getNginxPort();
	public static native int  getRpcPort();
}
