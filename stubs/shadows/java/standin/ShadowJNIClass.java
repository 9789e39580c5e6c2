/*
 * Stand-in for the native library wtxplayer behind com.jalnorio.wtxplayer.JNIClass (the decoder of
 * a lesson's video.wtx whiteboard stream), not the real thing: a Robolectric shadow giving the
 * native methods Java bodies. It decodes nothing and sends no pictures (no BufferEvent/PicEvent).
 *
 * What it does: the trailer calls answer from the file's bytes, and init starts a play clock that
 * pause, seek and stop move; when the clock reaches the total time, JNIClass.OverEvent() is called,
 * as the decoder does at the end. The clock runs in real time, as the decoder's own thread would.
 *
 * The video.wtx this reads (as the course packages of the institution stand-in hold it):
 *   [frames ...][trailer header: 8 bytes][trailer data: L bytes][4 bytes: offset of the header]
 * with little-endian ints: the header is "WTXE" followed by L, and the data starts with the total
 * play time in milliseconds. toRead() is the header size (8), getFileEndObj(header) returns L,
 * initFileEnd(data) takes the total time from the data.
 */
package standin;

import com.jalnorio.wtxplayer.JNIClass;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNIClass.class)
public class ShadowJNIClass {

	private static final int HEADER = 8;

	/** Total time in ms from the trailer, 0 until initFileEnd. */
	private static int total;
	/** Clock position in ms when it last started or stopped moving. */
	private static long base;
	/** System.nanoTime() when the clock started moving; the clock stands while running is false. */
	private static long since;
	private static boolean running;
	private static boolean over;
	/** Bumped by stop and newSource, which end the clock's watcher. */
	private static int generation;

	@Implementation
	protected static void __staticInitializer__() {
	}

	private static int intAt(byte[] b, int i) {
		return b[i] & 0xff | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
	}

	/** The clock in ms, never past the total time once that is known. */
	private static long position() {
		long p = base + (running ? (System.nanoTime() - since) / 1000000 : 0);
		return total > 0 ? Math.min(p, total) : p;
	}

	/** Opens the local copy of video.wtx and starts the clock at 0. */
	@Implementation
	protected static synchronized int init(String url, int WorH) {
		base = 0;
		since = System.nanoTime();
		running = true;
		over = false;
		final int g = ++generation;
		Thread watcher = new Thread("standin-wtxplayer") {
			@Override
			public void run() {
				watch(g);
			}
		};
		watcher.setDaemon(true);
		watcher.start();
		return 0;
	}

	/** Calls OverEvent each time the clock reaches the end, until stop or newSource. */
	private static void watch(int g) {
		while (true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (ShadowJNIClass.class) {
				if (g != generation)
					return;
				if (over || total <= 0 || position() < total)
					continue;
				over = true;
			}
			JNIClass.OverEvent();
		}
	}

	@Implementation
	protected static synchronized int stop() {
		running = false;
		base = 0;
		total = 0;
		generation++;
		return 0;
	}

	/** 1 pauses the clock, 0 lets it run. */
	@Implementation
	protected static synchronized int pause(int i) {
		if (i == 1 && running) {
			base = position();
			running = false;
		} else if (i == 0 && !running) {
			since = System.nanoTime();
			running = true;
		}
		return 0;
	}

	@Implementation
	protected static synchronized int newSource() {
		return stop();
	}

	@Implementation
	protected static synchronized int seek(int time) {
		base = total > 0 ? Math.min(Math.max(time, 0), total) : Math.max(time, 0);
		since = System.nanoTime();
		over = false;
		return 0;
	}

	@Implementation
	protected static synchronized int getTotleTime() {
		return total;
	}

	@Implementation
	protected static synchronized int getPlayTime() {
		return (int) position();
	}

	@Implementation
	protected static int toRead() {
		return HEADER;
	}

	/** The trailer data's length, from the trailer header. */
	@Implementation
	protected static int getFileEndObj(byte[] buffer, int len) {
		return intAt(buffer, 4);
	}

	/** Takes the total time from the trailer data. */
	@Implementation
	protected static synchronized int initFileEnd(byte[] buffer, int len) {
		total = intAt(buffer, 0);
		return 0;
	}

	/** The size of the file at path. */
	@Implementation
	protected static int initFileEnd2(String path) {
		return (int) new File(path).length();
	}

	/** No pictures are decoded, so the picture buffer is not used. */
	@Implementation
	protected static int setBuffer(byte[] buffer, int len) {
		return 0;
	}

	/** Nothing is read from the local copy, so how much of it exists does not matter. */
	@Implementation
	protected static int setDownloadSize(int size) {
		return 0;
	}

	@Implementation
	protected static int setLoadOver() {
		return 0;
	}
}
