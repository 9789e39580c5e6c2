package com.jalnorio.whatykt.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;

import java.util.UUID;

/**
 * A stable id of this device, kept in preferences. It is derived from ANDROID_ID, or random when
 * that is missing or the value shared by many broken devices; once stored it never changes.
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";
	private UUID uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		// A stored id always wins, so the value survives later changes to ANDROID_ID.
		if (id != null) {
			uuid = UUID.fromString(id);
		} else {
			String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
			try {
				// nameUUIDFromBytes is name based, so the same ANDROID_ID always yields the same
				// UUID, even after preferences are cleared.
				if (androidId != null && !BROKEN_ANDROID_ID.equals(androidId))
					uuid = UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8"));
				else
					uuid = UUID.randomUUID();
			} catch (Exception e) {
				uuid = UUID.randomUUID();
			}
			// commit writes synchronously, so the id is stored before the constructor returns.
			prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
