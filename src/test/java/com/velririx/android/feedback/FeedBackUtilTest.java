/*
 * Checks FeedBackUtil.sendMsg against the StubServers feedback service: the message is sent with
 * the device key that fetchDeviceKey returns, and empty content is refused.
 */
package com.velririx.android.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stub.StubServer;
import stub.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FeedBackUtilTest {

	@Test
	public void sendMsgFetchesTheDeviceKeyThenSends() throws Exception {
		StubServer server = StubServers.get();
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(FeedBackUtil.sendMsg(context, "com.hd.kangaroo.thememarket", "02:00:00:00:00:00", "IMEI-1", "1.0", "主题很好看"));
		String key = FeedBackUtil.fetchDeviceKey(context);
		// The key the server gave out begins with "DC". The last feedback the server recorded must
		// carry both that key and the text.
		assertTrue(key, key.startsWith("DC"));
		Map<String, String> sent = server.feedbacks().get(server.feedbacks().size() - 1);
		assertEquals("主题很好看", sent.get("content"));
		assertEquals(key, sent.get("key"));

		// Empty content makes sendMsg return false.
		assertFalse(FeedBackUtil.sendMsg(context, "com.hd.kangaroo.thememarket", "02:00:00:00:00:00", "IMEI-1", "1.0", ""));
	}
}
