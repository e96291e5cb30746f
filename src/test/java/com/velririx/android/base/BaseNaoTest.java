/*
 * Checks BaseNao's request helpers against StubServers: how the name-value pairs are signed,
 * doPost with plain and gzip response bodies, and what happens after error answers. Each
 * DoParameter carries the request and its pairs in, and gets the result out.
 */
package com.velririx.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.velririx.android.requestservice.signatures.Signatures;
import com.velririx.android.util.DeviceTokenUtil;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BaseNaoTest {

	/**
	 * The private constructor is enough, because BaseNao.getInstance creates the instance from its
	 * class.
	 */
	static class TopicNao extends BaseNao {
		private TopicNao(Context context) {
			super(context);
		}
	}

	/**
	 * Takes alternating names and values. With an odd count, the last name has no value and
	 * indexing fails.
	 */
	private static List<BasicNameValuePair> pairs(String... nameValues) {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i < nameValues.length; i += 2) {
			list.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		}
		return list;
	}

	@Test
	public void stripNullsPutsKeyFirstAndSignLast() throws Exception {
		TopicNao nao = BaseNao.getInstance(TopicNao.class, RuntimeEnvironment.getApplication());
		// The null value "b" is dropped, while the empty "c" stays. "key" goes in front, and
		// "sign" is computed over "a=1&c=" with key "k" and added at the end.
		List<BasicNameValuePair> signed = nao.stripNulls(pairs("a", "1", "b", null, "c", ""), "k");
		assertEquals(Arrays.asList(new BasicNameValuePair("key", "k"), new BasicNameValuePair("a", "1"),
				new BasicNameValuePair("c", ""), new BasicNameValuePair("sign", Signatures.signature("a=1&c=", "k"))), signed);
	}

	@Test(timeout = 20000)
	public void doPostSendsSignedPairsAndReadsPlainAndGzipBodies() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String url = StubServers.base() + "/ndnewtopic/topic";
		TopicNao nao = BaseNao.getInstance(TopicNao.class, context);

		// With no device number available in this environment, the placeholder value
		// devicesno_is_null is sent.
		List<BasicNameValuePair> values = nao.getNameValuesForAdvertisement(context);
		assertTrue(values.contains(new BasicNameValuePair("devicesno", "devicesno_is_null")));
		values.add(new BasicNameValuePair("protocol", "60002"));
		values.add(new BasicNameValuePair("topicSno", "102"));
		BaseNao.DoParameter plain = new BaseNao.DoParameter(context, new HttpPost(url), values, url);
		nao.doPost(plain);
		assertTrue(plain.result, plain.result.contains("\"error\":0") && plain.result.contains("com.hd.kangaroo.theme.forest"));
		// After doPost, the first pair holds the device id, so doPost changes the list of pairs it
		// was given.
		assertEquals(DeviceTokenUtil.requestDeviceId(context), plain.nameValuePairs.get(0).getValue());

		BaseNao.DoParameter gzip = new BaseNao.DoParameter(context, new HttpPost(url),
				pairs("protocol", "60002", "topicSno", "102", "gzip", "true"), url);
		nao.doPost(gzip);
		assertEquals(plain.result, gzip.result);

		// Each failed answer gives its connection back to the pool, which holds two per server.
		String missing = StubServers.base() + "/missing";
		// Three failed requests are more than the two pooled connections. If a failed answer kept
		// its connection, the request after the loop would wait until the test timeout.
		for (int i = 0; i < 3; i++) {
			try {
				nao.doPost(new BaseNao.DoParameter(context, new HttpPost(missing), pairs(), missing));
				fail();
			} catch (ConnectException e) {
				// The exception message is just the HTTP status code.
				assertEquals("404", e.getMessage());
			}
		}
		BaseNao.DoParameter after = new BaseNao.DoParameter(context, new HttpPost(url), pairs("protocol", "60002", "topicSno", "102"), url);
		nao.doPost(after);
		assertEquals(plain.result, after.result);
	}
}
