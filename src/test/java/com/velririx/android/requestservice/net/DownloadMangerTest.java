/*
 * Checks that DownloadManger sends signed requests to a base URL set by initInstance, and turns
 * the reply into RData through a BaseParser. requestHttp returns the result directly, while
 * getHttp reports it later to a HttpResponseListener. initInstance can be called again to point
 * the shared instance at a new server.
 */
package com.velririx.android.requestservice.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velririx.android.requestservice.json.BaseParser;
import com.velririx.android.requestservice.json.RData;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.StubServers;

@RunWith(RobolectricTestRunner.class)
public class DownloadMangerTest {

	static class TopicData extends RData {
		String packageName;

		TopicData(JSONObject json) throws Exception {
			status = json.getString("status");
			error = json.getString("error");
			// optString with a null default leaves packageName null when the reply has no such
			// field.
			packageName = json.optString("packageName", null);
		}
	}

	static class TopicParser extends BaseParser<TopicData> {
		public TopicData parse(String content) throws Exception {
			return new TopicData(new JSONObject(content));
		}
	}

	static class Listener implements DownloadManger.HttpResponseListener {
		RData success, fail;
		/**
		 * Counted down by either callback, so a wait ends on success or failure.
		 */
		final CountDownLatch done = new CountDownLatch(1);

		public void httpResponseFail(RData data) { fail = data; done.countDown(); }
		public void httpResponseSucess(RData data) { success = data; done.countDown(); }
	}

	@Test(timeout = 30000)
	public void signedRequestsAreParsedSyncAndAsync() throws Exception {
		DownloadManger.initInstance(RuntimeEnvironment.getApplication(), StubServers.base());
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("protocol", "60002"));
		pairs.add(new BasicNameValuePair("topicSno", "101"));
		// Synchronous call: the parsed reply is returned directly. The error string "0" shows the
		// server accepted the signed request.
		TopicData data = (TopicData) DownloadManger.getInstance().requestHttp(pairs, "/ndnewtopic/topic", new TopicParser());
		assertEquals("0", data.getError());
		assertEquals("com.hd.kangaroo.theme.ocean", data.packageName);

		Listener listener = new Listener();
		DownloadManger.getInstance().getHttp(pairs, RuntimeEnvironment.getApplication(), "/ndnewtopic/topic", new TopicParser(), listener);
		assertTrue(listener.done.await(10, TimeUnit.SECONDS));
		assertEquals("com.hd.kangaroo.theme.ocean", ((TopicData) listener.success).packageName);

		// Nothing listens on loopback port 1, so the connection fails and the listener receives
		// RData with code 2.
		DownloadManger.initInstance(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1");
		Listener failing = new Listener();
		DownloadManger.getInstance().getHttp(pairs, RuntimeEnvironment.getApplication(), "/ndnewtopic/topic", new TopicParser(), failing);
		assertTrue(failing.done.await(10, TimeUnit.SECONDS));
		assertEquals(2, failing.fail.getCode());
	}
}
