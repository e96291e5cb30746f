/*
 * Downloads one byte range of a file on its own thread and writes it at the matching offset of a
 * RandomAccessFile shared with the other segments. The owner sets handle and dest before calling
 * startThread and may hand over a connection that is already open. It learns the outcome through
 * the handle's connected, paused, finished and disconnected calls. completed counts the bytes
 * written, so a paused segment resumes its ranged request at start + completed.
 */
package com.velririx.android.net;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

/**
 * 下载文件的一段[start, end], 写入共享的目标文件
 */
class DownloadThread implements Runnable {

	private URL url;
	private long start;
	private long end;
	/** 本段已完成的字节数 */
	private long completed;
	private volatile boolean paused;
	private URLConnection firstTouchConnection;
	private DataDownloadThread.DownloadThreadHandle handle;
	private RandomAccessFile dest;

	DownloadThread(URL url, long start, long end) {
		this.url = url;
		this.start = start;
		this.end = end;
	}

	/**
	 * 已打开的连接, 其数据从 start + completed 开始
	 */
	void setFirstTouchConnection(URLConnection connection) {
		firstTouchConnection = connection;
	}

	void setHandle(DataDownloadThread.DownloadThreadHandle handle) {
		this.handle = handle;
	}

	void setDest(RandomAccessFile dest) {
		this.dest = dest;
	}

	void setCompleted(long completed) {
		this.completed = completed;
	}

	long getCompleted() {
		return completed;
	}

	long getStart() {
		return start;
	}

	void startThread() {
		paused = false;
		new Thread(this).start();
	}

	void pauseThread() {
		paused = true;
	}

	public void run() {
		InputStream in = null;
		try {
			URLConnection conn = firstTouchConnection;
			// Cleared after use, so a restart opens a fresh ranged request instead of reusing a
			// stream that has already been read.
			firstTouchConnection = null;
			if (conn == null) {
				conn = url.openConnection();
				conn.setRequestProperty("RANGE", "bytes=" + (start + completed) + "-" + end);
			}
			in = conn.getInputStream();
			handle.addConnected();
			byte[] buf = new byte[8192];
			int len;
			// 首个连接一直发送到文件尾, 只读到本段末尾
			while (!paused && start + completed <= end && (len = in.read(buf, 0, (int) Math.min(buf.length, end - start - completed + 1))) != -1) {
				// Seek and write run under the file's lock, so another segment cannot move the
				// shared file pointer between the two calls.
				synchronized (dest) {
					dest.seek(start + completed);
					dest.write(buf, 0, len);
				}
				completed += len;
			}
			if (paused) {
				handle.addPaused();
			} else {
				handle.addFinished();
			}
		} catch (Exception e) {
			e.printStackTrace();
			handle.addDisconnected();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
