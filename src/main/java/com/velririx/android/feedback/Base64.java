/*
 * Encodes bytes as a single-line Base64 string; NO_WRAP leaves out line breaks.
 */
package com.velririx.android.feedback;

public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
