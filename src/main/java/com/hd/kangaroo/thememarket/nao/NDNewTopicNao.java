/*
 * Talks to one theme-market endpoint for new-product topics, topic details, view logs, user
 * feedback and feedback replies. Every public method follows the same pipeline: build form pairs
 * from the base-class advertisement parameters plus a "protocol" code, POST them as UTF-8, require
 * HTTP 200, read the body fully, gunzip it if the response says so, and deserialize it into
 * NDNewTopicRoot. Each operation then applies its own success test on the root's error/status
 * fields and either returns data or throws ServerAlternationException. Every call is independent;
 * nothing is kept between calls except the HTTP client from BaseNao.
 */
package com.hd.kangaroo.thememarket.nao;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.hd.kangaroo.thememarket.bean.NDNewTopic;
import com.hd.kangaroo.thememarket.bean.Reply;
import com.madrobot.di.json.JSONDeserializer;
import com.velririx.android.base.BaseNao;
import com.velririx.android.base.ServerAlternationException;
import com.velririx.android.util.DeviceTokenUtil;
import com.velririx.android.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.security.InvalidParameterException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Relies on BaseNao for getHttpClient, unGZip, getNameValuesForAdvertisement and stripNulls; every
 * method posts to the same URL and picks the server operation only through the "protocol"
 * parameter.
 */
public class NDNewTopicNao extends BaseNao{

	/** 日志标签 */
	private static final String TAG = "NDNewTopicNao";
	
	/** base url, 系统属性 thememarket.server 可指定服务器 **/
	private static final String URL_GET_NDNEWTOPIC=System.getProperty("thememarket.server", "http://203.0.113.10")+"/ndnewtopic/topic";
	
	
	/**
	 * The constructor is private, so instances can only be created from code inside this class;
	 * the context goes straight to BaseNao.
	 */
	private NDNewTopicNao(Context context){
		super(context);
	}
	
	/**
	 * 获取新品上市列表
	 * @param context
	 * @param pageindex
	 * @param pagesize
	 * @return
	 * @throws Exception
	 */
	public List<NDNewTopic> getNDNewTopicList(
			Context context, int pageindex, int pagesize) throws Exception {
		// Fetches one page of topics with protocol 60001 and returns the topics list from the
		// parsed root.
		Log.d(TAG,"getNDNewTopicList!");
		long theTimer = System.currentTimeMillis();
		// A page index of 0 becomes 1, so page numbers start at 1; negative values are sent
		// unchanged.
		if(pageindex == 0){
			pageindex = 1;
		}
		// A page size of 0 becomes 12; for example (0, 0) is sent as pageindex=1&pagesize=12.
		if(pagesize == 0){
			pagesize = 12;
		}
		/// 1. 创建HttpPost对象
		HttpPost httppost = new HttpPost(URL_GET_NDNEWTOPIC);
		
		// Both streams are declared outside the inner try so its finally block can close whichever
		// ones were opened before a failure.
		InputStream responseStream = null;
		ByteArrayOutputStream byteArrStream = null;
		// The inner try only guarantees stream cleanup; the outer catch then aborts the request,
		// logs and rethrows, and it runs after that finally has already closed the streams.
		try {
			try {
				
				/// 2. 设置请求参数
				List<BasicNameValuePair> nameValues = getNameValuesForAdvertisement(context);
				// The protocol code is the only thing that tells the server which operation is
				// requested, because all methods share one URL.
				nameValues.add(new BasicNameValuePair("protocol", "60001"));
				nameValues.add(new BasicNameValuePair("pageindex", pageindex+""));
				nameValues.add(new BasicNameValuePair("pagesize", pagesize+""));
				nameValues.add(new BasicNameValuePair("gzip", "true"));
				// stripNulls is given the device id as well, and its returned list replaces the
				// original, so the log string below and the entity are built from the processed
				// pairs.
				nameValues = stripNulls(nameValues, DeviceTokenUtil.requestDeviceId(context));
			    httppost.setEntity(new UrlEncodedFormEntity(nameValues,HTTP.UTF_8));

				/// 3. 开始连接并传送数据
				HttpResponse httpResponse =  this.getHttpClient().execute(httppost);
				/// 4. 连接结束，检查返回数据状态
				StatusLine statusLine = httpResponse.getStatusLine();

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// Rebuilds the form body only for logging: every pair except the last gets a
				// trailing "&". For example, pairs a=1 and b=2 give "a=1&b=2".
				StringBuilder sb = new StringBuilder();
				int j = 0;
				for (; j < nameValues.size() - 1; j ++) {
					NameValuePair pair = nameValues.get(j);
					sb.append(pair.getName() + "=" + pair.getValue() + "&");
				}
				NameValuePair pair = nameValues.get(j);
				sb.append(pair.getName() + "=" + pair.getValue());
				Log.d(TAG,"url:" + URL_GET_NDNEWTOPIC + "?" + sb.toString());

				// A non-200 status throws ConnectException carrying the numeric code as its
				// message, before any of the body is read.
				if (statusCode != HttpStatus.SC_OK) {
					java.lang.System.err.println("Method failed: " + statusLine);
					throw new ConnectException(statusCode + "");
				}
				///5. 连接成功，读取数据
				// Read the response body. 
				responseStream = httpResponse.getEntity().getContent();

				//读取响应字节
				byteArrStream = new ByteArrayOutputStream();

				///缓存
				byte[] b = new byte[1024];
				int length = 0;
				// Copies the body in 1024-byte chunks until read returns -1, so the whole response
				// sits in memory before decoding.
				while ((length = responseStream.read(b, 0, b.length)) != -1) {
					byteArrStream.write(b, 0, length);
				}
				
				// This decodes the raw bytes with the platform default charset and is computed
				// even when the body is gzipped and this string is not used.
				String resultTemp = byteArrStream.toString();
				String result = "";
				// allow gzip content.
				Header[] encodeHeaders = httpResponse.getHeaders("Content-Encoding");
				// Only the first Content-Encoding header is checked, and "gzip" is matched
				// case-insensitively; with no such header the body is treated as plain text.
				boolean isGzip = (encodeHeaders.length != 0)
						&& "gzip".equalsIgnoreCase(encodeHeaders[0].getValue());
				if(isGzip){
					// The decompressed bytes are turned into a String with the platform default
					// charset, not an explicit UTF-8.
					result = new String(this.unGZip(byteArrStream.toByteArray()));
				} else {
					result = resultTemp;
				}
				Logger.getInstance().d(TAG,
						"------------------------------------------------\n\n"
								+ result);
				Logger.getInstance().d(TAG,
						"------------------------------------------------\n");
				// All five operations deserialize into the same NDNewTopicRoot type and read only
				// the fields that belong to their protocol.
				NDNewTopicRoot ndnewtopicRoot = JSONDeserializer.getInstance().deserialize(
						NDNewTopicRoot.class, result);
				// The elapsed time covers everything from method entry through deserialization,
				// including the network round trip.
				Logger.getInstance().d(TAG,"getNDNewTopicList time used : " + (System.currentTimeMillis()-theTimer));
				// An empty topic list counts as a failure even when error is 0, so this method
				// never returns an empty list; it either returns topics or throws with the server
				// message.
				if(ndnewtopicRoot.getTopics().size() == 0 || ndnewtopicRoot.getError()!=0){
					throw new ServerAlternationException(ndnewtopicRoot.getMessage());				
				}else{
					return ndnewtopicRoot.getTopics();
				}
			} finally {
				///6. 关闭流
				if (null != responseStream) responseStream.close();
				// Runs on success and on failure, and before the outer catch, so the streams are
				// closed before the request is aborted.
				if(null != byteArrStream) byteArrStream.close();
			}
		} catch(Exception e){
			e.printStackTrace();
			// Aborting the POST releases its connection when anything in the inner block failed,
			// including the HTTP 200 and server error checks.
			httppost.abort();
			Logger.getInstance().e(TAG, "getNDNewTopicList",e);
			// The same exception object is rethrown, so callers see the original type
			// (ConnectException, ServerAlternationException or an I/O error) after it has been
			// logged.
			throw e;
		}
	}
	
	/**
	 * 获取新品上市详情
	 * @param context
	 * @param ndNewTopic
	 * @return
	 * @throws Exception
	 */
	public NDNewTopic getNdNewTopicById(
			Context context, NDNewTopic ndNewTopic) throws Exception {
		// Loads the details of one topic with protocol 60002 and fills them into the topic object
		// the caller passed in.
		Log.d(TAG,"getNdNewTopicById!");
		long theTimer = System.currentTimeMillis();
		// Validation runs before the try block, so a null topic or a topicSno of 0 throws
		// InvalidParameterException without logging or sending any request.
		if(ndNewTopic == null || ndNewTopic.getTopicSno() == 0){
			throw new InvalidParameterException();
		}
		/// 1. 创建HttpPost对象
		HttpPost httppost = new HttpPost(URL_GET_NDNEWTOPIC);
		
		InputStream responseStream = null;
		ByteArrayOutputStream byteArrStream = null;
		try {
			try {
				
				/// 2. 设置请求参数
				List<BasicNameValuePair> nameValues = getNameValuesForAdvertisement(context);
				nameValues.add(new BasicNameValuePair("protocol", "60002"));
				// Only the topic serial number identifies the topic; no other field of the passed
				// object is sent.
				nameValues.add(new BasicNameValuePair("topicSno", ndNewTopic.getTopicSno()+""));
				nameValues.add(new BasicNameValuePair("gzip", "true"));
				nameValues = stripNulls(nameValues, DeviceTokenUtil.requestDeviceId(context));
			    httppost.setEntity(new UrlEncodedFormEntity(nameValues,HTTP.UTF_8));

				/// 3. 开始连接并传送数据
				HttpResponse httpResponse =  this.getHttpClient().execute(httppost);
				/// 4. 连接结束，检查返回数据状态
				StatusLine statusLine = httpResponse.getStatusLine();

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				StringBuilder sb = new StringBuilder();
				int j = 0;
				for (; j < nameValues.size() - 1; j ++) {
					NameValuePair pair = nameValues.get(j);
					sb.append(pair.getName() + "=" + pair.getValue() + "&");
				}
				NameValuePair pair = nameValues.get(j);
				sb.append(pair.getName() + "=" + pair.getValue());
				Log.d(TAG,"url:" + URL_GET_NDNEWTOPIC + "?" + sb.toString());

				if (statusCode != HttpStatus.SC_OK) {
					java.lang.System.err.println("Method failed: " + statusLine);
					throw new ConnectException(statusCode + "");
				}
				///5. 连接成功，读取数据
				// Read the response body. 
				responseStream = httpResponse.getEntity().getContent();

				//读取响应字节
				byteArrStream = new ByteArrayOutputStream();

				///缓存
				byte[] b = new byte[1024];
				int length = 0;
				while ((length = responseStream.read(b, 0, b.length)) != -1) {
					byteArrStream.write(b, 0, length);
				}
				
				String resultTemp = byteArrStream.toString();
				String result = "";
				// allow gzip content.
				Header[] encodeHeaders = httpResponse.getHeaders("Content-Encoding");
				boolean isGzip = (encodeHeaders.length != 0)
						&& "gzip".equalsIgnoreCase(encodeHeaders[0].getValue());
				if(isGzip){
					result = new String(this.unGZip(byteArrStream.toByteArray()));
				} else {
					result = resultTemp;
				}
				Logger.getInstance().d(TAG,
						"------------------------------------------------\n\n"
								+ result);
				Logger.getInstance().d(TAG,
						"------------------------------------------------\n");
				NDNewTopicRoot ndnewtopicRoot = JSONDeserializer.getInstance().deserialize(
						NDNewTopicRoot.class, result);
				Logger.getInstance().d(TAG,"getNdNewTopicById time used : " + (System.currentTimeMillis()-theTimer));
				// Unlike the list and log calls, success here depends only on error being 0; the
				// status field is not checked.
				if(ndnewtopicRoot.getError()!=0){
					throw new ServerAlternationException(ndnewtopicRoot.getMessage());				
				}else{
					// Copies the description, update log and package name onto the caller's object
					// and returns that same instance, so the caller's reference is updated in
					// place.
					ndNewTopic.setTopicDesc(ndnewtopicRoot.getTopicDesc());
					ndNewTopic.setTopicUpLog(ndnewtopicRoot.getTopicUpLog());
					ndNewTopic.setPackageName(ndnewtopicRoot.getPackageName());
					return ndNewTopic;
				}
			} finally {
				///6. 关闭流
				if (null != responseStream) responseStream.close();
				if(null != byteArrStream) byteArrStream.close();
			}
		} catch(Exception e){
			e.printStackTrace();
			httppost.abort();
			Logger.getInstance().e(TAG, "getNdNewTopicById",e);
			throw e;
		}
	}
	/**
	 * 上传
	 * @param context
	 * @param topicSno
	 * @param type
	 * @throws Exception
	 */
	public void sendNdNewTopicLog(
			Context context, int topicSno, int type) throws Exception {
		// Reports an action on a topic with protocol 60003 and returns nothing on success.
		Log.d(TAG,"sendNdNewTopicLog!");
		long theTimer = System.currentTimeMillis();
		// A topicSno of 0 is rejected before any request is made and bypasses the logging catch
		// below.
		if(topicSno == 0){
			throw new InvalidParameterException();
		}
		/// 1. 创建HttpPost对象
		HttpPost httppost = new HttpPost(URL_GET_NDNEWTOPIC);
		
		InputStream responseStream = null;
		ByteArrayOutputStream byteArrStream = null;
		try {
			try {
				
				/// 2. 设置请求参数
				List<BasicNameValuePair> nameValues = getNameValuesForAdvertisement(context);
				nameValues.add(new BasicNameValuePair("protocol", "60003"));
				nameValues.add(new BasicNameValuePair("topicSno", topicSno+""));
				// The type value is sent as-is without range checks; its meaning is decided by the
				// server.
				nameValues.add(new BasicNameValuePair("type", type+""));
				nameValues.add(new BasicNameValuePair("gzip", "true"));
				nameValues = stripNulls(nameValues, DeviceTokenUtil.requestDeviceId(context));
			    httppost.setEntity(new UrlEncodedFormEntity(nameValues,HTTP.UTF_8));

				/// 3. 开始连接并传送数据
				HttpResponse httpResponse =  this.getHttpClient().execute(httppost);
				/// 4. 连接结束，检查返回数据状态
				StatusLine statusLine = httpResponse.getStatusLine();

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				StringBuilder sb = new StringBuilder();
				int j = 0;
				for (; j < nameValues.size() - 1; j ++) {
					NameValuePair pair = nameValues.get(j);
					sb.append(pair.getName() + "=" + pair.getValue() + "&");
				}
				NameValuePair pair = nameValues.get(j);
				sb.append(pair.getName() + "=" + pair.getValue());
				Log.d(TAG,"url:" + URL_GET_NDNEWTOPIC + "?" + sb.toString());

				if (statusCode != HttpStatus.SC_OK) {
					java.lang.System.err.println("Method failed: " + statusLine);
					throw new ConnectException(statusCode + "");
				}
				///5. 连接成功，读取数据
				// Read the response body. 
				responseStream = httpResponse.getEntity().getContent();

				//读取响应字节
				byteArrStream = new ByteArrayOutputStream();

				///缓存
				byte[] b = new byte[1024];
				int length = 0;
				while ((length = responseStream.read(b, 0, b.length)) != -1) {
					byteArrStream.write(b, 0, length);
				}
				
				String resultTemp = byteArrStream.toString();
				String result = "";
				// allow gzip content.
				Header[] encodeHeaders = httpResponse.getHeaders("Content-Encoding");
				boolean isGzip = (encodeHeaders.length != 0)
						&& "gzip".equalsIgnoreCase(encodeHeaders[0].getValue());
				if(isGzip){
					result = new String(this.unGZip(byteArrStream.toByteArray()));
				} else {
					result = resultTemp;
				}
				Logger.getInstance().d(TAG,
						"------------------------------------------------\n\n"
								+ result);
				Logger.getInstance().d(TAG,
						"------------------------------------------------\n");
				NDNewTopicRoot ndnewtopicRoot = JSONDeserializer.getInstance().deserialize(
						NDNewTopicRoot.class, result);
				Logger.getInstance().d(TAG,"sendNdNewTopicLog time used : " + (System.currentTimeMillis()-theTimer));
				// Success needs both a body status of 200 and error 0, a check separate from the
				// HTTP 200 test above.
				if(ndnewtopicRoot.getStatus() != 200 || ndnewtopicRoot.getError()!=0){
					throw new ServerAlternationException(ndnewtopicRoot.getMessage());				
				}
			} finally {
				///6. 关闭流
				if (null != responseStream) responseStream.close();
				if(null != byteArrStream) byteArrStream.close();
			}
		} catch(Exception e){
			e.printStackTrace();
			httppost.abort();
			Logger.getInstance().e(TAG, "sendNdNewTopicLog",e);
			throw e;
		}
	}
	
	/**
	 * 意见反馈
	 * @param context
	 * @param feedBack
	 * @param contactInfo
	 * @return
	 * @throws Exception
	 */
	public int sendNdNewTopicFeedback(
			Context context, int feedSno, String feedBack, String contactInfo) throws Exception {
		// Submits user feedback with protocol 60004 and returns the feedback serial number
		// assigned by the server.
		Log.d(TAG,"sendNdNewTopicFeedback!");
		long theTimer = System.currentTimeMillis();
		/// 1. 创建HttpPost对象
		HttpPost httppost = new HttpPost(URL_GET_NDNEWTOPIC);
		
		InputStream responseStream = null;
		ByteArrayOutputStream byteArrStream = null;
		try {
			try {
				
				/// 2. 设置请求参数
				List<BasicNameValuePair> nameValues = getNameValuesForAdvertisement(context);
				nameValues.add(new BasicNameValuePair("protocol", "60004"));
				// feedSno is sent as given, including 0; there is no validation as in the other
				// send method.
				nameValues.add(new BasicNameValuePair("feedSno", String.valueOf(feedSno)));
				nameValues.add(new BasicNameValuePair("feedBack", feedBack));
				nameValues.add(new BasicNameValuePair("contactInfo", contactInfo));
				// topicName carries the package name of the supplied context, not a topic title.
				nameValues.add(new BasicNameValuePair("topicName", context.getPackageName()));
				// userName, phone and email are always added with null values and then pass
				// through stripNulls together with the other pairs.
				nameValues.add(new BasicNameValuePair("userName", null));
				nameValues.add(new BasicNameValuePair("phone", null));
				nameValues.add(new BasicNameValuePair("email", null));
				// Produces values such as "Android" followed directly by the OS release string,
				// with no separator.
				nameValues.add(new BasicNameValuePair("systemVer", "Android"+ Build.VERSION.RELEASE));
				nameValues.add(new BasicNameValuePair("gzip", "true"));
				nameValues = stripNulls(nameValues, DeviceTokenUtil.requestDeviceId(context));
			    httppost.setEntity(new UrlEncodedFormEntity(nameValues,HTTP.UTF_8));

				/// 3. 开始连接并传送数据
				HttpResponse httpResponse =  this.getHttpClient().execute(httppost);
				/// 4. 连接结束，检查返回数据状态
				StatusLine statusLine = httpResponse.getStatusLine();

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				StringBuilder sb = new StringBuilder();
				int j = 0;
				for (; j < nameValues.size() - 1; j ++) {
					NameValuePair pair = nameValues.get(j);
					sb.append(pair.getName() + "=" + pair.getValue() + "&");
				}
				NameValuePair pair = nameValues.get(j);
				sb.append(pair.getName() + "=" + pair.getValue());
				Log.d(TAG,"url:" + URL_GET_NDNEWTOPIC + "?" + sb.toString());

				if (statusCode != HttpStatus.SC_OK) {
					java.lang.System.err.println("Method failed: " + statusLine);
					throw new ConnectException(statusCode + "");
				}
				///5. 连接成功，读取数据
				// Read the response body. 
				responseStream = httpResponse.getEntity().getContent();

				//读取响应字节
				byteArrStream = new ByteArrayOutputStream();

				///缓存
				byte[] b = new byte[1024];
				int length = 0;
				while ((length = responseStream.read(b, 0, b.length)) != -1) {
					byteArrStream.write(b, 0, length);
				}
				
				String resultTemp = byteArrStream.toString();
				String result = "";
				// allow gzip content.
				Header[] encodeHeaders = httpResponse.getHeaders("Content-Encoding");
				boolean isGzip = (encodeHeaders.length != 0)
						&& "gzip".equalsIgnoreCase(encodeHeaders[0].getValue());
				if(isGzip){
					result = new String(this.unGZip(byteArrStream.toByteArray()));
				} else {
					result = resultTemp;
				}
				Logger.getInstance().d(TAG,
						"------------------------------------------------\n\n"
								+ result);
				Logger.getInstance().d(TAG,
						"------------------------------------------------\n");
				NDNewTopicRoot ndnewtopicRoot = JSONDeserializer.getInstance().deserialize(
						NDNewTopicRoot.class, result);
				Logger.getInstance().d(TAG,"sendNdNewTopicFeedback time used : " + (System.currentTimeMillis()-theTimer));
				// Both a body status of 200 and error 0 are required before the feedback number is
				// read.
				if(ndnewtopicRoot.getStatus() != 200 || ndnewtopicRoot.getError()!=0){
					throw new ServerAlternationException(ndnewtopicRoot.getMessage());				
				} else {
					// The returned number is whatever userFeedbackSno holds in the parsed root.
					return ndnewtopicRoot.getUserFeedbackSno();				
				}
			} finally {
				///6. 关闭流
				if (null != responseStream) responseStream.close();
				if(null != byteArrStream) byteArrStream.close();
			}
		} catch(Exception e){
			e.printStackTrace();
			httppost.abort();
			Logger.getInstance().e(TAG, "sendNdNewTopicFeedback",e);
			throw e;
		}
	}
	
	/**
	 * 获取反馈回复列表
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public List<Reply> getFeedbackReply(Context context) throws Exception {
		// Fetches the replies to this device's feedback with protocol 60005; no feedback number is
		// sent, only the shared parameters, systemVer and gzip.
		Log.d(TAG,"getFeedbackReply!");
		long theTimer = System.currentTimeMillis();
		/// 1. 创建HttpPost对象
		HttpPost httppost = new HttpPost(URL_GET_NDNEWTOPIC);
		
		InputStream responseStream = null;
		ByteArrayOutputStream byteArrStream = null;
		try {
			try {
				
				/// 2. 设置请求参数
				List<BasicNameValuePair> nameValues = getNameValuesForAdvertisement(context);
				nameValues.add(new BasicNameValuePair("protocol", "60005"));
				nameValues.add(new BasicNameValuePair("systemVer", "Android"+ Build.VERSION.RELEASE));
				nameValues.add(new BasicNameValuePair("gzip", "true"));
				nameValues = stripNulls(nameValues, DeviceTokenUtil.requestDeviceId(context));
			    httppost.setEntity(new UrlEncodedFormEntity(nameValues,HTTP.UTF_8));

				/// 3. 开始连接并传送数据
				HttpResponse httpResponse =  this.getHttpClient().execute(httppost);
				/// 4. 连接结束，检查返回数据状态
				StatusLine statusLine = httpResponse.getStatusLine();

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				StringBuilder sb = new StringBuilder();
				int j = 0;
				for (; j < nameValues.size() - 1; j ++) {
					NameValuePair pair = nameValues.get(j);
					sb.append(pair.getName() + "=" + pair.getValue() + "&");
				}
				NameValuePair pair = nameValues.get(j);
				sb.append(pair.getName() + "=" + pair.getValue());
				Log.d(TAG,"url:" + URL_GET_NDNEWTOPIC + "?" + sb.toString());

				if (statusCode != HttpStatus.SC_OK) {
					java.lang.System.err.println("Method failed: " + statusLine);
					throw new ConnectException(statusCode + "");
				}
				///5. 连接成功，读取数据
				// Read the response body. 
				responseStream = httpResponse.getEntity().getContent();

				//读取响应字节
				byteArrStream = new ByteArrayOutputStream();

				///缓存
				byte[] b = new byte[1024];
				int length = 0;
				while ((length = responseStream.read(b, 0, b.length)) != -1) {
					byteArrStream.write(b, 0, length);
				}
				
				String resultTemp = byteArrStream.toString();
				String result = "";
				// allow gzip content.
				Header[] encodeHeaders = httpResponse.getHeaders("Content-Encoding");
				boolean isGzip = (encodeHeaders.length != 0)
						&& "gzip".equalsIgnoreCase(encodeHeaders[0].getValue());
				if(isGzip){
					result = new String(this.unGZip(byteArrStream.toByteArray()));
				} else {
					result = resultTemp;
				}
				Logger.getInstance().d(TAG,
						"------------------------------------------------\n\n"
								+ result);
				Logger.getInstance().d(TAG,
						"------------------------------------------------\n");
				NDNewTopicRoot ndnewtopicRoot = JSONDeserializer.getInstance().deserialize(
						NDNewTopicRoot.class, result);
				Logger.getInstance().d(TAG,"getFeedbackReply time used : " + (System.currentTimeMillis()-theTimer));
				// The branch is entered when the reply list is empty or error is non-zero; inside
				// it an empty list with error 0 still throws, because only error 4015 leads to the
				// null return.
				if(ndnewtopicRoot.getReplys().size() == 0 || ndnewtopicRoot.getError()!=0){
					// 4015 表示没有回复，返回 null
					if(ndnewtopicRoot.getError() != 4015){					
						throw new ServerAlternationException(ndnewtopicRoot.getMessage());				
					} else {
						return null;
					}
				}else{
					// Only a non-empty list combined with error 0 reaches this branch, so callers
					// receive either replies, null for code 4015, or an exception.
					return ndnewtopicRoot.getReplys();
				}
			} finally {
				///6. 关闭流
				if (null != responseStream) responseStream.close();
				if(null != byteArrStream) byteArrStream.close();
			}
		} catch(Exception e){
			e.printStackTrace();
			httppost.abort();
			Logger.getInstance().e(TAG, "getFeedbackReply",e);
			// Rethrows after the stream cleanup, the abort and the error log, matching the other
			// four methods.
			throw e;
		}
	}
}
