/*
 * Reports true only when external storage is in the mounted state.
 */
package com.velririx.android.util;

import android.os.Environment;

public class SDCardUtil {

	/**
	 * 外部存储是否已挂载可写
	 */
	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
