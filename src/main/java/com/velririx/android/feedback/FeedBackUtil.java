/*
 * Posts user feedback to a server as a signed form request. When SharedPreferences hold no device
 * key, it first obtains one from the server. sendMsg drives the flow: fetchDeviceKey runs first,
 * and on an empty result getDeviceKey posts device details and reads devicecode from the JSON
 * reply, which storeDeviceKey then saves. Both requests sign their fields with a Base64 SHA-1 over
 * a string that also holds a hex kek, made by XORing the MD5 of the key with the MD5 of a fixed
 * seed. All network calls block the calling thread.
 */
package com.velririx.android.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class FeedBackUtil {

	private static final String DEVICEKEY = "DEVICEKEY";
	
	/** 反馈服务器地址, 系统属性 velririx.feedback.server 可指定 */
	private static final String SERVER = System.getProperty("velririx.feedback.server", "http://feedback-host.example");

	/**
	 * Both endpoints are built once, at class load, from the server base, so setting the system
	 * property later has no effect.
	 */
	private static String SERVER_ADDRESS = SERVER + "/feedback/put";

	private static String SERVER_ADDRESS_GET_DEVICE_INFO = SERVER + "/device/get";

	/**
	 * @param appName
	 *            应用名称（包名）
	 * @param mac
	 *            mac地址
	 * @param imei
	 *            imei号即设备号
	 * @param version
	 *            如:1.0.0
	 * @param msg
	 *            发送内容
	 * @return
	 */
	public static boolean sendMsg(Context mContext, String appName,
			String mac, String imei, String version, String msg) {
		// Turns false on a missing device key, on any reply line containing error, or on any
		// exception.
		boolean success = true;
		try {
			URL postUrl = new URL(SERVER_ADDRESS);
			// 打开连接
			HttpURLConnection connection = (HttpURLConnection) postUrl
					.openConnection();
			// 设置连接允许输出
			connection.setDoOutput(true);
			// 设置连接允许输入
			connection.setDoInput(true);
			// 设置POST提交方式
			connection.setRequestMethod("POST");
			// 不使用缓存
			connection.setUseCaches(false);
			// 设置连接自动处理重定向
			connection.setInstanceFollowRedirects(true);
			// 设置POST属性
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			// 创建输出流
			DataOutputStream dos = null;

			String deviceKey = fetchDeviceKey(mContext);
			// 如果获取的设备唯一识别码为空
			if (deviceKey.equals("")) {
				// The device-key request runs only when nothing is stored. Its result is stored
				// even when empty, so a failed request is tried again on the next call.
				deviceKey = FeedBackUtil.getDeviceKey(mac, imei);
				// 存入本地
				storeDeviceKey(mContext, deviceKey);

			}
			Log.e("deviceKey==>>", "deviceKey ==>>" + deviceKey);
			// Without a key no body is written and the method returns false.
			if (!deviceKey.equals("")) {
				dos = new DataOutputStream(connection.getOutputStream());
				// The signed string lists the raw values in the same order as the posted fields,
				// plus a trailing kek hex that is never posted. The posted values are URL-encoded,
				// so the signature covers their decoded form.
				String key = deviceKey;
				/* 设置key kek 参数 */
				byte[] kek = getKEK(key);

				/* 设置sign 参数 */
				// 构造对象待签名字符串,发送的内容与上面的签名顺序一致
				String toSign = "key=" + key + "&mac=" + mac
						+ "&app=" + appName + "&version=" + version
						+ "&content=" + msg + "&kek="
						+ getByteArrayToString(kek);

				// 生成签名
				String sign = getSHA1Base64digest(toSign.getBytes());
				// 请求的数据分别是内容的名称=值

				String sendStr = "sign=" + URLEncoder.encode(sign, "utf-8")
						+ "&key=" + URLEncoder.encode(key, "utf-8") + "&mac="
						+ URLEncoder.encode(mac, "utf-8") + "&app="
						+ URLEncoder.encode(appName, "utf-8") + "&version="
						+ URLEncoder.encode(version, "utf-8") + "&content="
						+ URLEncoder.encode(msg, "utf-8");
				Log.e("sendContent==>>", "=======" + sendStr);
				dos.write(sendStr.getBytes("utf-8"));
				// 刷新、关闭
				dos.flush();
				dos.close();

				// 以下代码简单获取反馈内容
				BufferedReader in = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				String line = null;
				// Every reply line is read and logged, and any line containing error fails the
				// call.
				while ((line = in.readLine()) != null) {
					Log.e("feed back ==>>", line);
					// 返回内容包含error 则返回为false
					if (line.contains("error"))
						success = false;
				}
				Log.e("feed back ==>>", "line ==>>" + line);
				// 关闭
				in.close();
				// 关闭
				dos.close();
			} else {
				success = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * 获取kek
	 * 
	 * @param String
	 *            key
	 * @return byte[] kek
	 */
	public static byte[] getKEK(String str) {
		// Both inputs hash to 16-byte MD5 digests, so the loop XORs them index by index. Equal
		// strings always give the same kek.
		String MD5SEED = "KEK_SEED_PLACEHOLDER";
		byte[] keks = getMD5Str(str);
		byte[] MD5SEEDs = getMD5Str(MD5SEED);
		for (int i = 0; i < keks.length; i++) {
			keks[i] = (byte) (keks[i] ^ MD5SEEDs[i]);
		}
		return keks;

	}

	/**
	 * md5值生成器
	 * 
	 * @param s
	 * @return
	 */
	public static byte[] getMD5Str(String s) {
		// Hashes the UTF-8 bytes of s and returns the 16-byte digest. If no MD5 provider exists,
		// the process exits.
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(s.getBytes("UTF-8"));

		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return messageDigest.digest();
	}

	/**
	 * 将byte[]转换成字符串
	 * 
	 * @param byte[]
	 * @return String
	 */
	public static String getByteArrayToString(byte[] md5Bytes) {
		// Each byte is masked to 0..255 and written as lowercase hex, padded to two digits. Byte
		// 10 gives 0a and byte -1 gives ff, so a 16-byte digest becomes 32 characters.
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {

			if (Integer.toHexString(0xFF & md5Bytes[i]).length() == 1) {
				md5StrBuff.append("0").append(
						Integer.toHexString(0xFF & md5Bytes[i]));
			} else {
				md5StrBuff.append(Integer.toHexString(0xFF & md5Bytes[i]));
			}
		}
		return md5StrBuff.toString();
	}

	/**
	 * SHA1签名 (Base64编码)
	 * 
	 * @param datas
	 * @return
	 */
	public static String getSHA1Base64digest(byte[] datas) {
		// Returns the 20-byte SHA-1 digest of datas, encoded by Base64.encodeBytes.
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		byte[] bt = md.digest(datas);

		return Base64.encodeBytes(bt);
	}

	/**
	 * 
	 * @return 设备当前的唯一识别要素
	 */
	public static String getDeviceIdentity(String mac, String imei) {
		// Each field starts with an ampersand, so the result can be appended directly after a
		// key=value pair. Values go in raw, without URL encoding, and the same string appears both
		// in the signed text and in the posted body.
		String deviceIdentity = "";
		deviceIdentity += "&mac=" + mac;
		deviceIdentity += "&imei=" + imei;
		deviceIdentity += "&product=" + Build.PRODUCT;
		deviceIdentity += "&cpuabi=" + Build.CPU_ABI;
		deviceIdentity += "&model=" + Build.MODEL;
		deviceIdentity += "&sdk=" + Build.VERSION.SDK;
		deviceIdentity += "&device=" + Build.DEVICE;
		deviceIdentity += "&display=" + Build.DISPLAY;
		deviceIdentity += "&brand=" + Build.BRAND;
		deviceIdentity += "&board=" + Build.BOARD;
		deviceIdentity += "&fingerprint=" + Build.FINGERPRINT;
		deviceIdentity += "&id=" + Build.ID;
		deviceIdentity += "&manufacturer=" + Build.MANUFACTURER;
		deviceIdentity += "&user=" + Build.USER;
		return deviceIdentity;
	}

	/**
	 * 向服务器提交设备的相关信息并获取对应服务器产生的的唯一识别码
	 * 
	 * @param mac
	 *            mac地址
	 * @param imei
	 *            imei号即设备号
	 * @return String 设备唯一识别码
	 */

	private static String getDeviceKey(String mac, String imei) {
		// Stays empty unless a reply line without error parses as JSON holding devicecode. Any
		// exception, including a parse failure, ends the request and returns whatever was set so
		// far.
		String deviceKey = "";
		try {

		URL postUrl = new URL(SERVER_ADDRESS_GET_DEVICE_INFO);
		// 打开连接
		HttpURLConnection connection = (HttpURLConnection) postUrl
				.openConnection();
		// 设置连接允许输出
		connection.setDoOutput(true);
		// 设置连接允许输入
		connection.setDoInput(true);
		// 设置POST提交方式
		connection.setRequestMethod("POST");
		// 不使用缓存
		connection.setUseCaches(false);
		// 设置连接自动处理重定向
		connection.setInstanceFollowRedirects(true);
		// 设置POST属性
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");

		// 创建输出流
		DataOutputStream dos = null;

		dos = new DataOutputStream(connection.getOutputStream());

		/* 设置key kek 参数 */

		String searchKey = mac + imei;
		// The key is the 32-character hex MD5 of mac followed by imei, so the same pair always
		// yields the same key.
		byte[] key = getMD5Str(searchKey);

		String toEncode = getByteArrayToString(key);

		/* 设置kek参数 */

		byte[] kek = getKEK(toEncode);

		/* 设置sign 参数 */

		// 构造对象待签名字符串,发送的内容与上面的签名顺序一致

		String toSign = "key=" + toEncode
				+ FeedBackUtil.getDeviceIdentity(mac, imei) + "&kek="
				+ getByteArrayToString(kek);

		// Signs key, the device fields and the kek hex, but the posted body carries only sign, key
		// and the device fields.
		String sign = getSHA1Base64digest(toSign.getBytes());

		String sendStr = "sign=" + URLEncoder.encode(sign, "utf-8") + "&key="
				+ URLEncoder.encode(toEncode, "utf-8")
				+ FeedBackUtil.getDeviceIdentity(mac, imei);
		dos.write(sendStr.getBytes("utf-8"));
		dos.flush();
		dos.close();
		// 以下代码简单获取反馈内容
		BufferedReader in = new BufferedReader(new InputStreamReader(
				connection.getInputStream()));
		String line = null;
		while ((line = in.readLine()) != null) {
			Log.e("feed back ==>>", line);
			// 返回内容不含error时取出设备码
			if (!line.contains("error")) {
				// Each non-error line is parsed on its own, so a later line overrides a devicecode
				// read earlier.
				JSONObject jsonObj = new JSONObject(line);
				deviceKey = jsonObj.getString("devicecode");
			}
		}
		// 关闭
		in.close();
		// 关闭
		dos.close();

	} catch (Exception e) {
		e.printStackTrace();
	}
		
		Log.e("feed back deviceKey==>>", "deviceKey" + " ==>>" + deviceKey);
		return deviceKey;

	}

	/**
	 * 用于设备唯一identity持久化
	 * 
	 * @param deviceKey
	 *            设备唯一identity
	 */
	public static void storeDeviceKey(Context context, String deviceKey) {
		// persistence
		SharedPreferences settings = context.getSharedPreferences(DEVICEKEY,
				Context.MODE_PRIVATE);
		// Writes the deviceKey entry of the DEVICEKEY preferences file. commit writes
		// synchronously, and an empty value is stored as it is.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("deviceKey", deviceKey);

		// Commit the edits!
		editor.commit();
	}

	/**
	 * 取出持久化的设备唯一identity
	 * 
	 * @return
	 */
	public static String fetchDeviceKey(Context context) {
		SharedPreferences settings = context.getSharedPreferences(DEVICEKEY,
				Context.MODE_PRIVATE);
		// Returns an empty string when no key was ever stored, which sendMsg treats as missing.
		return settings.getString("deviceKey", "");
	}

}
