/*
 * Supplies the device token and a list of device parameters for requests.
 */
package com.velririx.android.requestservice.util;

import android.content.Context;
import android.os.Build;

import com.velririx.android.util.DeviceTokenUtil;
import com.velririx.android.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 请求所带的设备信息
 */
public class DeviceUtil {

	private Context mContext;

	public DeviceUtil(Context context) {
		mContext = context;
	}

	public String deviceKey() {
		// Delegates to DeviceTokenUtil, which returns the stored token or creates and stores one
		// on first use.
		return DeviceTokenUtil.requestDeviceId(mContext);
	}

	/**
	 * Builds a new list on every call with the MAC address, model, SDK level, package name and app
	 * version, in that order. createHttpPost drops any pair whose value is null.
	 */
	public List<NameValuePair> getNameValues() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("mac", SystemUtil.getLocalMacAddress(mContext)));
		list.add(new BasicNameValuePair("model", Build.MODEL));
		list.add(new BasicNameValuePair("sdk", String.valueOf(Build.VERSION.SDK_INT)));
		list.add(new BasicNameValuePair("appname", SystemUtil.getPackageName(mContext)));
		list.add(new BasicNameValuePair("appver", SystemUtil.getAppVersionName(mContext)));
		return list;
	}
}
