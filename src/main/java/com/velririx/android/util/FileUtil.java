/*
 * Static file and network helpers: one removes a directory tree depth-first, and the other reads a
 * URL's whole body into memory and decodes it with the given charset.
 */
package com.velririx.android.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class FileUtil {

	/**
	 * 删除目录及其内容
	 */
	public static void delDir(String path) {
		File dir = new File(path);
		File[] files = dir.listFiles();
		// listFiles gives null for a plain file or a missing path, so the recursion stops there
		// and only delete runs.
		if (files != null) {
			for (File f : files) {
				delDir(f.getAbsolutePath());
			}
		}
		dir.delete();
	}

	/**
	 * 下载地址内容为字符串
	 */
	public static String downloadToStringEncode(String url, String charset) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toString(charset);
		} finally {
			in.close();
		}
	}
}
