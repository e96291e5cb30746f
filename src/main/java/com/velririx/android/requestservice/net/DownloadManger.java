/*
 * Sends form POST requests to a server and parses each reply with a caller-supplied BaseParser
 * through a SuperHttp wrapper built on one shared HttpClient. Callers must run initInstance before
 * getInstance. The requestHttp overloads block and return the parsed object, while getHttp and
 * getUserHttp run the same four-argument request on a new CThread and report through an
 * HttpResponseListener. Each path attaches a key to the request: a user key, a stored or generated
 * device key, or a requested device ID. Whenever a parsed RData has status "-100" or error "1111",
 * the stored device ID is cleared.
 */
package com.velririx.android.requestservice.net;

import android.content.Context;

import com.velririx.android.requestservice.json.BaseParser;
import com.velririx.android.requestservice.json.RData;
import com.velririx.android.requestservice.util.DeviceUtil;
import com.velririx.android.requestservice.util.PreferencesUtil;
import com.velririx.android.util.DeviceTokenUtil;
import com.velririx.android.util.StringUtil;
import com.velririx.android.util.UninitException;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * http与服务器通信类
 */
public class DownloadManger {

	/**
	 * fullUrl prepends this to relative paths, and both the two-argument initInstance and the
	 * two-argument constructor overwrite it, so the last call sets the base for every later
	 * request.
	 */
	public static String URL_BASE = "http://203.0.113.10:80";
	protected static Context mContext = null;
	protected static DownloadManger downloadManger;
	/**
	 * Every CommonHttp built here wraps this one client, and the initInstance methods also use it
	 * as their lock object.
	 */
	protected static final DefaultHttpClient mHttpClient = SuperHttp.createHttpClient();

	private SuperHttp mHttpApi;

	/**
	 * Only the first call creates the singleton; later calls just replace the static mContext.
	 */
	public static void initInstance(Context context) {
		synchronized(mHttpClient) {
			mContext = context;
			if (downloadManger == null) {
				downloadManger = new DownloadManger(context);
			}
		}
	}
	
	public static void initInstance(Context context,String base_url) {
		synchronized(mHttpClient) {
			mContext = context;
			if (downloadManger == null) {
				downloadManger = new DownloadManger(context,base_url);
			}
			// Runs even when the singleton already exists, so calling this again changes the base
			// URL for the existing instance.
			URL_BASE = base_url;
		}
	}
	
	/**
	 * Reads the singleton without taking the lock and returns whatever initInstance stored.
	 */
	public static DownloadManger getInstance() throws UninitException {
		if (downloadManger == null) {
			throw new UninitException("初始化函数initInstance(Context context) 未调用");
		} else {
			return downloadManger;
		}

	}

	/**
	 * 构造函数
	 * @param context 上下文
	 */
	public DownloadManger(Context context) {
		// Writes the static mContext, so building any instance also changes the context used by
		// existing instances.
		mContext = context;
		mHttpApi = new CommonHttp(mHttpClient);
	}
	
	public DownloadManger(Context context, String base_url) {
		mContext = context;
		mHttpApi = new CommonHttp(mHttpClient);
		URL_BASE = base_url;
	}

	/**
	 * 服务器通讯返回回调接口
	 */
	public interface HttpResponseListener {
		/**
		 * 通讯失败回调接口
		 * @param data
		 */
		public void httpResponseFail(RData data);
		/**
		 * 通讯成功回调接口
		 * @param data
		 */
		public void httpResponseSucess(RData data);
	}


	/**
	 * 通过参数列表，上下文，接收地址以及解析类，通过匿名类 回调方式传递通信结果。
	 * 异步线程方式获取服务器数据
	 * @param valuePairs Http请求将要传递的参数列表
	 * @param context 上下文
	 * @param sufUrl 请求的服务器接口地址
	 * @param jsonParser 服务器接收的参数解析类
	 * @param httpListener 结果回调函数
	 */
	public void getHttp(List<NameValuePair> valuePairs,Context context, String sufUrl, BaseParser jsonParser, HttpResponseListener httpListener) {
		// A null userKey makes CThread fetch a device ID from DeviceTokenUtil instead.
		new CThread(null,valuePairs,sufUrl,jsonParser, context, httpListener).start();
	}
	
	public void getUserHttp(String userKey,List<NameValuePair> valuePairs,Context context, String sufUrl, BaseParser jsonParser, HttpResponseListener httpListener) {
		new CThread(userKey,valuePairs,sufUrl,jsonParser, context, httpListener).start();
	}
	
	@SuppressWarnings("unchecked")
	public Object requestHttp(String sufUrl, BaseParser jsonParser) throws IOException {
		DeviceUtil deviceUtil = new DeviceUtil(mContext);
		// The key comes from the stored device code first, then from deviceKey(); if both are
		// null, a NullPointerException is thrown before any request is sent.
		String key = PreferencesUtil.getDeviceCode(mContext);
		if (key ==null) {
			key = deviceUtil.deviceKey();
		}
		if (key == null) {
			throw new NullPointerException("无法取得设备Token。");
		}
		// The request sends the device's own name-value pairs rather than caller parameters.
		Object object = requestHttp(deviceUtil.getNameValues(), sufUrl, jsonParser,key);
		// The four-argument overload already ran this same check, so one matching response can
		// clear the device ID twice.
		if (object!=null&&object instanceof RData&&
				(("-100".equals(((RData)object).getStatus())||"1111".equals(((RData)object).getError())))) {
				DeviceTokenUtil.clearDeviceID(mContext);
		}

		return object;
	}

	@SuppressWarnings("unchecked")
	public Object requestHttp(List<NameValuePair> valuePairs, String sufUrl, BaseParser jsonParser) throws IOException {
		DeviceUtil deviceUtil = new DeviceUtil(mContext);
		String key = PreferencesUtil.getDeviceCode(mContext);
		if (key ==null) {
			key = deviceUtil.deviceKey();
		}
		if (key == null) {
			throw new NullPointerException("无法取得设备Token。");
		}
		Object object = requestHttp(valuePairs, sufUrl, jsonParser,key);
		if (object!=null&&object instanceof RData&&
				(("-100".equals(((RData)object).getStatus())||"1111".equals(((RData)object).getError())))) {
				DeviceTokenUtil.clearDeviceID(mContext);
		}
		return object;
	}
	
	@SuppressWarnings("unchecked")
	public Object requestHttp(List<NameValuePair> valuePairs, String sufUrl, BaseParser jsonParser, String deviceKey) throws IOException {
		// deviceKey goes into the POST that CommonHttp builds, and the path is resolved against
		// URL_BASE.
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl(sufUrl), valuePairs, deviceKey);
		// The result can be null, and every caller checks for null before using it.
		Object object = mHttpApi.doHttpRequest(httpPost, jsonParser);
		if (object!=null&&object instanceof RData&&
				(("-100".equals(((RData)object).getStatus())||"1111".equals(((RData)object).getError())))) {
			DeviceTokenUtil.clearDeviceID(mContext);
		}
		return object;
	}

	/**
	 * 异步连接服务器，进行数据请求  线程类
	 */
	@SuppressWarnings("unchecked")
	private class CThread extends Thread {
		List<NameValuePair> valuePairs;
		String userKey;
		BaseParser jsonParser;
		String sufUrl;
		Context mContext;
		HttpResponseListener httpListener; 

		/**
		 * 构造函数
		 * @param userKey 用户Token，为空时使用设备Token
		 * @param valuePairs Http请求将要传递的参数列表
		 * @param sufUrl 请求的服务器接口地址
		 * @param jsonParser 服务器接收的参数解析类
		 * @param context 上下文
		 * @param httpListener 结果回调函数
		 */
		public CThread(String userKey,List<NameValuePair> valuePairs,
				String sufUrl,BaseParser jsonParser, Context context,
				HttpResponseListener httpListener) {
			this.userKey = userKey;
			this.valuePairs = valuePairs;
			this.jsonParser = jsonParser;
			this.sufUrl = sufUrl;
			mContext = context;
			this.httpListener = httpListener;

		}
		/**
		 * http请求数据， 获取数据
		 */
		@Override
		public void run() {
			// Any exception here reports RData code 2, including an IOException or a
			// ClassCastException from the cast below.
			try {
				String key =null;
				// A non-empty userKey takes precedence over the device ID.
				if (!StringUtil.isEmpty(userKey)) {
					key = userKey;
				} else {
					key = DeviceTokenUtil.requestDeviceId(mContext);
				}
				if (key!=null) {
					// This cast requires the parser to produce an RData.
					RData data = (RData) requestHttp(valuePairs, sufUrl, jsonParser,key);
					if (data!=null&& ("-100".equals(data.getStatus())||"1111".equals(data.getError()))) {
						DeviceTokenUtil.clearDeviceID(mContext);
					}
					// When data is null, the listener still gets httpResponseFail, with a null
					// argument.
					if (data != null && httpListener != null) {
						httpListener.httpResponseSucess(data);
					} else if (httpListener != null) {
						httpListener.httpResponseFail(data);
					}
				} else {
					// Code 1 marks that no key was available; this differs from code 2, which
					// marks an exception.
					RData data = new RData();
					data.setCode(1);
					if (httpListener != null) {
						httpListener.httpResponseFail(data);
					}
				}
			} catch (Exception e) {
				RData data = new RData();
				data.setCode(2);
				if (httpListener != null) {
					httpListener.httpResponseFail(data);
				}
			}

		}
	}
	private String fullUrl(String sufUrl) {
		if (StringUtil.toLowerCase(sufUrl).indexOf("http://")!=0 && StringUtil.toLowerCase(sufUrl).indexOf("https://")!=0) {
			sufUrl = URL_BASE+sufUrl;
		}
		return sufUrl;
	}
}
