/*
 * Resumes an HTTP download into a local file. run() sends a GET whose Range header starts at the
 * file's current length, writes the body at that offset through a RandomAccessFile, and reports
 * start, progress, finish, pause and termination through OnDownloadListener. The setters must be
 * called before run(), and both paths are required. While the body is read, a second thread polls
 * the file size once a second as long as the shared volatile flag is true. On every exit the
 * runnable removes itself from the manager's downloadRunnables list while holding that list's
 * lock.
 */
package com.velririx.android.base;

import android.content.Context;
import android.text.TextUtils;

import com.velririx.android.util.DeviceTokenUtil;
import com.velririx.android.util.NDConfigure;
import com.velririx.android.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

public class DownloadRunnable implements Runnable {

	private RandomAccessFile dest;
	private File mLocalFile;
	/**
	 * run() sets this to false when the body is done and again on every exit, and the progress
	 * thread stops when it sees false; nothing sets it back to true, so an instance reports
	 * progress for one run only.
	 */
	private volatile boolean flag = true;
	/**
	 * Expected total size, which is the bytes already on disk plus the response's content length;
	 * it stays zero until a response arrives, and getProgress reports 0 in that case.
	 */
	private long mLength;
	private long start;

	protected String mRemotePath;
	protected String mLocalPath;
	protected OnDownloadListener mDownloadListener;
	protected String mNdinfo;
	protected String mChecksum;

	protected ApkDownloadManager apkDownloadManager;

	private Object obj;
	private Context mContext;

	public DownloadRunnable(Context mContext) {
		this.mContext = mContext;
	}

	public void setRemotePath(String mRemotePath) {
		this.mRemotePath = mRemotePath;
	}

	public void setLocalPath(String mLocalPath) {
		this.mLocalPath = mLocalPath;
	}

	public void setDownloadListener(OnDownloadListener mDownloadListener) {
		this.mDownloadListener = mDownloadListener;
	}

	public void setNdinfo(String mNdinfo) {
		this.mNdinfo = mNdinfo;
	}

	public void setChecksum(String mChecksum) {
		this.mChecksum = mChecksum;
	}

	public void run() {
		try {
			HttpGet getRequest = new HttpGet(mRemotePath);
			HttpResponse response = null;
			InputStream in = null;
			try {

				mLocalFile = new File(mLocalPath);
				if (!mLocalFile.getParentFile().exists()) {
					mLocalFile.getParentFile().mkdirs();
				}

				if (mDownloadListener != null) {
					mDownloadListener.onStart();
				}

				// This is the resume offset; a partial file of 4096 bytes produces "Range:
				// bytes=4096-".
				start = mLocalFile.length();

				dest = new RandomAccessFile(mLocalPath, "rw");

				StringBuffer feature = new StringBuffer();
				feature.append(DeviceTokenUtil.requestDeviceId(mContext) + "|");
				feature.append(SystemUtil.getPackageName(mContext) + "|");
				feature.append(SystemUtil.getAppVersionName(mContext) + "|");
				feature.append(SystemUtil.getDeviceSN() + "|");
				feature.append(SystemUtil.getLocalMacAddress(mContext) + "|");
				feature.append(NDConfigure.getSVN_URL() + "|");
				feature.append(NDConfigure.getSVN_VERSION());

				// The feature string is built on every run, but it is only sent when no Ndinfo was
				// set, and once stored here later runs reuse it.
				if (mNdinfo == null)
					setNdinfo(feature.toString());

				getRequest
						.setHeader("Ndinfo", mNdinfo == null ? feature
								.toString() : mNdinfo);
				getRequest.setHeader("Range", "bytes=" + start + "-");

				response = DeviceTokenUtil.getHttpClient()
						.execute(getRequest);

				StatusLine status = response.getStatusLine();
				int statusCode = response.getStatusLine().getStatusCode();
				// Any 1xx or 2xx status is handled as a body to write.
				if (statusCode / 100 < 3) {
					// 服务器未按Range回应时返回的是整个文件, 从头写
					if (statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
						start = 0;
						dest.setLength(0);
					}
					// For example, resuming at 4096 with a content length of 6000 gives 10096.
					mLength = (start + response
                            .getEntity().getContentLength());
					// 设置进度条线程
					Thread progressThread = new Thread() {
						@Override
						public void run() {

							try {
								while (flag) {
									if (mLocalFile != null && mLength != 0
											&& mDownloadListener != null) {
										// The product is computed in long before the cast to int,
										// so 5048 bytes of 10096 gives 50 without overflow.
										int current = (int) (mLocalFile.length() * 100 / mLength);
										mDownloadListener
												.onProgress(current);
									}
									Thread.sleep(1000);
								}
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
					};
					progressThread.start();

					in = response.getEntity().getContent();
					byte[] bytes = new byte[1024];
					int len;
					// 循环写入本地文件
					while ((len = in.read(bytes)) != -1) {
						// start advances by each chunk, so it both positions the writes and counts
						// the bytes written.
						dest.seek(start);
						dest.write(bytes, 0, len);
						start += len;
					}
					flag = false;
					if (mDownloadListener != null) {
						mDownloadListener.onProgress(100);
						mDownloadListener.onFinish(this, mRemotePath,
								mLocalPath, mChecksum);
					}
				} else if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY
						|| statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
					// A 302 or 416 response is reported as complete without reading any body; a
					// 416 arrives when the Range start is already at or past the end of the file.
					if (mDownloadListener != null) {
						mDownloadListener.onProgress(100);
						mDownloadListener.onFinish(this, mRemotePath,
								mLocalPath, mChecksum);
					}
				} else {
					System.err.println("Method failed: " + status);

					// Any other status ends up in the outer catch, which reports onPause.
					throw new Exception();
				}
			} finally {
				// The finally block runs before the outer catch, so a failed download reports
				// onTerminate first and then onPause.
				flag = false;
				if (getRequest != null) {
					getRequest.abort();
				}
				if (dest != null) {
					dest.close();
				}
				if (in != null) {
					in.close();
				}
				if (apkDownloadManager != null) {
					synchronized (apkDownloadManager.downloadRunnables) {
						apkDownloadManager.downloadRunnables.remove(this);
					}
				}
				if (mDownloadListener != null) {
					mDownloadListener.onTerminate(this);
				}
			}
		} catch (Exception e) {
			if (mDownloadListener != null) {
				mDownloadListener.onPause(this);
			}
			e.printStackTrace();
		}

	}

	/**
	 * 暂停
	 */
	public void pause() {

		// Closing the file while run() is still looping makes the next seek or write throw an
		// IOException, and run() then cleans up and reports onPause.
		if (dest != null) {
			try {
				dest.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o == null || !(o instanceof DownloadRunnable))
			return false;
		DownloadRunnable dr = (DownloadRunnable) o;
		// Two runnables are equal only when both paths are non-empty and match, so remove(this) on
		// the manager's list can drop another runnable that has the same paths.
		return !TextUtils.isEmpty(mRemotePath) && mRemotePath.equals(dr.mRemotePath)
				&& !TextUtils.isEmpty(mLocalPath) && mLocalPath.equals(dr.mLocalPath);
	}

	public void removeFromManager() {
		if (apkDownloadManager != null) {
			synchronized (apkDownloadManager.downloadRunnables) {
				apkDownloadManager.downloadRunnables.remove(this);
			}
		}
	}

	public int getProgress() {
		if (mLength <= 0) {
			return 0;
		}
		return (int) (mLocalFile.length() * 100 / mLength);
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public Object getObj() {
		return obj;
	}

	/**
	 * During a successful run the callbacks arrive in the order onStart, onProgress (repeatedly),
	 * onFinish, onTerminate.
	 */
	public interface OnDownloadListener {
		abstract void onStart();

		abstract void onProgress(int progress);

		abstract void onPause(DownloadRunnable mDownloadRunnable);

		abstract void onFinish(DownloadRunnable mDownloadRunnable,
				String remotePath, String localPath, String checksum);

		abstract void onTerminate(DownloadRunnable mDownloadRunnable);
	}

}
