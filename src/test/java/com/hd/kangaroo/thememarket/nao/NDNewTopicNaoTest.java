/*
 * Runs NDNewTopicNao over HTTP against the StubServers server. The first test fetches the topic
 * list by range and one topic's details, the second sends a download log and feedback and reads
 * the replies, and the third hides replies.tsv to see what an empty reply answer gives. Each test
 * has a 30-second timeout, so a hung request fails instead of blocking the run.
 */
package com.hd.kangaroo.thememarket.nao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.hd.kangaroo.thememarket.bean.NDNewTopic;
import com.hd.kangaroo.thememarket.bean.Reply;
import com.velririx.android.base.BaseNao;
import com.velririx.android.base.ServerAlternationException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.List;

import stub.StubServer;
import stub.StubServers;

@RunWith(RobolectricTestRunner.class)
public class NDNewTopicNaoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 30000)
	public void topicListAndDetail() throws Exception {
		StubServers.get();
		Context context = RuntimeEnvironment.getApplication();
		NDNewTopicNao nao = BaseNao.getInstance(NDNewTopicNao.class, context);

		// The range 0 to Integer.MAX_VALUE asks for every topic, and the server holds three.
		List<NDNewTopic> topics = nao.getNDNewTopicList(context, 0, Integer.MAX_VALUE);
		assertEquals(3, topics.size());
		assertEquals("海洋主题", topics.get(0).getTopicName());
		assertEquals("夕阳主题", topics.get(2).getTopicName());
		assertEquals(StubServers.base() + "/apk/forest.apk", topics.get(1).getApk());
		assertEquals("2026-11-02 18:00:00", topics.get(1).getUpdateTime());
		assertTrue(topics.get(1).isNew());
		// Starting at 2 gives the third topic first.
		assertEquals("夕阳主题", nao.getNDNewTopicList(context, 2, 2).get(0).getTopicName());
		try {
			// A start past the last topic fails on the server and surfaces as
			// ServerAlternationException.
			nao.getNDNewTopicList(context, 5, 2);
			fail();
		} catch (ServerAlternationException e) {
		}

		NDNewTopic topic = new NDNewTopic();
		// Only the sno is set; getNdNewTopicById fills the description, update log and package
		// into the same object.
		topic.setTopicSno(102);
		nao.getNdNewTopicById(context, topic);
		assertEquals("清新的绿色森林主题", topic.getTopicDesc());
		assertEquals("新增两套图标", topic.getTopicUpLog());
		assertEquals("com.hd.kangaroo.theme.forest", topic.getPackageName());
		// An unknown sno fails on the server side, and a topic with no sno set is refused with
		// InvalidParameterException.
		topic.setTopicSno(999);
		try {
			nao.getNdNewTopicById(context, topic);
			fail();
		} catch (ServerAlternationException e) {
		}
		try {
			nao.getNdNewTopicById(context, new NDNewTopic());
			fail();
		} catch (InvalidParameterException e) {
		}
	}

	@Test(timeout = 30000)
	public void logFeedbackAndReplies() throws Exception {
		StubServer server = StubServers.get();
		Context context = RuntimeEnvironment.getApplication();
		NDNewTopicNao nao = BaseNao.getInstance(NDNewTopicNao.class, context);

		nao.sendNdNewTopicLog(context, 101, 1);
		assertEquals("101", server.downloadLogs().get(server.downloadLogs().size() - 1).get("topicSno"));
		// With -1 as the previous number the call returns the new number, which equals the
		// server's feedback count, so sno - 1 indexes the stored entry.
		int sno = nao.sendNdNewTopicFeedback(context, -1, "希望多些动态主题", "qq 12345");
		assertEquals(server.feedbacks().size(), sno);
		assertEquals("希望多些动态主题", server.feedbacks().get(sno - 1).get("feedBack"));

		List<Reply> replies = nao.getFeedbackReply(context);
		assertEquals("感谢反馈, 新主题正在制作中", replies.get(0).getContent());
		assertEquals("2026-12-11 10:00:00", replies.get(0).getTime());
	}

	@Test(timeout = 30000)
	public void noRepliesGiveNull() throws Exception {
		File replies = new File(StubServers.data(), "replies.tsv");
		File kept = new File(tmp.getRoot(), "replies.tsv");
		// The file is moved into a temporary folder and restored in finally, because the server
		// data is shared with other tests.
		Files.move(replies.toPath(), kept.toPath());
		try {
			Context context = RuntimeEnvironment.getApplication();
			// With no replies file, getFeedbackReply gives null rather than an empty list.
			assertNull(BaseNao.getInstance(NDNewTopicNao.class, context).getFeedbackReply(context));
		} finally {
			Files.move(kept.toPath(), replies.toPath());
		}
	}
}
