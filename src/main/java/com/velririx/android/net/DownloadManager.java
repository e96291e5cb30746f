/*
 * Keeps one DataTransfer per URL string in a static map and starts, pauses, interrupts or forgets
 * transfers by URL. createDownloadTask reuses a running transfer for the same URL. Otherwise it
 * builds a single-connection DataDownloadThread with an Ndinfo header value, starts it on a new
 * thread and registers it, and callers follow it through the TransferListener. The simpleDownload
 * variants bypass the map and copy a URL to a file on the calling thread.
 */
package com.velririx.android.net;

import android.content.Context;

import com.velririx.android.requestservice.util.PreferencesUtil;
import com.velririx.android.util.SystemUtil;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager {

	/**
	 * Entries stay after a transfer completes or fails; only interruptDownloadTask and
	 * removeTransferListener remove them.
	 */
	private static Map<String, DataTransfer> transferMap = new HashMap<String, DataTransfer>();

	/**
	 * 新建下载任务
	 * 
	 * @param urlStr
	 * @param fileName
	 * @param transferListener
	 * @throws Exception
	 */
	public static boolean createDownloadTask(Context context, String urlStr, String fileName, long startByte,
			TransferListener transferListener) throws Exception {
		boolean b = true;
		try {
			DataTransfer dataTransfer = transferMap.get(urlStr);
			// A stopped entry for the URL is replaced by a new transfer, so a finished or paused
			// download starts over from startByte.
			if (dataTransfer == null || !dataTransfer.isRunning()) {
				dataTransfer = new DataDownloadThread(0, urlStr, 1, fileName, startByte);
				dataTransfer.setNdinfoValue(getNdinfoValue(context));
				Thread t = new Thread(dataTransfer);
				t.start();
				transferMap.put(urlStr, dataTransfer);
			}
			// Set even on a reused transfer, replacing the previous listener.
			dataTransfer.setStatusListener(transferListener);
		} catch (Exception e) {
			e.printStackTrace();
			b = false;
		}
		// False only when setting up the task threw.
		return b;
	}

	/**
	 * 新建下载任务(支持断点续传)
	 * 
	 * @param urlStr
	 * @param fileName
	 * @param transferListener
	 * @throws Exception
	 */
	public static DataTransfer createDownloadTask(Context context, String urlStr, String fileName,
			TransferListener transferListener) throws Exception {
		// Resumes from the size of any existing file at fileName; with no file the download starts
		// at byte 0.
		long startByte = 0;
		File file = new File(fileName);
		if (file.exists())
			startByte = file.length();
		DataTransfer dataTransfer = null;
		try {
			dataTransfer = transferMap.get(urlStr);
			if (dataTransfer == null || !dataTransfer.isRunning()) {
				dataTransfer = new DataDownloadThread(0, urlStr, 1, fileName, startByte);
				dataTransfer.setNdinfoValue(getNdinfoValue(context));
				Thread t = new Thread(dataTransfer);
				t.start();
				transferMap.put(urlStr, dataTransfer);
			}
			dataTransfer.setStatusListener(transferListener); // 刷新状态
																// 按理只要下载进入一次
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If construction throws, this is whatever the map held for the URL, which may be null.
		return dataTransfer;
	}

	private static String getNdinfoValue(Context context) {
		// Joins the device code, package name, version name, device serial and MAC address with |
		// in that order.
		StringBuffer sb = new StringBuffer();
		sb.append(PreferencesUtil.getDeviceCode(context) + "|");
		sb.append(SystemUtil.getPackageName(context) + "|");
		sb.append(SystemUtil.getAppVersionName(context) + "|");
		sb.append(SystemUtil.getDeviceSN() + "|");
		sb.append(SystemUtil.getLocalMacAddress(context));
		return sb.toString();
	}

	/**
	 * 暂停下载任务
	 * 
	 * @param dataTransfer
	 */
	public static void pauseDownloadTask(final DataTransfer dataTransfer) {
		try {
			// Pauses on a new thread so the caller does not wait on the synchronized pause inside
			// the transfer.
			Thread t = new Thread() {
				@Override
				public void run() {
					dataTransfer.pauseTransfer();
				}
			};
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 暂停下载任务
	 * 
	 * @param urlStr
	 */
	public static void pauseDownloadTask(String urlStr) {
		try {
			DataTransfer dataTransfer = transferMap.get(urlStr);
			if (dataTransfer != null) {
				pauseDownloadTask(dataTransfer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 中断下载任务
	 * 
	 * @param urlStr
	 */
	public static void interruptDownloadTask(String urlStr) {
		try {
			DataTransfer dataTransfer = transferMap.get(urlStr);
			if (dataTransfer != null) {
				// Interrupts on the calling thread, then forgets the URL so that a later
				// createDownloadTask starts a new transfer.
				dataTransfer.interruptTransfer();
				transferMap.remove(urlStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断对应地址的下载任务是否存在
	 * 
	 * @param urlStr
	 * @return
	 */
	public static boolean isExistsDownloading(String urlStr) {
		// Counts any registered task that is not paused, including tasks that completed or failed
		// but are still in the map.
		DataTransfer dataTransfer = transferMap.get(urlStr);
		if (dataTransfer == null)
			return false;
		// 102: paused
		return dataTransfer.transferStatus != 102;
	}

	public static boolean isExistsDataTransfer(String urlStr) {
		DataTransfer dataTransfer = transferMap.get(urlStr);
		return dataTransfer != null;
	}

	public static void removeTransferListener(String key) {
		try {
			DataTransfer dataTransfer = transferMap.get(key);
			if (dataTransfer != null) {
				// Detaches the listener and forgets the URL without stopping the transfer, which
				// keeps running unobserved.
				dataTransfer.setStatusListener(null);
				transferMap.remove(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 简单的下载方式没有任何附加功能
	 */
	public static boolean simpleDownload(String urlStr,String local_path) throws Exception{
		return simpleDownload(new URL(urlStr), local_path);
	}
	
	/**
	 * 简单的下载方式没有任何附加功能
	 */
	public static boolean simpleDownload(URL url, String local_path) throws Exception {
		try { 
			System.out.println("simpleDownload begin: "+url);
			
			// Creates missing parent directories before copying.
			File f = new File(local_path);
			if (!f.getParentFile().exists()){
				f.getParentFile().mkdirs();
			}
			FileIOUtils.copyURLToFile(url, f);
			
			System.out.println("simpleDownload end: "+url);
			
			return true;
		} catch (Exception e) {
			// Errors are logged and rethrown, so the method either returns true or throws.
			e.printStackTrace();
			throw e;
		}
	}
	

	/**
	 * 简单的下载方式没有任何附加功能
	 */
	public static boolean simpleDownload(String urlStr, String local_temp_path, String clocal_path) throws Exception {
		try {
			URL url = new URL(urlStr);
			
			File f = new File(local_temp_path);
			if (!f.getParentFile().exists()){
				f.getParentFile().mkdirs();
			}
			
			// Downloads to the temporary path first and only then renames onto clocal_path,
			// returning whether the rename succeeded.
			FileIOUtils.copyURLToFile(url, f);

			if (f != null && f.exists()) {
				return f.renameTo(new File(clocal_path));
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	 
}
