/*
 * Hashes a whole file with MD5 and returns the digest as lowercase hex. Any failure, including a
 * missing file, prints the stack trace and returns null.
 */
package com.velririx.android.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util {

	/**
	 * 文件的MD5值(小写十六进制), 读取失败返回null
	 */
	public static String getFileMD5String(File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					digest.update(buf, 0, len);
				}
			} finally {
				in.close();
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// Masking with 0xff turns each signed byte into 0–255, so it prints as exactly two
				// hex digits, 32 characters in all.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
