/*
 * Downloads one URL on its own thread by splitting the byte range into threadNum parts. Each part
 * is fetched by a FileDownloadThread into its own ".part" file, and the parts are then joined into
 * savePath + fileName. While the workers run, run() polls them once a second to refresh the
 * progress fields read through the getters. setPause and setStop reach the workers through fds,
 * and setStop also sets stopped, which ends polling and skips the join. setThreadNum only matters
 * before start(), since run() sizes fds from it.
 */
package fz.autrack.com.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class MultiThreadDownload extends Thread {
	private File[] file;
	private String urlStr;
	private String savePath;
	private String fileName;
	private int fileSize;
	private int blockSize;
	private int downloadedSize;
	private int realSize;
	/**
	 * Size of the copy buffer used when joining the part files.
	 */
	private final int BUFFER_SIZE = 1024;
	private int threadNum = 5;
	private int downloadPercent = 0;
	private int downloadSpeed = 0;
	private int usedTime = 0;
	private FileDownloadThread[] fds;
	private boolean completed = false;
	private boolean stopped = false;
	/**
	 * Set to false only when a file already on disk is taken as complete and nothing is
	 * downloaded.
	 */
	private boolean changed = true;
	private long startTime, curTime;

	public MultiThreadDownload(String URL, String savePath, String fileName) {
		this.urlStr = URL;
		int p = urlStr.lastIndexOf("/");
		String tmp = urlStr.substring(p+1);
		tmp = URLEncoder.encode(tmp);
		urlStr = urlStr.substring(0,p+1);
		urlStr = urlStr + tmp;
		this.savePath = savePath;
		this.fileName = fileName;
	}

	@Override
	public void run() {
		URL url;
		fds = new FileDownloadThread[threadNum];
		try {
			do
			{
				url = new URL(urlStr);
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout(1000*20);
				conn.setReadTimeout(1000*10);
				// getContentLength gives -1 when the length is unknown, so the loop keeps
				// reconnecting until a length arrives, an existing target file is accepted as
				// complete, or a stop is requested.
				fileSize = conn.getContentLength();
				if(fileSize < 0) {
					Log.e("tag","wrong file size "+fileSize+", " + urlStr);
					File f = new File(savePath + fileName);
					if(f.exists()) {
						completed = true;
						changed = false;
						return;
					}
				}

				if(stopped) {
					return;
				}
			}while (fileSize < 0);
			File f = new File(savePath + fileName);
			// An existing file of exactly the reported length counts as done; any other length is
			// deleted and fetched again.
			if(f.exists()) {
				if(f.length() == fileSize) {
					completed = true;
					changed = false;
					return;
				} else {
					f.delete();
				}
			}
			// 计算每条线程的下载的数据长度
			blockSize = fileSize / threadNum;
			file = new File[threadNum];
			// With fileSize 1003 and 5 threads, blockSize is 200, so thread i starts at i*200 and
			// ends at (i+1)*200-1, and the last thread, starting at 800, takes the remainder up to
			// fileSize.
			for (int i = 0; i < threadNum; i++) {
				// 为每条线程设置一个保存数据的分块文件，i为线程ID
				file[i] = new File(savePath + fileName + ".part" + String.valueOf(i));
				// 计算每条线程开始下载的位置
				FileDownloadThread fdt = new FileDownloadThread(url, file[i],
						i * blockSize,
						(i + 1) != threadNum ? (i + 1) * blockSize - 1: fileSize
				);
				fdt.setName("Thread" + i);
				fdt.start();
				fds[i] = fdt;
			}
			startTime = System.currentTimeMillis();
			boolean finished = false;
			while (!finished) {
				if(stopped) {
					break;
				}
				//先把下载的全部赋值为0，保证能执行循环
				downloadedSize = 0;
				realSize = 0;
				finished = true;
				for (int i = 0; i < fds.length; i++) {
					if(fds[i] != null) {
						downloadedSize += fds[i].getDownloadSize();
						realSize += fds[i].getRealSize();
						//有任一线程未下载完成，则继续循环
						if (!fds[i].isFinished()) {
							finished = false;
						}
					}
				}
				// Integer truncation: 501 of 1003 bytes gives 49.
				downloadPercent = (int)(downloadedSize/(fileSize*1.0)*100);
				curTime = System.currentTimeMillis();
				usedTime = (int)((curTime-startTime)/1000);
				// Clamping to one second avoids a divide by zero in the first second; speed is KB
				// per second from realSize.
				if(usedTime==0)
					usedTime = 1;
				downloadSpeed = realSize/usedTime/1024;
				sleep(1000);// 休息1秒后，再执行下载, 不要太快，否则会占用资源, 进程会假死
			}
			if(!stopped) {
				RandomAccessFile raf = new RandomAccessFile(savePath + fileName,"rw");
				byte[] tempbytes = new byte[BUFFER_SIZE];
				int byteread = 0;
				// Parts are appended in index order, which is byte order because part i starts at
				// i*blockSize; each part is deleted once it is copied.
				for(int i=0;i<threadNum;i++) {
					InputStream in = new FileInputStream(file[i]);
					while ((byteread = in.read(tempbytes)) != -1)
						raf.write(tempbytes, 0, byteread);
					in.close();
					file[i].delete();
				}
				raf.close();
				completed = true;
			}
		} catch (Exception e) {
			// Any exception is only logged, and completed stays false.
			Log.e("tag",e.toString());
		}
	}

	/**
	 * Needs run() to have created the file array; it removes the part files left behind.
	 */
	public void deleteFile() {
		int len = file.length;
		for(int i=0;i<len;i++) {
			if(file[i].exists()) {
				file[i].delete();
			}
		}
	}

	public int getFileSize() {
		// Sizes are reported in KB by integer division, so 1500 bytes reads as 1.
		return fileSize/1024;
	}

	public String getFileName() {
		return fileName;
	}

	public int getDownloadSize() {
		return downloadedSize/1024;
	}

	public int getDownloadPercent() {
		return downloadPercent;
	}

	public int getDownloadSpeed() {
		return downloadSpeed;
	}

	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setPause(boolean p) {
		// fds is only filled once run() starts, and its entries as threads start; an unstarted
		// slot is null here and is skipped.
		if(fds == null)
			return;
		for(FileDownloadThread fd:fds) {
			if(fd != null)
				fd.setPause(p);
		}
	}

	public boolean isChanged() {
		return changed;
	}

	public void setStop() {
		// fds is null until run() starts.
		if(fds != null) {
			for(FileDownloadThread fd: fds) {
				if(fd != null) {
					fd.setStop(fd);
				}
			}
		}
		stopped = true;
	}
}
