/*
 * Builds a device event for a singleton that is created when the class loads. All three sendEvent
 * overloads end in runPost, run on the calling thread or on a new thread. runPost stops when there
 * is no active connection. Otherwise it assembles a header map holding the device UUID and a JSON
 * object of locale, build and screen fields, then merges the caller's extra fields over it. The
 * getters are static and need only a Context.
 */
package com.norvavel.postern.crash;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ELKUtil {

	private static ELKUtil _elk;

	public static ELKUtil getInstance() {
		return _elk;
	}

	static {
		// Because the instance is created in the static initializer, getInstance never returns
		// null.
		_elk = new ELKUtil();
	}

	private ELKUtil() {
	}

	public void sendEvent(Context mContext) {
		sendEvent(mContext, null, false);
	}

	public void sendEvent(Context mContext, boolean runOnNewThread) {
		sendEvent(mContext, null, runOnNewThread);
	}

	public void sendEvent(final Context mContext, final Map<String, String> extend, boolean runOnNewThread) {

		// A null context ends the call silently, before any thread is started.
		if (mContext == null) {
			return;
		}
		if (runOnNewThread) {
			// The thread is started and never joined, so this call returns at once and the work
			// goes on without the caller.
			Thread thread = new Thread() {
				@Override
				public void run() {
					runPost(mContext, extend);
				}
			};
			thread.start();
		} else {
			runPost(mContext, extend);
		}

	}

	private void runPost(Context mContext, Map<String, String> extend) {
		if (!isNetworkConnected(mContext)) {
			return;
		}

		String uuid = DeviceUUIDFactory.getUUID(mContext);

		Map<String, String> map = new HashMap<String, String>();
		map.put("uuid", uuid);
		map.put("Content-Type", "application/x-www-form-urlencoded");
		JSONObject object = new JSONObject();
		// One catch covers all the puts, so an exception stops the filling there and leaves later
		// fields out.
		try {
			object.put("acttype", "psms_ac");
			object.put("nation", Locale.getDefault().getCountry());
			object.put("app", "app_dove");
			object.put("plugvcode", "1.17");
			object.put("uuid", uuid);
			object.put("imei", getIMEI(mContext, ""));
			object.put("model", android.os.Build.MODEL);
			object.put("sdk", String.valueOf(android.os.Build.VERSION.SDK_INT));
			object.put("sdk_name", android.os.Build.VERSION.RELEASE);
			object.put("board", android.os.Build.BOARD);
			object.put("brand", android.os.Build.BRAND);
			object.put("resolution", getScreenSize(mContext));

		} catch (Exception e) {
		}

		// Caller entries are applied last and replace fields with the same key. Crash passes
		// acttype "crash", which takes the place of "psms_ac".
		if (extend != null && extend.size() > 0) {
			for (Map.Entry<String, String> entry : extend.entrySet()) {
				try {
					object.put(entry.getKey(), entry.getValue());
				} catch (JSONException e) {
				}
			}
		}
	}

	/**
	 * Tries the telephony device id first, then ANDROID_ID when that is empty, and returns defImei
	 * when both are empty. An exception from the telephony lookup returns defImei at once, without
	 * trying ANDROID_ID.
	 */
	public static String getIMEI(Context cx, String defImei) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) cx
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (Exception e) {
			return defImei;
		}
		try {
			if (TextUtils.isEmpty(imei)) {
				imei = Settings.Secure.getString(cx.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
		} catch (Exception e) {
		}
		return TextUtils.isEmpty(imei) ? defImei : imei;
	}

	/***
	 * return true: network connected otherwise return false
	 * **/
	public static boolean isNetworkConnected(Context context) {
		// Any exception, such as a missing permission, is printed and treated as not connected.
		try {
			ConnectivityManager conn = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conn == null) {
				return false;
			}
			NetworkInfo networkInfo = conn.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnected();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * The smaller dimension always comes first, so a 1920 by 1080 landscape display and its
	 * portrait form both give "1080x1920".
	 */
	public static String getScreenSize(Context pContext) {

		DisplayMetrics dm = pContext.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		if (height <= width) {
			return height + "x" + width;
		}
		return width + "x" + height;
	}
}
