package com.jalnorio.whatykt;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import com.jalnorio.whatykt.util.DeviceUuidFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** What the application keeps from one start to the next: crash logs to mail, and the device id. */
public class CrashApplicationTest extends JobTest {

	private final CrashApplication app = (CrashApplication) RuntimeEnvironment.getApplication();

	@Test
	public void aCrashIsLoggedAndMailedAtTheNextStart() throws Exception {
		crash("worker-7");
		File dir = new File(CrashApplication.path + "crash/");
		assertEquals(1, dir.listFiles().length);
		String log = new String(Files.readAllBytes(dir.listFiles()[0].toPath()), UTF_8);
		assertTrue(log, log.contains("thread: worker-7") && log.contains("IllegalStateException: boom in a worker"));

		try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("mail.smtp.host", "127.0.0.1");
			System.setProperty("mail.smtp.port", String.valueOf(smtp.getLocalPort()));
			FutureTask<String> mail = new FutureTask<String>(() -> receive(smtp));
			new Thread(mail).start();
			app.onCreate(); // the next start
			String body = new String(Base64.getMimeDecoder().decode(mail.get(15, TimeUnit.SECONDS)), UTF_8);
			assertEquals(log, body);
			waitFor("the mailed log to be removed", () -> dir.listFiles().length == 0);
			crash("worker-8"); // after a second start, still one log per crash
			assertEquals(1, dir.listFiles().length);
		} finally {
			System.clearProperty("mail.smtp.host");
			System.clearProperty("mail.smtp.port");
		}
	}

	private static void crash(String thread) throws InterruptedException {
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("boom in a worker");
		}, thread);
		worker.start();
		worker.join();
	}

	/** One SMTP session that accepts everything; returns the mail's body. */
	private static String receive(ServerSocket smtp) throws Exception {
		try (Socket s = smtp.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
			OutputStream out = s.getOutputStream();
			out.write("220 ready\r\n".getBytes(UTF_8));
			StringBuilder body = new StringBuilder();
			boolean data = false, inBody = false;
			for (String line; (line = in.readLine()) != null;) {
				String reply = null;
				if (data) {
					if (line.equals(".")) {
						data = false;
						reply = "250 queued";
					} else if (inBody) {
						body.append(line);
					} else {
						inBody = line.isEmpty();
					}
				} else {
					data = line.equals("DATA");
					reply = data ? "354 go on" : line.equals("QUIT") ? "221 bye" : "250 ok";
				}
				if (reply != null) {
					out.write((reply + "\r\n").getBytes(UTF_8));
				}
				if (line.equals("QUIT")) {
					break;
				}
			}
			return body.toString();
		}
	}

	@Test
	public void theDeviceIdStaysOnceStored() {
		ContentResolver resolver = app.getContentResolver();
		UUID atStart = new DeviceUuidFactory(app).getDeviceUuid();
		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "5a6b7c8d9e0f1a2b");
		assertEquals(atStart, new DeviceUuidFactory(app).getDeviceUuid());

		app.getSharedPreferences("device_id", 0).edit().clear().commit(); // the app installed anew
		UUID derived = new DeviceUuidFactory(app).getDeviceUuid();
		assertEquals(UUID.nameUUIDFromBytes("5a6b7c8d9e0f1a2b".getBytes(UTF_8)), derived);

		app.getSharedPreferences("device_id", 0).edit().clear().commit();
		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c"); // many devices share it
		UUID random = new DeviceUuidFactory(app).getDeviceUuid();
		assertNotEquals(UUID.nameUUIDFromBytes("9774d56d682e549c".getBytes(UTF_8)), random);
		assertEquals(random, new DeviceUuidFactory(app).getDeviceUuid());
	}
}
