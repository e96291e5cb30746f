/*
 * Static debug shortcut that forwards to the shared Logger instance.
 */
package com.velririx.android.util;

public class Log {

	public static void debug(String tag, String msg) {
		Logger.getInstance().d(tag, msg);
	}
}
