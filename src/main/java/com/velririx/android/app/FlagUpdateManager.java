/*
 * Checks a server for a newer APK of the host app, downloads it, verifies it and starts
 * installation, all from a background UpdateThread started by checkUpadatePackage. That thread
 * polls plain boolean fields once per second, and the host drives it by calling
 * showDownloadDialog, showUpdateDialog and the dialog buttons, which set those same fields from
 * the UI thread. Dialog work is posted through a Handler created with the singleton, so
 * getInstance must first run on a thread with a Looper. Outcomes are reported through the optional
 * Response callback.
 */
package com.velririx.android.app;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.velririx.android.base.ApkDownloadManager;
import com.velririx.android.base.DownloadRunnable;
import com.velririx.android.net.DownloadManager;
import com.velririx.android.net.TransferListener;
import com.velririx.android.ui.dialog.StandardAlertDialog;
import com.velririx.android.ui.tip.NDToast;
import com.velririx.android.util.AppUtil;
import com.velririx.android.util.CRC32;
import com.velririx.android.util.DeviceTokenUtil;
import com.velririx.android.util.FileUtil;
import com.velririx.android.util.Log;
import com.velririx.android.util.Logger;
import com.velririx.android.util.SystemUtil;

import java.io.File;
import java.net.URLEncoder;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class FlagUpdateManager {

	private static final String LOG_TAG = FlagUpdateManager.class.getName();
	/** 更新服务器地址, 系统属性 velririx.update.server 可指定 */
	private static final String UPDATE_URL = System.getProperty("velririx.update.server", "http://update.example") + "/check?app=";
	public static final String DEFAULT_INSTALL = "com.android.AutoInstallFlash.INSTALL";
	public static final String KEY_INSTALL = "key_install";
	public static final String DEFAULT_UNINSTALL = "com.android.AutoInstallFlash.UNINSTALL";
	public static final String KEY_UNINSTALL = "key_uninstall";
	private Context mContext;
	private String mAppId;
	private String mCurrentVersion; 
	private boolean isDownload; // 是否下载更新
	private boolean isUpdate; // 是否展示更新界面
	private boolean required; // 是否强制更新
	private Response mResponse;
	private boolean lastCheckStatus;  // 最后一次的检查状态
	/**
	 * Kept from the most recent server answer, even when that answer led to no update.
	 */
	private SyssoftInfo lastCheckSyssoftInfo;

	// 是否展示软件信息对话框
	private boolean isShowUpdateDialog;
	// 是否展示下载对话框
	private boolean isShowDownloadDialog;
	private boolean isNext; // 是否下次再提示
	private File file;
	private boolean finishDownload;
	
	/**
	 * Only consulted by installApp; checkUpadatePackage resets it, so it must be set after each
	 * check starts.
	 */
	private boolean silentAtFinishDownload;
	private boolean isInstallStart;

	/**
	 * Releases the update thread waiting at the download prompt; dismissing an existing dialog
	 * lets the next polling pass recreate it for the new context.
	 */
	public void showDownloadDialog(Context context){
		mContext=context;
		isShowDownloadDialog=true;
		if(downloadDialog != null){
			try{
				downloadDialog.dismiss();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public boolean getLastCheckStatus(){
		return lastCheckStatus;
	}
	
	public SyssoftInfo getLastCheckSyssoftInfo(){
		return lastCheckSyssoftInfo;
	}
	public void showUpdateDialog(Context context){
		mContext=context;
		isShowUpdateDialog=true;
	}

	public boolean isDownload() {
		return isDownload;
	}

	public boolean isUpdate() {
		return isUpdate;
	}

	public void setSilentAtFinishDownload(boolean silentAtFinishDownload) {
		this.silentAtFinishDownload = silentAtFinishDownload;
	}
	
	/**
	 * Acts only once updateApp has verified the file and set isInstallStart; the path is sent as a
	 * one-element array extra on a broadcast.
	 */
	public void startSilentInstall(Context context) {
		if (isInstallStart && file!=null) {
			Intent intent = new Intent();
			intent.setAction(DEFAULT_INSTALL);
			intent.putExtra(KEY_INSTALL, new String[] { file.getAbsolutePath()});
			context.sendBroadcast(intent);
		}
	}
	public static void startSilentInstall(Context context, String path) {
		Intent intent = new Intent();
		intent.setAction(DEFAULT_INSTALL);
		intent.putExtra(KEY_INSTALL, new String[] { path });
		context.sendBroadcast(intent);
	}
	public boolean isInstallStart(){
		return isInstallStart;
	}

	public void checkUpadatePackageUnSilent(Context context, String key, String localVersionName,Response response) {
		this.checkUpadatePackageUnSilent(context, key, localVersionName, null, response);
	}
	/**
	 * Marks the check as user-initiated: updateApp then clears the server's required flag and
	 * shows the up-to-date toast. Nothing in this class sets required back to false.
	 */
	public void checkUpadatePackageUnSilent(Context context, String key, String localVersionName, TransferListener listener, Response response) {
		required = true;
		mResponse = response;
		this.checkUpadatePackage(context, key, localVersionName,UPDATE_URL);
	}
	public void checkUpadatePackage(Context context, String key, String localVersionName){
		this.checkUpadatePackage(context, key, localVersionName,UPDATE_URL);
	}
	/**
	 * Every flag is reset before a new thread starts. Interrupting the previous thread makes its
	 * pending sleep throw, so it ends through UpdateThread's catch and reports an error.
	 */
	public void checkUpadatePackage(Context context, String key, String localVersionName,String baseUrl) {
		try{
			mContext = context;
			mAppId = key;
			mCurrentVersion = localVersionName;
			mBaseUrl = baseUrl;
			isShowDownloadDialog = false;
			isDownload = false;
			lastCheckStatus = false;
			isShowUpdateDialog = false;
			isUpdate = false;
			finishDownload = false;
			isInstallStart = false;
			silentAtFinishDownload = false;
			if (updateThread != null)
				updateThread.interrupt();
			updateThread = new UpdateThread();
			updateThread.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private static FlagUpdateManager instance;
	private static final Object LOCK = new Object();
	private String mBaseUrl;
	private Handler handler;
	private UpdateThread updateThread;
	private StandardAlertDialog downloadDialog;
	private static DefaultHttpClient httpClient;
	
	/**
	 * Handler() binds to the calling thread's Looper, so every posted dialog or toast runs on the
	 * thread that first called getInstance.
	 */
	private FlagUpdateManager() {
		handler = new Handler();
	};

	/**
	 * Instance and shared HTTP client are created lazily under LOCK, so concurrent first calls
	 * build only one of each.
	 */
	public static FlagUpdateManager getInstance() {
		synchronized (LOCK) {
			if (instance == null)
				instance = new FlagUpdateManager();
			if (httpClient == null) {
				SchemeRegistry supportedSchemes = new SchemeRegistry();

				SocketFactory sf = PlainSocketFactory.getSocketFactory();

				supportedSchemes.register(new Scheme("http", sf, 80));
				supportedSchemes.register(new Scheme("https",
						SSLSocketFactory.getSocketFactory(), 443));
				// Connection attempts give up after 3 seconds, reads after 60 seconds, and
				// redirects are not followed.
				HttpParams httpParams = new BasicHttpParams();
				// 设置是否检查连接是否正常
				HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
				// 设置请求超时时间
				HttpConnectionParams.setConnectionTimeout(httpParams,
						3 * 1000);
				// 设置读内容的超时时间
				HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);
				HttpConnectionParams.setSocketBufferSize(httpParams, 8 * 1024);
				HttpClientParams.setRedirecting(httpParams, false);
				// A thread-safe connection manager lets the single static client serve several
				// threads at once.
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(
						httpParams, supportedSchemes);

				httpClient = new DefaultHttpClient(ccm, httpParams);
			}
			return instance;
		}
	}

	/**
	 * requestUrl
	 * @param deviceToken
	 * @throws Exception
	 */
	public void updateApp(String deviceToken) throws Exception {
		// The request is built from mBaseUrl, so checkUpadatePackage must have set it before this
		// runs.
		String mUrl = mBaseUrl + URLEncoder.encode(SystemUtil.getNewAppId(mAppId), "utf-8") + "&token=" + URLEncoder.encode(deviceToken, "utf-8");
		Logger.getInstance().e(getClass().getName(),"update url:"+mUrl);
		final SyssoftInfo syssoftInfo = requestServer(mUrl);
		lastCheckSyssoftInfo=syssoftInfo;
		// requestServer yields null when the app object lacks a version, checksum or download
		// link.
		if (syssoftInfo == null || syssoftInfo.getVersionId() == null)
			return;
		// A user-initiated check never takes the forced path, so the download prompt is always
		// shown and installApp never installs silently.
		if(required && syssoftInfo.required){
			syssoftInfo.required=false;
		}
		
		Logger.getInstance().e(getClass().getName(), "serverVersion:"+syssoftInfo.versionId);
		Logger.getInstance().e(getClass().getName(), "localVersion:"+mCurrentVersion);
		boolean flag=AppUtil.canBeUpdate(syssoftInfo.getVersionId(), mCurrentVersion);
		Log.debug(LOG_TAG, "flag:"+flag);
		if (flag) {
			lastCheckStatus = true;
			// For example, app id x and version 1.2.0 give data/flag/x/1.2.0.apk under external
			// storage.
			file = new File(Environment.getExternalStorageDirectory()
					+ "/data/flag/" + mAppId + "/" + syssoftInfo.versionId
					+ ".apk");

			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			
			// A file already on disk whose CRC32 equals the server checksum counts as downloaded,
			// skipping both prompt and download.
			if (file.exists() && (!file.exists()||syssoftInfo.checksum.equals(CRC32.digest(file)))) {
				finishDownload = true;
			} else {
				// The prompt is skipped only when an installer is available and the update is
				// required.
				if(!(AppUtil.isInstallerAvailable(mContext)&&syssoftInfo.required)){
					//提示用户下载以及下载的版本新旧
					while(!isShowDownloadDialog){
						Thread.sleep(1000);
					}
					
					isNext = false;
					// createDownloadDialog is reposted every second; its isShowing check keeps one
					// dialog, and it ends the loop by setting isDownload or isNext.
					while (!isDownload) {
						if (isNext){
							if(mResponse != null)
								mResponse.error("updateApp(deviceToken)");
							return;
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								createDownloadDialog(mContext, syssoftInfo);
							}
						});
						Thread.sleep(1000);
					}
				}
				ApkDownloadManager apkDownloadManager = ApkDownloadManager
						.getInstance(mContext);
				// The listener runs outside this loop; onFinish sets finishDownload only after the
				// checksum matches, otherwise it deletes the file and interrupts this thread so
				// the wait below throws.
				apkDownloadManager.start(syssoftInfo.download, file.getAbsolutePath(), new DownloadRunnable.OnDownloadListener() {

							@Override
							public void onTerminate(DownloadRunnable dRunnable) {
							}

							@Override
							public void onStart() {

							}

							@Override
							public void onProgress(int progress) {
								Log.debug(getClass().getName(),
										"progress:" + progress);
							}

							@Override
							public void onPause(DownloadRunnable dRunnable) {
								FlagUpdateManager.this.updateThread.interrupt();
							}

							@Override
							public void onFinish(DownloadRunnable dRunnable,
									String remotePath, String filePath,
									String creationTime) {
								if(syssoftInfo.checksum.equals(CRC32.digest(FlagUpdateManager.this.file))){
									finishDownload = true;
									Log.debug(getClass().getName(),
											"handler send download finish！");
									DownloadManager.removeTransferListener(syssoftInfo.download);
								}else{
									file.delete();
									FlagUpdateManager.this.updateThread.interrupt();
								}

							}
						}, null);
			}

			// Released by either the cached-file check above or a verified onFinish; an interrupt
			// ends the wait with an exception.
			while (!finishDownload) {
				Thread.sleep(1000);
			}
			
			if(mResponse != null)
				mResponse.downloadSuccess();
			
			// Waits until the host calls showUpdateDialog before any installation starts.
			while(!isShowUpdateDialog){
				Thread.sleep(1000);
			}
			
			// 只安装本应用的更新包: 同包名的更新由系统校验签名, 他人的包或被换掉的文件不安装
			PackageInfo archive = mContext.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
			// Null when the file cannot be parsed as an APK, which is treated like a foreign
			// package.
			if (archive == null || !mContext.getPackageName().equals(archive.packageName)) {
				file.delete();
				throw new Exception("not an update of " + mContext.getPackageName());
			}
			isInstallStart = true;
			Logger.getInstance().e(getClass().getName(), "finishDownload!&&receiveUserAction");
			installApp(file, syssoftInfo);
		} else {
			// No update applies, so any cached APKs for this app id are deleted.
			FileUtil.delDir(Environment.getExternalStorageDirectory() + "/data/flag/" + mAppId);
			// The toast appears only for user-initiated checks and versions like 2.10.3 or
			// 2024-01-31; 2.10 matches neither pattern.
			if (!TextUtils.isEmpty(syssoftInfo.versionId)
					&& (syssoftInfo.versionId.matches("\\d+\\.\\d+\\.\\d+") || syssoftInfo.versionId.matches("\\d{4}-\\d{2}-\\d{2}"))
					&& required) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						NDToast.makeTextShow(mContext, "已经是最新版本！", Toast.LENGTH_LONG);
					}
				});
			}
		}
	}
	private void installApp(File file, final SyssoftInfo syssoftInfo) {
		// Silent install needs a required update, silentAtFinishDownload set, and either the
		// package-name and checkAppType test or an available installer; otherwise the system
		// installer opens.
		if(syssoftInfo.required&&this.silentAtFinishDownload&&((mContext.getPackageName().equals("com.nduolai.flag.sysguard")&&6==AppUtil.checkAppType(mContext, mContext.getPackageName()))||AppUtil.isInstallerAvailable(mContext)))
			FlagUpdateManager.this.startSilentInstall(mContext);
		else{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()),
					"application/vnd.android.package-archive");
			// NEW_TASK is needed because mContext may be a Service or application context rather
			// than an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Runs on the handler thread. Any Throwable while building or showing the dialog sets
	 * isDownload, so the waiting thread goes on to download.
	 */
	private void createDownloadDialog(final Context context,
			final SyssoftInfo syssoftInfo) {
		try{
		if (downloadDialog != null && downloadDialog.isShowing()) {
			Logger.getInstance().e(getClass().getName(), "isShowing");
		} else {
			// A download of the same link already running counts as consent, so no dialog is
			// shown.
			if(DownloadManager.isExistsDownloading(syssoftInfo.download)){
				isDownload=true;
				return;
			}
			if(context instanceof Activity){
				Activity activity=(Activity)context;
				// A finishing Activity cannot show a dialog, so the update is postponed through
				// isNext.
				if(activity.isFinishing()){
					isNext=true;
					Logger.getInstance().e(getClass().getName(), "activity.isFinishing()");
					if (downloadDialog != null)
						downloadDialog.dismiss();
					return;
				}
			}
			 StandardAlertDialog.Builder builder = new StandardAlertDialog.Builder(context);
			builder.setTitle("检测到新版本");
			builder.setMessage(getAppMessage(context,syssoftInfo.versionId ,syssoftInfo.imprint));
			builder.setPositiveButton("下载并安装",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isDownload=true;

						}
					});
			builder.setNegativeButton("下次再说",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FlagUpdateManager.this.isNext = true;
						}
					});

			downloadDialog = builder.create();
			// A Service has no window token, so the dialog is raised as a system alert window.
			if (context != null && context instanceof Service) {
				downloadDialog.getWindow()
						.setType(
								(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
			}
			downloadDialog.show();
		}
		}catch(Throwable e){
			isDownload=true;
			e.printStackTrace();
			
		}
	}

	/**
	 * Builds the label, " v", version and a header, then the release notes if present; on failure
	 * returns whatever was appended so far, possibly empty.
	 */
	private static String getAppMessage(Context mContext, String versionId, String version_tips) {
		StringBuffer appmessage = new StringBuffer();
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
			appmessage.append(pi.applicationInfo.loadLabel(pm).toString())
					.append(" v").append(versionId).append("版本:\n\n");
			if (!TextUtils.isEmpty(version_tips))
				appmessage.append(version_tips);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return appmessage.toString();
	}

	/**
	 * 从服务器读取更新消息并进行分析
	 * 
	 */
	private static SyssoftInfo requestServer(String mUrl) throws Exception {
		try {
			String updateMessgeJson=FileUtil.downloadToStringEncode(mUrl, "utf-8");
			Log.debug(FlagUpdateManager.class.getName(), "updateMessgeJson:"
					+ updateMessgeJson);
			JSONObject appObject = new JSONObject(updateMessgeJson)
					.getJSONObject("app");
			SyssoftInfo syssoftInfo = new SyssoftInfo();
			if (appObject != null) {
				syssoftInfo.versionId = appObject.getString("version");
				syssoftInfo.publishTime = appObject.getString("issuedate");
				syssoftInfo.download = appObject.getString("download");
				syssoftInfo.checksum = appObject.getString("checksum");
				syssoftInfo.imprint = appObject.getString("imprint");
				syssoftInfo.filelength = appObject.getString("filelength");
				syssoftInfo.required = appObject.getBoolean("required"); // 处理是否强制更新
			}
			// A version, checksum and download link are all required, since updateApp compares,
			// verifies and fetches with them.
			if (TextUtils.isEmpty(syssoftInfo.versionId)|| TextUtils.isEmpty(syssoftInfo.checksum)||TextUtils.isEmpty(syssoftInfo.download)) {
				syssoftInfo = null;
			}
			return syssoftInfo;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * An empty device token ends the check with an error instead of a request.
	 */
	class UpdateThread extends Thread {
		@Override
		public void run() {
			try {
				String deviceToken = DeviceTokenUtil.requestDeviceId(mContext);

				if (!TextUtils.isEmpty(deviceToken)) {
					updateApp(deviceToken);
					Logger.getInstance().e(LOG_TAG,"设备Token::->"+ deviceToken);
				} else {
					if(mResponse != null)
						mResponse.error("token is empty!");
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(mResponse != null)
					mResponse.error("updateApp(deviceToken)");
			}
		}

	}

	/**
	 * error receives a short message on failure or when the user postpones; downloadSuccess fires
	 * once a verified file is ready, before installation.
	 */
	public interface Response {
		public void error(String msg);

		public void downloadSuccess();
	}

	/**
	 * Filled only by requestServer; updateApp may clear required for user-initiated checks.
	 */
	public static class SyssoftInfo {
		String versionId;
		String publishTime;
		String download;
		String checksum;
		String imprint;
		String filelength;
		boolean required;

		public String getVersionId() {
			return versionId;
		}
	}

}
