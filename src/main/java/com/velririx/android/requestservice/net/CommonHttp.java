/*
 * A concrete SuperHttp that adds nothing and only passes along the HTTP client.
 */
package com.velririx.android.requestservice.net;

import org.apache.http.impl.client.DefaultHttpClient;

public class CommonHttp extends SuperHttp {

	public CommonHttp(DefaultHttpClient httpClient) {
		super(httpClient);
	}
}
