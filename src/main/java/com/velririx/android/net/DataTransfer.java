/*
 * Base class for a runnable transfer task identified by an id and a URL. Subclasses count length
 * and progress in bytes and change transferStatus through updateTransferStatus, so the listener
 * hears every change. Failures go through throwException, which wraps a non-OK HTTP code in an
 * IOException before passing it on. With no listener set, the status still updates but errors
 * reach no one.
 */
package com.velririx.android.net;

import java.util.Date;

/**
 * 数据传输任务
 * 
 * transferStatus: 101 传输中, 102 暂停, 103 中断, 104 完成, 105 出错
 */
public abstract class DataTransfer implements Runnable {

	protected int id;

	protected String actionUrl;

	protected volatile boolean running;

	/** 总长度(字节) */
	protected long length;

	/** 已完成(字节) */
	protected long transferProgress;

	/** 剩余重连次数 */
	protected int reconnectionTimes;

	protected Date startTime;

	/**
	 * Volatile, so a thread reading the status sees the latest value written by the transfer
	 * thread.
	 */
	protected volatile int transferStatus;

	protected TransferListener statusListener;

	private String ndinfoValue;

	public DataTransfer(int id, String url) {
		this.id = id;
		this.actionUrl = url;
	}

	protected void updateTransferStatus(int status) {
		transferStatus = status;
		if (statusListener != null)
			statusListener.handleStatus(actionUrl, status);
	}

	/**
	 * 服务器返回的错误码
	 */
	protected void throwException(int responseCode) {
		throwException(new java.io.IOException("HTTP response " + responseCode));
	}

	protected void throwException(Exception e) {
		if (statusListener != null)
			statusListener.handleError(actionUrl, e);
	}

	public String getNdinfoValue() {
		return ndinfoValue;
	}

	public void setNdinfoValue(String ndinfoValue) {
		this.ndinfoValue = ndinfoValue;
	}

	public void setStatusListener(TransferListener statusListener) {
		this.statusListener = statusListener;
	}

	public boolean isRunning() {
		return running;
	}

	public abstract void pauseTransfer();

	public abstract void interruptTransfer();

	/**
	 * @return 进度百分比 0-100
	 */
	public abstract float getProgress();
}
