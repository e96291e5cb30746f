/*
 * Callbacks a transfer uses to report progress, status codes and errors, each keyed by the
 * transfer's URL.
 */
package com.velririx.android.net;

/**
 * 传输状态监听
 */
public interface TransferListener {

	/**
	 * @param progress 进度百分比 0-100
	 */
	void handleProgress(String url, float progress);

	/**
	 * @param status 见 DataTransfer
	 */
	void handleStatus(String url, int status);

	void handleError(String url, Exception e);
}
