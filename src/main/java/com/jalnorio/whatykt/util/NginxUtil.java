/*
 * Prepares and starts an nginx server under the JalnorioCourse folder, then tells the Handler once
 * the server has a port. checkNginx is the entry point: if a port above zero already exists, it
 * sends what=3 at once. Otherwise it either copies the asset folders (when forced or when the
 * folder is missing) or refreshes only nginx.conf. It then sets HOME and TRANSMISSION_WEB_HOME,
 * starts the server and schedules task. task runs once after one second on the Timer thread and
 * polls until the port turns positive, then sends what=3. Asset copy errors send what=8 with the
 * exception message.
 */
package com.jalnorio.whatykt.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnorio.WebServerManager;
import com.jalnorio.whatykt.CrashApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Unpacks the bundled nginx tree from assets into JalnorioCourse beside CrashApplication.path, starts
 * the server and sends what=3 once it reports a port.
 */
public class NginxUtil {
	private Context context;
	private Handler handler;
	private String path;
	private String sdPath;

	private Timer timer = new Timer();
	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
			CheckNginxStatus();
		}
	};

	public NginxUtil(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		sdPath=CrashApplication.path;
		// Drops the last path segment, e.g. "/sdcard/app" gives "/sdcard" and a base of
		// "/sdcard/JalnorioCourse/".
		sdPath=sdPath.substring(0,sdPath.lastIndexOf("/"));
		this.path=sdPath+"/JalnorioCourse/";
	}

	/**
	 * Copies assetDir recursively into dir. After sending what=8, it returns false on the first
	 * listing or copy error at its own level.
	 */
	private boolean CopyAssets(String assetDir, String dir) {
		String[] files;

		try {
			files = this.context.getResources().getAssets().list(assetDir);
		} catch (Exception e1) {
			Message msg=new Message();
			msg.what=8;
			msg.obj=e1.getMessage();
			handler.sendMessage(msg);
			return false;
		}

		File mWorkingPath = new File(dir);

		// if this directory does not exists, make one.
		if (!mWorkingPath.exists()) {
			mWorkingPath.mkdirs();
		}

		int i;

		for (i = 0; i < files.length; i++) {
			try {
				String fileName = files[i];

				// Names with a dot are copied as files, and names without one are recursed into as
				// folders. For example, "conf" is copied into dir + "conf/".
				boolean isFile=fileName.contains(".");

				// we make sure file name not contains '.' to be a folder.
				if (isFile) {
					File outFile = new File(mWorkingPath, fileName);
					// Existing files are kept, except names containing ".conf", which are replaced
					// so the installed config matches the assets.
					if(outFile.exists())
					{
						if (fileName.contains(".conf"))
						{
							outFile.delete();
						}
						else
						{
							continue;
						}
					}
					InputStream in;
					if (assetDir.length() != 0)
						in = this.context.getAssets().open(
								assetDir + "/" + fileName);
					else
						in = this.context.getAssets().open(fileName);

					OutputStream out = new FileOutputStream(outFile);

					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				} else {
					if (assetDir.length() == 0)
						CopyAssets(fileName, dir + fileName + "/");
					else
						CopyAssets(assetDir + "/" + fileName, dir + fileName
								+ "/");
				}
			} catch (Exception ex) {
				Message msg=new Message();
				msg.what=8;
				msg.obj=ex.getMessage();
				handler.sendMessage(msg);
				return false;
			}
		}

		return true;
	}

	private void initializeServer() {
		try {
			// Creates logs/nginx.pid with a fixed value, but only when the file does not exist
			// yet.
			File logFile = new File(path + "logs", "nginx.pid");
			if (!logFile.exists()) {
				OutputStream out = new FileOutputStream(logFile);
				String pid = "32133\n";
				byte[] data = pid.getBytes();
				out.write(data, 0, data.length);
				out.close();

			}

		} catch (IOException i) {
			Log.e("tag", i.getMessage());
		}

		try {
			changeConf();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private boolean changeConf() throws Exception {
		// When sdPath differs, every "/mnt/sdcard" in nginx.conf is rewritten to sdPath. For
		// example, with sdPath "/storage/sdcard0", "/mnt/sdcard/JalnorioCourse/html" becomes
		// "/storage/sdcard0/JalnorioCourse/html". The new text goes to nginx.conff first; then the
		// old file is deleted and the temp file is renamed over it.
		if(!sdPath.equals("/mnt/sdcard"))
		{
			File file=new File(path+"conf/nginx.conf");
			FileInputStream fin=new FileInputStream(file);
			byte[] buffer = new byte[(int)file.length()];
			fin.read(buffer);
			fin.close(); 
			String str=new String(buffer);
			if(str.contains("/mnt/sdcard"))
			{
				str=str.replace("/mnt/sdcard", sdPath);
				File tmpfile=new File(path+"conf/nginx.conff");
				FileWriter fw=new FileWriter(tmpfile);
				fw.write(str);
				fw.flush();
				fw.close();
				file.delete();
				tmpfile.renameTo(file);
			}
		}
		return true;
	}

	public void checkNginx(boolean force) {
		if(WebServerManager.getNginxPort()>0)
		{
			Log.e("nginx", "nginxrunning = true!!!!"+WebServerManager.getNginxPort());
			handler.sendEmptyMessage(3);
		}
		else
		{
		File file = new File(path);
		// Without force, an existing folder keeps its other files; only nginx.conf is replaced
		// from assets and rewritten.
		if (!force && file.exists()) {
			fixConf();
		} else {
			file.mkdirs();


			// conf is copied after the other folders, and initializeServer needs both logs/ and
			// conf/ in place.
			CopyAssets("html", path + "html/");
			CopyAssets("client_body_temp", path + "client_body_temp/");
			CopyAssets("fastcgi_temp", path + "fastcgi_temp/");
			CopyAssets("logs", path + "logs/");
			CopyAssets("proxy_temp", path + "proxy_temp/");
			CopyAssets("scgi_temp", path + "scgi_temp/");
			CopyAssets("uwsgi_temp", path + "uwsgi_temp/");
			CopyAssets("conf", path + "conf/");
			CopyAssets("web", path + "web/");
			

			initializeServer();

		}
		WebServerManager.setenv("HOME", path);
		WebServerManager.setenv("TRANSMISSION_WEB_HOME", path + "web");
		WebServerManager.startServer(path);
		WebServerManager.setPause(1);
		timer.schedule(task, 1000);
		}
	}

	/**
	 * Overwrites the installed nginx.conf from assets, then reapplies the sdPath rewrite. Errors
	 * are only logged.
	 */
	private void fixConf() {
		try {
			InputStream in = context.getAssets().open("conf/nginx.conf");
			OutputStream out = new FileOutputStream(path + "conf/nginx.conf");

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			changeConf();
		} catch (Exception e) {
			Log.e("tag", "fix error " + e.toString());
		}
	}

	/**
	 * Blocks the Timer thread, sleeping one second between reads, until getNginxPort returns above
	 * zero. what=3 is sent only then.
	 */
	private void CheckNginxStatus() {
		int port;
		do {
			port=WebServerManager.getNginxPort();
			if (port>0) {
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		} while (port<=0);

		Log.e("nginx", "CheckNginxStatusThread nginxrunning = true!!!!"+port);
		handler.sendEmptyMessage(3);
	}

}
