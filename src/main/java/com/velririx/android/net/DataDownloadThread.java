/*
 * Downloads one URL into a local file. It resumes from a given byte offset when the server answers
 * the Range request with 206, and splits the remaining bytes into segments handled by
 * DownloadThread workers. run opens the first connection, sizes the file, allocates segments once
 * and then blocks in a 500 ms progress loop until running turns false. Workers report through
 * DownloadThreadHandle, whose counters decide when all have paused or finished. Once all finish,
 * the file is checked against the server's MD5 header. updateTransferStatus receives 101 when a
 * run starts, 104 when verification passes or has no checksum, and 105 on failure.
 */
package com.velririx.android.net;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class DataDownloadThread extends DataTransfer {

	// Instance Variables
	private URL srcURL;

	private File dest;

	private String checksum;

	/**
	 * Stays Pending when the server sent no MD5 header, which finishedAction accepts as success.
	 */
	String verifyStatus = "Pending";

	private int threadCount;

	private DownloadThread[] threads;

	DownloadThreadHandle downloadHandle;

	private boolean resumeSupported;

	/**
	 * The file offset where this run starts. It is reset to 0 when the server ignores the range,
	 * and beginDownload overwrites it with the measured progress.
	 */
	private transient long startByte = 0;

	private transient RandomAccessFile randomDest;

	/**
	 * Changed only through DownloadThreadHandle. finished equal to threadCount marks completion,
	 * and paused equal to threadCount marks a full pause.
	 */
	private transient int connected, finished, paused;

	/**
	 * Set by terminateDownload so that addPaused deletes the file once every worker has paused.
	 */
	private transient boolean destroyed;

	public DataDownloadThread(int id, String url, int connections, String dest, long start) {
		super(id, url);

		// Zero or negative connection counts fall back to a single worker.
		if (connections > 0)
			this.threadCount = connections;
		else
			this.threadCount = 1;

		this.dest = new File(dest);
		// Creates missing parent directories so that RandomAccessFile can open the target later.
		if (!this.dest.getParentFile().exists()) {
			this.dest.getParentFile().mkdirs();
		}
		this.startByte = start;
		this.resumeSupported = true;

		downloadHandle = new DownloadThreadHandle();
	}

	public DataDownloadThread(int id, String url, int connections, String dest) {
		this(id, url, connections, dest, 0);
	}

	@Override
	public void pauseTransfer() {
		try {
			// 102: paused, 103: interrupted
			updateTransferStatus(resumeSupported ? 102 : 103);
			// Without range support a paused transfer could not continue, so it is torn down on a
			// separate thread instead.
			if (!resumeSupported) {
				new Thread() {
					@Override
					public void run() {
						interruptTransfer();
					}
				}.start();
			} else {
				pauseDownload();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void interruptTransfer() {
		terminateDownload();
		System.gc();
	}

	/**
	 * Executes download.
	 */
	@Override
	public void run() {
		running = true;

		updateTransferStatus(101);

		HttpURLConnection urlConn = null;
		int response = 0;

		try {
			srcURL = new URL(this.actionUrl);
			urlConn = (HttpURLConnection) this.srcURL.openConnection();
			urlConn.setRequestProperty("User-Agent", "NetFox");
			// Asks for everything from startByte on; a 206 reply means the server honoured the
			// range.
			urlConn.setRequestProperty("RANGE", "bytes=" + startByte + "-");
			urlConn.setRequestProperty("Ndinfo", getNdinfoValue());
			// An MD5 header, if present, becomes the checksum that beginVerification compares
			// against.
			checksum = urlConn.getHeaderField("MD5");
			response = urlConn.getResponseCode();

			resumeSupported = response == HttpURLConnection.HTTP_PARTIAL;
			// 不支持断点时服务器从头发送整个文件
			if (!resumeSupported) {
				threadCount = 1;
				startByte = 0;
			}
			String contentLength = urlConn.getHeaderField("Content-Length");
			length = contentLength == null ? -1 : Long.parseLong(contentLength);
			// A missing Content-Length becomes -1. That, or any status other than 200 or 206,
			// fails the run with reconnectionTimes set to -1, so no retry follows.
			if (length < 0 || (response != HttpURLConnection.HTTP_OK && response != HttpURLConnection.HTTP_PARTIAL)) {
				reconnectionTimes = -1;
				urlConn.disconnect();
				throw new SocketException("Empty HTTP response!" + "response: " + response + " getContentLength: " + length);
			}
			String size = toSizeString(length);
			System.err.print("size: " + size + " response: " + response);
			// Content-Length counts only the remaining bytes, so adding startByte gives the full
			// file size. Resuming at 1000 with Content-Length 4000 makes length 5000.
			length += startByte;
			// Segments are allocated only on the first run; a retry reuses the existing workers
			// and their offsets.
			if (threads == null)
				allocateThreads(urlConn);
			// Does not return until the progress loop in beginProgressUpdates ends.
			beginDownload();// 开始下载，多线程下载
		} catch (Exception e) {
			e.printStackTrace();
			running = false;
			System.out.println(" Exception reconnectionTimes: " + reconnectionTimes);
			// A retry sleeps one second, then resumeDownload starts run again on a new thread,
			// using up one reconnection.
			if (reconnectionTimes > 0) {
				try {
					Thread.sleep(1000);
					resumeDownload();// 尝试重连方法
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else {
				updateTransferStatus(105);
				// An HTTP status outside 200 and 206 is reported as the error; otherwise the
				// caught exception is.
				if (response != 0 && response != HttpURLConnection.HTTP_OK
						&& response != HttpURLConnection.HTTP_PARTIAL)
					throwException(response);
				else
					throwException(e);
				System.gc();
			}
		}
	}

	/**
	 * Allocate download to different threads, each thread downloads different
	 * part of source
	 */
	private void allocateThreads(URLConnection urlConn) throws MalformedURLException {
		threads = new DownloadThread[threadCount];
		// With length 5000, startByte 1000 and three threads, partSize is 1333 and the ranges are
		// 1000-2332, 2333-3665 and 3666-4999. The last segment always runs to length - 1 and takes
		// the remainder.
		long partSize = (length - startByte) / this.threadCount;

		int i;
		for (i = 0; i < threadCount - 1; ++i)
			threads[i] = new DownloadThread(this.srcURL, startByte + partSize * i, startByte + partSize * (i + 1) - 1);

		threads[i] = new DownloadThread(this.srcURL, startByte + partSize * i, length - 1);
		// 已打开的连接从 startByte 开始, 交给第一段
		threads[0].setFirstTouchConnection(urlConn);
	}

	private void beginDownload() throws IOException {
		// Mode rw keeps existing bytes, so data written before startByte stays in place.
		randomDest = new RandomAccessFile(dest, "rw");
		paused = 0;
		startTime = new Date();
		// Progress is measured before the worker counters are reset below, so startByte picks up
		// what earlier runs wrote.
		calculateCompleted();

		startByte = this.transferProgress;

		for (int i = 0; i < threadCount; ++i) {
			threads[i].setHandle(downloadHandle);
			threads[i].setDest(randomDest);

			threads[i].setCompleted(0);
			threads[i].startThread();
		}
		beginProgressUpdates();
	}

	/**
	 * Stops all downloads
	 */
	private synchronized void terminateDownload() {
		destroyed = true;
		updateTransferStatus(103);
		if (this.threads != null)
			pauseDownload();
		// The partial file is removed unless every worker finished.
		if (finished != threadCount && dest.exists())
			dest.delete();
		running = false;
	}

	/**
	 * Once all threads have finished, verifies the file and reports completion, or an error when
	 * the file fails the check
	 */
	private void finishedAction() {
		// Called on every handle event, but acts only when every worker has finished.
		if (finished == threadCount) {
			beginVerification();
			if (verifyStatus.equals("Success") || verifyStatus.equals("Pending")) {
				updateTransferStatus(104);
			} else {
				updateTransferStatus(105);
			}
		}
	}

	/**
	 * Pause all downloads
	 */
	private synchronized void pauseDownload() {
		// Only asks the workers to pause. running and the 102 status change later, in addPaused,
		// once paused reaches threadCount.
		if (running) {
			for (DownloadThread thd : threads) {
				thd.pauseThread();
			}
		}
	}

	/**
	 * Continue all downloads
	 */
	private synchronized void resumeDownload() {
		if (!running) {
			// When every worker had already finished, completion is reported again instead of
			// downloading.
			if (finished == threadCount) {
				calculateCompleted();
				finished = threadCount;
				resumeSupported = true;
				finishedAction();
				updateProgress();
			} else {
				destroyed = false;
				// destroyed is cleared so that a later full pause keeps the file.
				Thread t = new Thread(this);
				t.start();
			}
			reconnectionTimes--;
		}
	}

	private void calculateCompleted() {
		// Progress is the first segment's start plus each worker's completed count; a start of
		// 1000 with 500 and 700 completed gives 2200. Without workers the last value is kept.
		if (threads != null) {
			// 第一段之前的字节已在文件中
			this.transferProgress = threads[0].getStart();

			for (DownloadThread thd : threads) {
				this.transferProgress += thd.getCompleted();
			}
		}
	}

	private String toSizeString(long sz) {
		// Divides by 1024 at most three times, so 1536 becomes 1.50 KB.
		String sizeToShow = " Bytes";
		float f = sz;

		if (f >= 1024) {
			f = f / 1024;
			sizeToShow = " KB";
		}
		if (f >= 1024) {
			f = f / 1024;
			sizeToShow = " MB";
		}
		if (f >= 1024) {
			f = f / 1024;
			sizeToShow = " GB";
		}
		return String.format("%.2f %s", f, sizeToShow);
	}

	private void beginProgressUpdates() {
		try {
			// Polls every 500 ms until the handle or terminateDownload clears running.
			while (running) { // Make sure the download has not completed
				if (running)
					updateProgress();
				Thread.sleep(500);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recalculates progress and notifies the status listener
	 */
	synchronized private void updateProgress() {
		calculateCompleted();
		if (statusListener != null)
			statusListener.handleProgress(this.actionUrl, this.getProgress());
	}

	private void beginVerification() {
		// Verifies only once, and only when the server sent an MD5 header.
		if (checksum == null || !verifyStatus.equals("Pending"))
			return;
		String md5Str = MD5Util.getFileMD5String(dest);
		// The comparison is an exact, case-sensitive string match against the MD5 of the whole
		// file.
		if (checksum.equals(md5Str)) {
			verifyStatus = "Success";
		} else {
			verifyStatus = "Failed";
		}
	}

	@Override
	public float getProgress() {
		// A percentage of the full file size; a zero length gives 0 instead of dividing by zero.
		return length == 0 ? 0 : ((float) this.transferProgress / (float) this.length) * 100;
	}

	/**
	 * Shared by all workers. Its synchronized methods keep the connected, finished and paused
	 * counts consistent and run the end-of-pause and end-of-download steps.
	 */
	class DownloadThreadHandle {
		synchronized void addConnected() {
			connected++;
			finishedAction();
		}

		synchronized void addDisconnected() {
			connected--;
			finishedAction();
		}

		synchronized void addPaused() {
			connected--;
			paused++;
			finishedAction();
			// The last worker to pause ends the progress loop, reports 102, closes the file and
			// deletes it if the transfer was terminated.
			if (paused == threadCount) {
				connected = finished = 0;
				running = false;
				updateTransferStatus(102);

				try {
					randomDest.close();
					if (destroyed)
						dest.delete();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				System.gc();
			}
		}

		synchronized void addFinished() {
			connected--;
			finished++;
			// Progress is recomputed before threads is cleared below, because calculateCompleted
			// reads the worker array.
			updateProgress();
			finishedAction();

			if (finished == threadCount) {
				// With the workers cleared, a later run allocates fresh segments.
				threads = null;
				running = false;
				resumeSupported = true;
				try {
					randomDest.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				System.gc();
			}
		}

		boolean isResumeSupported() {
			return resumeSupported;
		}

	}

}
