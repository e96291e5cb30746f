/*
 * Computes a file's CRC-32 by reading it through a CheckedInputStream, which updates the checksum
 * as bytes pass through. The result is the unsigned value as decimal text, or null on any failure.
 */
package com.velririx.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.CheckedInputStream;

public class CRC32 {

	/**
	 * 文件的CRC-32值(十进制字符串), 读取失败返回null
	 */
	public static String digest(File file) {
		try {
			InputStream in = new CheckedInputStream(new FileInputStream(file), new java.util.zip.CRC32());
			try {
				byte[] buf = new byte[8192];
				while (in.read(buf) != -1) {
				}
				return String.valueOf(((CheckedInputStream) in).getChecksum().getValue());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
