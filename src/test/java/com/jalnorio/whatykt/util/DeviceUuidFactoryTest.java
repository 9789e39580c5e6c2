/*
 * Checks how DeviceUuidFactory chooses and keeps the device id. A stored id outlives a change of
 * ANDROID_ID. After the device_id preferences are cleared, the id is the name-based UUID of
 * ANDROID_ID. For an ANDROID_ID value that many devices share, a random id is stored instead and
 * returned again by later factories.
 */
package com.jalnorio.whatykt.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentResolver;
import android.provider.Settings;

import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.JobTest;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The device id the app sends with its study time. */
public class DeviceUuidFactoryTest extends JobTest {

	private final CrashApplication app = (CrashApplication) RuntimeEnvironment.getApplication();

	@Test
	public void theDeviceIdStaysOnceStored() {
		ContentResolver resolver = app.getContentResolver();
		UUID atStart = new DeviceUuidFactory(app).getDeviceUuid();
		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "5a6b7c8d9e0f1a2b");
		// The first call stored its id, so the new ANDROID_ID is ignored.
		assertEquals(atStart, new DeviceUuidFactory(app).getDeviceUuid());

		app.getSharedPreferences("device_id", 0).edit().clear().commit(); // the app installed anew
		UUID derived = new DeviceUuidFactory(app).getDeviceUuid();
		// nameUUIDFromBytes hashes the bytes into a fixed UUID, so the same ANDROID_ID always
		// derives the same id.
		assertEquals(UUID.nameUUIDFromBytes("5a6b7c8d9e0f1a2b".getBytes(UTF_8)), derived);

		app.getSharedPreferences("device_id", 0).edit().clear().commit();
		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c"); // many devices share it
		UUID random = new DeviceUuidFactory(app).getDeviceUuid();
		assertNotEquals(UUID.nameUUIDFromBytes("9774d56d682e549c".getBytes(UTF_8)), random);
		// A fresh factory returns the random id that was stored, not a new one.
		assertEquals(random, new DeviceUuidFactory(app).getDeviceUuid());
	}
}
