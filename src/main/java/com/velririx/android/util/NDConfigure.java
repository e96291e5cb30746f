/*
 * Holds two constant strings and exposes them through static getters; nothing here changes at run
 * time.
 */
package com.velririx.android.util;

/**
 * SDK的版本库信息, 随下载请求的Ndinfo头发送
 */
public class NDConfigure {

	private static final String SVN_URL = "velririx-android-sdk";

	private static final String SVN_VERSION = "1";

	public static String getSVN_URL() {
		return SVN_URL;
	}

	public static String getSVN_VERSION() {
		return SVN_VERSION;
	}
}
