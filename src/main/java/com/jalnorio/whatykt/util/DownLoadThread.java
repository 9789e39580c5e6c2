/*
 * Downloads one URL into a directory on its own thread and reports the outcome to a Handler. run
 * creates the directory and calls down_file. On success it sends what=20 with the saved path. Each
 * exception counts as a failed attempt and is retried after 500 ms; the third failure sends
 * what=10 instead. down_file sets filePath, and run reads it only after down_file returns 0, so
 * the two must run in that order on the same instance.
 */
package com.jalnorio.whatykt.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class DownLoadThread extends Thread
{

	private String url;
	private Handler handler;

	private String storeDir;
	/**
	 * Failed attempts so far. It starts at 0, so attempts 1 and 2 are retried and attempt 3
	 * reports failure.
	 */
	private int count;
	private int index;
	private int fileSize;
	private String name="";
	
	private String filePath;

	public DownLoadThread(String url, String storeDir, Handler handler,
			int index, String name)
	{
		this.url = url;
		this.storeDir = storeDir;
		this.handler = handler;
		this.index = index;
		this.name = name;
		this.count = 0;
	}

	@Override
	public void run()
	{
		do
		{
			try
			{
				File file = new File(storeDir);
				if (!file.exists() || !file.isDirectory())
				{

					file.mkdirs();

				}
				// A return of -1 (the file lock was not taken) sends no message and still ends the
				// loop.
				if (down_file(url, storeDir) == 0)
				{
					Message msg = new Message();
					msg.what = 20;
					msg.arg2 = index;
					msg.arg1 = index;
					msg.obj = filePath;
					if (handler == null)
					{
						Log.e("tag", name + "'s handler is null");
					}
					else
					{
						handler.sendMessage(msg);
					}
				}
				break;
			}
			catch (Exception e)
			{
				Log.e("tag", e.toString());
				count++;
				if (count < 3)
				{
					try
					{
						sleep(500);
					}
					catch (Exception ex)
					{
					}
					continue;
				}
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 10;
				msg.arg1 = 10;
				msg.arg2 = index;
				if (handler == null)
				{
					Log.e("tag", name + "'s handler is null");
				}
				else
				{
					handler.sendMessage(msg);
				}
				break;
			}

		} while (true);
	}

	public int down_file(String urlStr, String path) throws Exception
	{
		
		String filename = urlStr.substring(urlStr.lastIndexOf("/") + 1);
		String dirUrl = urlStr.substring(0, urlStr.lastIndexOf("/"));
		String dirName = dirUrl.substring(dirUrl.lastIndexOf("/") + 1);
		String encodedUrl=dirUrl.substring(0,dirUrl.lastIndexOf("/")+1)+
				(URLEncoder.encode(dirName))+"/"+(URLEncoder.encode(filename));
		
		
		URL url = new URL(encodedUrl);

		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(10 * 1000);

		conn.connect();

		InputStream inStream = conn.getInputStream();

		fileSize = conn.getContentLength();
		// An unknown length (-1) or an empty body throws, and run treats that as a failed attempt.
		if (fileSize <= 0)
			throw new RuntimeException("无法获知文件大小 ");

		if (inStream == null)
			throw new RuntimeException("stream is null");

		// One trailing slash is trimmed, so "/sd/dl/" and "/sd/dl" give the same filePath.
		if(path.endsWith("/"))
		{
			path=path.substring(0,path.length()-1);
		}
		filePath=path+"/"+filename;
		FileOutputStream out = new FileOutputStream(filePath);

		FileChannel fcout = out.getChannel();
		FileLock flout = fcout.tryLock();

		if (flout != null)
		{
			byte[] buf = new byte[1024];// 文件边读边写

			int numread = 0;// 已读取的字节数

			try
			{
				while ((numread = inStream.read(buf)) != -1)
					out.write(buf, 0, numread);
			}
			finally
			{
				flout.release();
				fcout.close();
				out.close();
				inStream.close();
			}
		}
		else
		{
			fcout.close();
			out.close();
			return -1;
		}
		return 0;

	}
}
