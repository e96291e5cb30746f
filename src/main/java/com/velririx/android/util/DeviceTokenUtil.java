/*
 * Produces a stable device token: the stored one if present, otherwise an MD5-based name UUID
 * built from the Android ID, MAC address and serial number, with hyphens removed, saved for reuse.
 */
package com.velririx.android.util;

import android.content.Context;
import android.provider.Settings;

import com.velririx.android.base.BaseNao;
import com.velririx.android.requestservice.util.PreferencesUtil;

import java.util.UUID;

import org.apache.http.client.HttpClient;

/**
 * 设备Token: 由设备信息生成, 保存在SharedPreferences中
 */
public class DeviceTokenUtil {

	/**
	 * 取设备Token, 尚未保存时生成并保存
	 */
	public static synchronized String requestDeviceId(Context context) {
		// synchronized stops two callers from each generating and saving a token at the same time.
		String deviceId = PreferencesUtil.getDeviceCode(context);
		if (deviceId == null) {
			String seed = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
					+ SystemUtil.getLocalMacAddress(context) + SystemUtil.getDeviceSN();
			// The result is 32 hex characters and is the same every time for the same inputs.
			deviceId = UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");
			PreferencesUtil.setDeviceCode(context, deviceId);
		}
		return deviceId;
	}

	/**
	 * 清除保存的设备Token, 下次请求时重新生成
	 */
	public static void clearDeviceID(Context context) {
		// Storing null removes the saved value, so the next requestDeviceId generates it again.
		PreferencesUtil.setDeviceCode(context, null);
	}

	public static HttpClient getHttpClient() {
		return BaseNao.getHttpClient();
	}
}
