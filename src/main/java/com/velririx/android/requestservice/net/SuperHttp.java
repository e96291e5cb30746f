/*
 * Builds signed form POST requests and runs them with a shared Apache HTTP client, handing the
 * response body to a parser. createHttpClient makes a client that several threads can share.
 * createHttpPost puts together the key, the non-null parameters and an HMAC sign computed over
 * those parameters. doHttpRequest sends the request, rejects non-200 replies and returns what the
 * parser produces. Every failure reaches the caller as an IOException.
 */
package com.velririx.android.requestservice.net;

import com.velririx.android.requestservice.json.BaseParser;
import com.velririx.android.requestservice.signatures.Signatures;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 签名的POST请求与结果解析
 */
public abstract class SuperHttp {

	protected DefaultHttpClient mHttpClient;

	public SuperHttp(DefaultHttpClient httpClient) {
		mHttpClient = httpClient;
	}

	public static DefaultHttpClient createHttpClient() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpParams params = new BasicHttpParams();
		// A connection may take up to 3 seconds to open, and each read may wait up to 60 seconds
		// before timing out.
		HttpConnectionParams.setConnectionTimeout(params, 3 * 1000);
		HttpConnectionParams.setSoTimeout(params, 60 * 1000);
		// The thread-safe connection manager lets several threads use this one client at the same
		// time.
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
	}

	/**
	 * 去掉null值, key在首, 其余参数(name=value以&连接)的签名sign在尾
	 */
	public HttpPost createHttpPost(String url, List<NameValuePair> valuePairs, String key) throws IOException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		StringBuilder signString = new StringBuilder();
		pairs.add(new BasicNameValuePair("key", key));
		if (valuePairs != null) {
			for (NameValuePair pair : valuePairs) {
				if (pair.getValue() != null) {
					pairs.add(pair);
					// Included pairs are joined in list order without URL-encoding. For example,
					// (a,1),(b,null),(c,3) give "a=1&c=3"; the key pair itself is never part of
					// this string.
					signString.append(signString.length() == 0 ? "" : "&").append(pair.getName()).append('=').append(pair.getValue());
				}
			}
		}
		// sign is appended last and is computed over the string built above, with key as the HMAC
		// key.
		pairs.add(new BasicNameValuePair("sign", Signatures.signature(signString.toString(), key)));
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
		return httpPost;
	}

	public Object doHttpRequest(HttpPost httpPost, BaseParser<?> parser) throws IOException {
		try {
			HttpResponse response = mHttpClient.execute(httpPost);
			// The body is read before the status is checked, so the entity is consumed even for an
			// error reply.
			String content = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException("HTTP " + response.getStatusLine());
			}
			return parser.parse(content);
		} catch (IOException e) {
			// Aborting frees the connection this request holds before the exception is rethrown.
			httpPost.abort();
			throw e;
		} catch (Exception e) {
			// Parser and other exceptions are wrapped, so callers only ever handle IOException.
			throw new IOException(e);
		}
	}
}
