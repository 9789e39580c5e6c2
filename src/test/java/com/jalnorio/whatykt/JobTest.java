package com.jalnorio.whatykt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fz.autrack.com.db.CoursedbUtil;
import standin.InstitutionServer;

/**
 * Base of the job tests: the app runs in Robolectric from its manifest, and every request it sends
 * reaches the stand-in institution server through Java's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

	/**
	 * One server for the whole class, shared by its tests; a test that points the proxy at another
	 * server must point it back here before it ends.
	 */
	protected static InstitutionServer server;

	@BeforeClass
	public static void startServer() {
		server = InstitutionServer.start();
		server.useAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The app keeps its course database in a static for the process; each test's app has its own storage. */
	@Before
	public void newCourseDatabase() {
		CoursedbUtil.db = null;
	}

	/**
	 * Runs the main looper, its clock going with the real one so that delayed messages come due, and
	 * lets the app's worker threads go on, until done holds; fails after 15 s.
	 */
	protected static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling in 20 ms steps moves the looper clock with real time, so delayed posts come
			// due while worker threads, which the looper does not run, get real time to answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				if (done.getAsBoolean()) {
					return;
				}
			} catch (RuntimeException notYet) {
				// the screen is still being built
				if (System.currentTimeMillis() > end) {
					// A check that still throws past the deadline fails with its own exception
					// rather than a timeout message.
					throw notYet;
				}
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static <T extends Activity> T launch(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	/** Starts the activity that from asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// getNextStartedActivity takes the newest start off the queue, even when the check then
		// fails.
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			fail("expected " + expected.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}
}
