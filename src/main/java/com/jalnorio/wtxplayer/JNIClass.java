/*
 * Loads the wtxplayer native library when the class is first used and declares its player calls.
 * The static event methods forward to the Handler stored by setHandler: code 1, code 2 after 3000
 * ms, and code 8 carrying a value in arg1.
 */
package com.jalnorio.wtxplayer;

import android.os.Handler;
import android.os.Message;

public class JNIClass {
	private static Handler handler;

	static {
		System.loadLibrary("wtxplayer");
	}

	public static void setHandler(Handler handler) {
		JNIClass.handler = handler;
	}

	public static void PicEvent() {
		try {
			// Without a prior setHandler call this throws NullPointerException, and the catch
			// prints it, so the event is lost.
			handler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void OverEvent() {
		try {
			handler.sendEmptyMessageDelayed(2, 3000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void BufferEvent(int code) {
		try {
			Message m = new Message();
			m.what = 8;
			m.arg1 = code;
			handler.sendMessage(m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public native static int init(String url, int WorH);// 初始化

	public native static int stop();// 停止

	public native static int pause(int i);// 暂停

	public native static int newSource();

	public native static int initFileEnd(byte[] buffer, int len);// 设定文件尾数据

	public native static int initFileEnd2(String path);// 设定文件尾数据

	public native static int seek(int time);// 拖动

	public native static int getTotleTime();// 取总时间

	public native static int getPlayTime();// 取当前播放时间点

	public native static int toRead();// 恢复读取

	public native static int setBuffer(byte[] buffer, int len);// 设置缓存

	public native static int getFileEndObj(byte[] buffer, int len);// 返回文件尾数据

	public native static int setDownloadSize(int size);// 设置下载大小

	public native static int setLoadOver();// 设置加载完成
}
