/*
 * A UUID for this device, made once and kept in the app's preferences, so every call gives the
 * same one.
 */
package com.norvavel.postern.crash;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUUIDFactory {

	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";

	public static synchronized String getUUID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String uuid = prefs.getString(PREFS_DEVICE_ID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
		}
		return uuid;
	}
}
