/*
 * Base adapter shared by the theme galleries. It owns the ImageLoader setup and display options,
 * the APK download manager and the download folder, and it drives each theme's download button
 * through a small set of states. downLoadApk picks the button's starting look from four cases: a
 * download is already running, the theme is this app, the theme is installed or already
 * downloaded, or none of these. It stores the resulting status on the topic. A click either starts
 * or resumes a download through startDownload, or opens or installs the theme through launchTheme.
 * Download callbacks are posted to the adapter's handler. Each one updates the topic first and
 * changes the button only if the button's tag still matches the position.
 */
package com.hd.kangaroo.thememarket.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.hd.kangaroo.thememarket.R;
import com.hd.kangaroo.thememarket.bean.NDNewTopic;
import com.hd.kangaroo.thememarket.util.Constant;
import com.hd.kangaroo.thememarket.widget.SlideOnePageGallery;
import com.velririx.android.base.ApkDownloadManager;
import com.velririx.android.base.DownloadRunnable;
import com.velririx.android.base.DownloadRunnable.OnDownloadListener;
import com.velririx.android.util.AppUtil;
import com.velririx.android.util.NetworkUtil;
import com.velririx.android.util.SDCardUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.List;

public class MyBaseAdapter extends BaseAdapter {
	
	public Context getContext() {
		return mContext;
	}

	private Context mContext;

	/**
	 * Process-wide loader instance. The constructor initializes it with the default configuration
	 * from the application context only if it is not already initialized.
	 */
	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	protected ApkDownloadManager mDownloadManager;
	/**
	 * Folder on external storage where APKs are saved; subclasses append the file name taken from
	 * each URL.
	 */
	protected String localPath;
	/**
	 * Failed loads show ic_error. Images are cached in memory and on disk and decoded as RGB_565,
	 * which uses two bytes per pixel instead of four.
	 */
	protected DisplayImageOptions options  = new DisplayImageOptions.Builder()
	.showImageOnFail(R.drawable.ic_error)
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.considerExifParams(true)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.build();
	/**
	 * Assigned by subclasses. onFinish searches it for the button tagged with the finished
	 * position, and skips that search while it is null.
	 */
	protected SlideOnePageGallery mGallery;
	/**
	 * Created in the constructor, so download callbacks run on the thread that built the adapter.
	 */
	private Handler handler;
	
	public MyBaseAdapter(Context context) {
		if (!mImageLoader.isInited()) {
			mImageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		mDownloadManager = ApkDownloadManager.getInstance(context);
		localPath = Environment.getExternalStorageDirectory() + "/themeLauncher/";
		mContext = context;
		handler = new Handler();
	}

	/**
	 * The base class acts as an empty adapter; subclasses override these four methods to serve
	 * their topic list.
	 */
	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	
	/**
	 * Depth-first search through view groups for the first Button whose tag is a String equal to
	 * tag. It returns null if no button matches.
	 */
	public static Button findButtonByStringTag(View view, String tag) {
		View child;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i=0; i<group.getChildCount(); i++) {
				child = group.getChildAt(i);
				Button button = findButtonByStringTag(child, tag);
				if (button != null) {
					return button;
				}
			}
		}
		else if (view instanceof Button) {
			Button button = (Button)view;
			Object objectTag = view.getTag();
			if (objectTag != null && objectTag instanceof String) {
				if (objectTag.equals(tag)) {
					return button;
				}
			}
		}
		
		return null;
	}
	protected void downLoadApk(final List<NDNewTopic> ndNewTopics, final String apkUrl,final String apkPath,final int position,final Button download){
		// These defaults describe a theme that has not been downloaded; the branches below replace
		// them.
		int downloadStatus = Constant.STATUS_DOWNLOAD_PREPARE;
		String tipsText = "点击下载";
		int imageBg = R.drawable.download_bg;
		System.out.println("downLoadApk");
		download.setTextColor(0xffe85606);
		// Finding a runnable for this URL and path means a download is already under way. The
		// button then shows the downloading state, and startDownload attaches a fresh listener
		// that updates this button.
		DownloadRunnable downloadRunnable = mDownloadManager.findDownloadRunnable(apkUrl, apkPath);
		if (downloadRunnable == null) {
			 String packageName = ndNewTopics.get(position).getPackageName();

			 // A theme whose package is this app is shown as being applied. Its status is APPLY,
			 // which the click handler ignores.
			 if (packageName.equals(mContext.getPackageName())) {
				 //如果是自身apk,显示正在应用主题
				 tipsText = "正在应用";
				 downloadStatus = Constant.STATUS_APPLY;
				 imageBg = R.drawable.downloading_press;
				 download.setTextColor(Color.WHITE);
			 } else {
				 // Either an installed package or a valid APK at apkPath counts as success, so a
				 // click applies or installs the theme instead of downloading it again.
				 if (AppUtil.checkAppInstall(getContext(), packageName) || AppUtil.checkingApkAvailable(getContext(), apkPath)) {
					 //如果订制的主题已经安装或已经下载了
					 downloadStatus = Constant.STATUS_DOWNLOAD_SUCCESS;
					 tipsText = "应用主题";
					 imageBg = R.drawable.downloading_bg;
					 download.setTextColor(Color.WHITE);
				 } 
			 }
		 }
		 else {
			 downloadStatus = Constant.STATUS_DOWNLOADING;
			 tipsText = "正在下载...";
			 imageBg = R.drawable.downloading_bg;
			 startDownload(ndNewTopics, apkUrl, apkPath, position, download);
		 }
		 download.setBackgroundResource(imageBg);
		 download.setText(tipsText);
		 // The status is kept on the topic, not the button, so it survives view reuse; it is the
		 // value the click handler reads.
		 ndNewTopics.get(position).setDownloadStatus(downloadStatus);
		 // The tag is the position as a string. Callbacks and findButtonByStringTag compare
		 // against it to tell whether this button still shows this topic.
		 download.setTag(position + "");
		 download.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					download.setTextColor(Color.WHITE);
				}	
				// Returning false lets the click still be delivered after the text color changes.
				return false;
			}
		});
		 download.setOnClickListener(new OnClickListener(){
			 
			 @Override
			 public void onClick(View arg0) {
				 int status = ndNewTopics.get(position).getDownloadStatus();
				 // The downloading and apply statuses fall through with no action, so repeated
				 // taps during a download do nothing.
				 if (status == Constant.STATUS_DOWNLOAD_PREPARE || status == Constant.STATUS_DOWNLOAD_FAILED) {  //未下载或下载已暂停
					 startDownload(ndNewTopics, apkUrl, apkPath, position, download);
				 }
				 else if (status == Constant.STATUS_DOWNLOAD_SUCCESS) {//已下载完毕
					 launchTheme(ndNewTopics.get(position).getPackageName(), ndNewTopics, apkUrl, apkPath, position, download);
				 }
			 }
       });
}
	/**
	 * A download starts only when both the network and the SD card are available. Otherwise a
	 * toast is shown and the topic's status stays as it was.
	 */
	private void startDownload(final List<NDNewTopic> ndNewTopics, final String apkUrl,final String apkPath,final int position,final Button download){
		 //如果网络不可用，提示
		 if (!NetworkUtil.isNetworkAvailable(mContext)) {
			 Toast.makeText(getContext(), "网络不可用，请检查网络连接设置", Toast.LENGTH_SHORT).show();
		 }
		 else if (!SDCardUtil.isSDCardAvailable()) {
			 Toast.makeText(getContext(), "存储已挂载，无法下载", Toast.LENGTH_SHORT).show();
		 }
		 else {
			 OnDownloadListener onDownloadListener = new OnDownloadListener() {
	
				 @Override
				 public void onStart() {
					 handler.post(new Runnable() {
						 public void run() {
							 // The status is updated even when the button now shows another topic,
							 // so the next bind shows the right state.
							 ndNewTopics.get(position).setDownloadStatus(Constant.STATUS_DOWNLOADING);
							 // 按钮已被复用给别的主题时不改它
							 if (!(position + "").equals(download.getTag()))
								 return;
							 download.setText("正在下载...");
							 download.setTextColor(Color.WHITE);
							 download.setBackgroundResource(R.drawable.downloading_bg);
						 }
					 });
				 }
	
				 @Override
				 public void onTerminate(DownloadRunnable downloadRunnable) {
					
				 }
	
				 @Override
				 public void onProgress(int progress) {
					 Log.e("MyBaseAdapter", "progress：" + progress);
				 }
	
				 @Override
				 public void onPause(DownloadRunnable downloadRunnable) {
					 handler.post(new Runnable() {
						 public void run() {
							 // A pause is stored as FAILED, which the click handler treats as
							 // resumable.
							 ndNewTopics.get(position).setDownloadStatus(Constant.STATUS_DOWNLOAD_FAILED);
							 if (!(position + "").equals(download.getTag()))
								 return;
							 download.setText("继续下载");
							 download.setBackgroundResource(R.drawable.download_bg);
						 }
					 });
				 }
	
				 @Override
				 public void onFinish(DownloadRunnable downloadRunnable, String remotePath, String localPath, String checksum) {
					 handler.post(new Runnable() {
						 public void run() {
							 ndNewTopics.get(position).setDownloadStatus(Constant.STATUS_DOWNLOAD_SUCCESS);
							 if(mGallery != null){
								 // The finished button is found by its tag instead of using
								 // download, because the captured button may now show a different
								 // position.
								 Button button = findButtonByStringTag(mGallery, position + "");
								 if (button != null) {
									 button.setText("应用主题");
									 button.setTextColor(Color.WHITE);
									 button.setBackgroundResource(R.drawable.downloading_bg);
								 }
							 } 
							 // Once a download finishes, the theme is opened or installed straight
							 // away, with no further tap.
							 launchTheme(ndNewTopics.get(position).getPackageName(), ndNewTopics, apkUrl, apkPath, position, download);
						 }
					 });
				 }
	
			 };
	
			 // If a download for this URL and path already exists, the new listener is handed to
			 // it; otherwise a new download is started with that listener.
			 DownloadRunnable downloadRunnable = mDownloadManager.findDownloadRunnable(apkUrl, apkPath);
			 if (downloadRunnable != null) {
				 downloadRunnable.setDownloadListener(onDownloadListener);
			 }
			 else {
				 mDownloadManager.start(apkUrl, apkPath, onDownloadListener, null);
			 }
		 }
	}
		
	/**
	 * Opens the theme if its package is installed. If not, it installs from apkPath when that file
	 * passes the APK check. If the file fails the check, it deletes the file, marks the topic
	 * FAILED and refreshes the list, so the button offers the download again.
	 */
	protected void launchTheme(String packageName, final List<NDNewTopic> ndNewTopics, final String apkUrl,final String apkPath, final int position,final Button download) {
		if (AppUtil.checkAppInstall(getContext(), packageName)) {
			 AppUtil.startApplication(getContext(), packageName);
		 }
		 else {
			if (!AppUtil.checkingApkAvailable(getContext(), apkPath)) {
				Toast.makeText(getContext(), "安装文件无效,请重新下载", Toast.LENGTH_SHORT).show();
				File file = new File(apkPath);
				file.delete();
				ndNewTopics.get(position).setDownloadStatus(Constant.STATUS_DOWNLOAD_FAILED);
				notifyDataSetChanged();
			}
			else {
				AppUtil.defaultInstallApp(getContext(), apkPath);
			}
		 }
	}
	
}
