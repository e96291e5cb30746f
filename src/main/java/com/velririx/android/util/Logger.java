/*
 * Eagerly created singleton that passes debug and error messages, with an optional throwable,
 * straight to the platform's android.util.Log.
 */
package com.velririx.android.util;

/**
 * 日志输出
 */
public class Logger {

	private static final Logger instance = new Logger();

	public static Logger getInstance() {
		return instance;
	}

	public void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
