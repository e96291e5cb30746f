/*
 * Checks the resumable download code in DownloadManager and DataDownloadThread: a partial file is
 * resumed to the full file and checked against the server's MD5, and a running download can be
 * paused. Listener counts down its latch when the status reaches 104 or above, which covers both
 * success (104) and failure (105), so each wait ends either way.
 */
package com.velririx.android.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.StubServers;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static class Listener implements TransferListener {
		/**
		 * Volatile because the download thread writes the value and the test thread reads it.
		 */
		volatile float progress;
		final CountDownLatch ended = new CountDownLatch(1);

		public void handleProgress(String url, float progress) { this.progress = progress; }
		public void handleStatus(String url, int status) { if (status >= 104) ended.countDown(); }
		public void handleError(String url, Exception e) { }
	}

	@Test(timeout = 30000)
	public void partialFileResumesToTheVerifiedWhole() throws Exception {
		byte[] served = Files.readAllBytes(new File("stubs/data/apk/sunset.apk").toPath());
		File local = tmp.newFile("sunset.apk");
		FileOutputStream partial = new FileOutputStream(local);
		// 200 correct bytes are written in advance, so the finished file matches only if the
		// download resumed from byte 200.
		partial.write(Arrays.copyOf(served, 200));
		partial.close();

		Listener listener = new Listener();
		DataTransfer transfer = DownloadManager.createDownloadTask(RuntimeEnvironment.getApplication(),
				StubServers.base() + "/apk/sunset.apk", local.getPath(), listener);
		assertTrue(listener.ended.await(20, TimeUnit.SECONDS));
		assertEquals(104, transfer.transferStatus);
		assertEquals("Success", ((DataDownloadThread) transfer).verifyStatus);
		assertEquals(100f, listener.progress, 0.01f);
		assertArrayEquals(served, Files.readAllBytes(local.toPath()));

		File copy = new File(tmp.getRoot(), "copy/ocean.apk");
		// The copy/ directory does not exist beforehand, so simpleDownload has to create it for
		// the file to appear.
		DownloadManager.simpleDownload(StubServers.base() + "/apk/ocean.apk", copy.getPath());
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/apk/ocean.apk").toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test(timeout = 30000)
	public void severalConnectionsOrAWholeAnswerResumeAndABadChecksumIsAnError() throws Exception {
		byte[] served = Files.readAllBytes(new File("stubs/data/apk/sunset.apk").toPath());
		String url = StubServers.base() + "/apk/sunset.apk";
		File parts = tmp.newFile("parts.apk");
		Files.write(parts.toPath(), Arrays.copyOf(served, 200));
		// The same 200-byte prefix is resumed, this time with the thread built directly, the
		// listener attached to it, and the thread started on a plain Thread.
		DataDownloadThread download = new DataDownloadThread(0, url, 3, parts.getPath(), 200);
		Listener listener = new Listener();
		download.setStatusListener(listener);
		new Thread(download).start();
		assertTrue(listener.ended.await(20, TimeUnit.SECONDS));
		assertEquals("Success", download.verifyStatus);
		assertEquals(100f, listener.progress, 0.01f);
		assertArrayEquals(served, Files.readAllBytes(parts.toPath()));

		File whole = tmp.newFile("whole.apk");
		Files.write(whole.toPath(), Arrays.copyOf(served, 200));
		// This server sends the whole file whatever Range asks for, so the exact match shows that
		// the resumed file was rewritten, not appended to.
		HttpServer ignoring = StubServers.ignoringRange(served);
		try {
			listener = new Listener();
			DownloadManager.createDownloadTask(RuntimeEnvironment.getApplication(),
					"http://127.0.0.1:" + ignoring.getAddress().getPort() + "/sunset.apk", whole.getPath(), listener);
			assertTrue(listener.ended.await(20, TimeUnit.SECONDS));
			assertArrayEquals(served, Files.readAllBytes(whole.toPath()));
		} finally {
			ignoring.stop(0);
		}

		// Other bytes before the resumed part: the file fails the server's MD5 and that is reported.
		File broken = tmp.newFile("broken.apk");
		// 200 zero bytes followed by the rest of the file cannot match the server's MD5, so the
		// status ends at 105 with verifyStatus "Failed".
		Files.write(broken.toPath(), new byte[200]);
		listener = new Listener();
		DataTransfer transfer = DownloadManager.createDownloadTask(RuntimeEnvironment.getApplication(), url, broken.getPath(), listener);
		assertTrue(listener.ended.await(20, TimeUnit.SECONDS));
		assertEquals(105, transfer.transferStatus);
		assertEquals("Failed", ((DataDownloadThread) transfer).verifyStatus);
	}

	@Test(timeout = 30000)
	public void pauseStopsARunningDownload() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		// Port 0 lets the system pick a free loopback port. The handler sends the first 1000 of
		// 2000 bytes, then holds the response open until release opens or ten seconds pass.
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slow.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.getResponseHeaders().set("Content-Range", "bytes 0-1999/2000");
				ex.sendResponseHeaders(206, 2000);
				OutputStream out = ex.getResponseBody();
				out.write(new byte[1000]);
				out.flush();
				try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
				out.write(new byte[1000]);
				ex.close();
			}
		});
		slow.start();
		try {
			String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/big";
			DataTransfer transfer = DownloadManager.createDownloadTask(RuntimeEnvironment.getApplication(), url,
					new File(tmp.getRoot(), "big").getPath(), new Listener());
			// Waiting until 1000 bytes have been counted makes sure the pause hits a download that
			// is already running.
			while (transfer.transferProgress < 1000) {
				Thread.sleep(20);
			}
			assertTrue(DownloadManager.isExistsDownloading(url));
			DownloadManager.pauseDownloadTask(url);
			while (transfer.transferStatus != 102) {
				Thread.sleep(20);
			}
			// Releasing the handler only after the status reads 102 lets the reading thread get
			// the rest and stop. The status must still be 102 afterwards, and the URL no longer
			// listed.
			release.countDown();
			while (transfer.isRunning()) {
				Thread.sleep(20);
			}
			assertEquals(102, transfer.transferStatus);
			assertFalse(DownloadManager.isExistsDownloading(url));
		} finally {
			slow.stop(0);
		}
	}
}
