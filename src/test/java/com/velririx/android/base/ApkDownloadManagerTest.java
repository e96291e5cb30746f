/*
 * Checks ApkDownloadManager's queue of DownloadRunnable tasks on its thread pool. A task for the
 * same URL and local path is found again and merged, a paused task leaves the queue, and a partial
 * file is resumed. When the server ignores the range and sends the whole file instead, the file is
 * rewritten. Recorder stores each listener's events so each test can see which listener the
 * manager actually called.
 */
package com.velririx.android.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Callbacks arrive on the pool's threads, so they are synchronized. Progress is recorded only
	 * once, when it reaches 100, so the event list does not depend on how many progress steps are
	 * reported.
	 */
	static class Recorder implements DownloadRunnable.OnDownloadListener {
		final List<String> events = new ArrayList<String>();
		final CountDownLatch finished = new CountDownLatch(1);

		public synchronized void onStart() { events.add("start"); }
		public synchronized void onProgress(int progress) { if (progress == 100 && !events.contains("100")) events.add("100"); }
		public synchronized void onPause(DownloadRunnable r) { events.add("pause"); }
		public synchronized void onFinish(DownloadRunnable r, String remote, String local, String checksum) {
			events.add("finish");
			finished.countDown();
		}
		public void onTerminate(DownloadRunnable r) { }
	}

	@Test
	public void queuedDownloadSwapsListenerPausesAndResumesWithRange() throws Exception {
		ApkDownloadManager manager = ApkDownloadManager.getInstance(RuntimeEnvironment.getApplication());
		final CountDownLatch gate = new CountDownLatch(1);
		// A task that waits on gate keeps the executor busy, so the downloads started below stay
		// queued and can be inspected, paused and merged before any of them runs.
		manager.getThreadPoolExecutor().execute(new Runnable() {
			public void run() {
				try { gate.await(); } catch (InterruptedException e) { }
			}
		});

		byte[] served = Files.readAllBytes(new File("stubs/data/apk/forest.apk").toPath());
		File local = new File(tmp.getRoot(), "themes/forest.apk");
		local.getParentFile().mkdirs();
		FileOutputStream partial = new FileOutputStream(local);
		// The first 300 bytes of the served file are written as a partial file, so the finished
		// file can only match if the rest was appended from byte 300.
		partial.write(Arrays.copyOf(served, 300));
		partial.close();
		String url = StubServers.base() + "/apk/forest.apk";

		Recorder first = new Recorder(), second = new Recorder(), other = new Recorder();
		manager.start(url, local.getPath(), first, null);
		// Same URL and path, so no second task is added. The second listener replaces the first,
		// which is why first records nothing.
		manager.start(url, local.getPath(), second, null);
		assertEquals(1, manager.getDownloadRunnables().size());
		assertTrue(manager.checkInQueue(url, local.getPath()));

		String otherUrl = StubServers.base() + "/apk/ocean.apk";
		String otherLocal = new File(tmp.getRoot(), "ocean.apk").getPath();
		manager.start(otherUrl, otherLocal, other, null);
		// Pausing a task that is still queued removes it completely. It never runs and never
		// creates its file.
		manager.pause(otherUrl, otherLocal);
		assertFalse(manager.checkInQueue(otherUrl, otherLocal));
		assertNull(manager.findDownloadRunnable(otherUrl, otherLocal));

		gate.countDown();
		assertTrue(second.finished.await(20, TimeUnit.SECONDS));
		assertEquals("[start, 100, finish]", second.events.toString());
		assertTrue(first.events.isEmpty());
		assertArrayEquals(served, Files.readAllBytes(local.toPath()));
		// Waits for an empty task to run, so that any work queued before it has been taken from
		// the queue before other's events are checked.
		manager.getThreadPoolExecutor().submit(new Runnable() { public void run() { } }).get();
		assertTrue(other.events.isEmpty());
		assertFalse(new File(otherLocal).exists());
	}

	@Test(timeout = 30000)
	public void aWholeAnswerToARangeRewritesThePartialFile() throws Exception {
		byte[] served = Files.readAllBytes(new File("stubs/data/apk/forest.apk").toPath());
		File local = tmp.newFile("forest.apk");
		Files.write(local.toPath(), Arrays.copyOf(served, 300));
		// This server sends the whole body whatever Range asks for. Appending that body to the 300
		// bytes would make the file longer than served, so the exact match shows the file was
		// rewritten from the start.
		HttpServer whole = StubServers.ignoringRange(served);
		try {
			Recorder recorder = new Recorder();
			ApkDownloadManager.getInstance(RuntimeEnvironment.getApplication()).start(
					"http://127.0.0.1:" + whole.getAddress().getPort() + "/forest.apk", local.getPath(), recorder, null);
			assertTrue(recorder.finished.await(20, TimeUnit.SECONDS));
			assertArrayEquals(served, Files.readAllBytes(local.toPath()));
		} finally {
			whole.stop(0);
		}
	}
}
