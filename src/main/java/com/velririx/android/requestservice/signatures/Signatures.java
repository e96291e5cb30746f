/*
 * Computes an HMAC-SHA1 of the UTF-8 text, keyed by the UTF-8 bytes of key, and returns it as
 * single-line Base64. Any failure, such as a null key, becomes an IllegalStateException.
 */
package com.velririx.android.requestservice.signatures;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求签名: 以设备Token为密钥的HMAC-SHA1, Base64编码
 */
public class Signatures {

	public static String signature(String text, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("utf-8"), "HmacSHA1"));
			return Base64.encodeToString(mac.doFinal(text.getBytes("utf-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
