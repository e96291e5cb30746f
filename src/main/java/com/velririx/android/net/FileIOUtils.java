/*
 * Streams a URL's content into a file in 8 KB chunks. The nested finally blocks close the output
 * and then the input, even when a read or write throws.
 */
package com.velririx.android.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileIOUtils {

	/**
	 * 复制地址内容到文件
	 */
	public static void copyURLToFile(URL source, File destination) throws IOException {
		InputStream in = source.openStream();
		try {
			OutputStream out = new FileOutputStream(destination);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
