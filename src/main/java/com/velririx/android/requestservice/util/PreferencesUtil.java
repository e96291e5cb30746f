/*
 * Keeps the device token in a private SharedPreferences file under a single key. setDeviceCode
 * uses commit, so the write is finished before it returns. Storing null removes the key, after
 * which getDeviceCode returns null again.
 */
package com.velririx.android.requestservice.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtil {

	private static final String PREFERENCES = "velririx_device";
	private static final String DEVICE_CODE = "device_code";

	/**
	 * 保存的设备Token, 没有时返回null
	 */
	public static String getDeviceCode(Context context) {
		return preferences(context).getString(DEVICE_CODE, null);
	}

	public static void setDeviceCode(Context context, String deviceCode) {
		preferences(context).edit().putString(DEVICE_CODE, deviceCode).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
