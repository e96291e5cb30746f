/*
 * Static lookups of device and app facts through the given Context; each call reads fresh from the
 * platform, and the guarded lookups turn any failure into a fallback value.
 */
package com.velririx.android.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * 设备与应用信息
 */
public class SystemUtil {

	public static String getLocalMacAddress(Context context) {
		try {
			// Any exception on the way, including a missing Wi-Fi service or connection info, is
			// printed and turned into null.
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// Any failure gives 0 here, while getAppVersionName falls back to null.
			return 0;
		}
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	public static String getDeviceSN() {
		return Build.SERIAL;
	}

	/**
	 * 更新服务器所用的应用ID; 现行ID即为应用ID
	 */
	public static String getNewAppId(String appId) {
		return appId;
	}

	/**
	 * @return {宽, 高}
	 */
	public static int[] getDisplaySize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}
}
