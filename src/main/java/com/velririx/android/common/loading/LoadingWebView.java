/*
 * A WebView for a loading screen. init clears cookies, enables JavaScript, plugins and file
 * access, turns off caching and saved form data, and installs a chrome client and a JavaScript
 * bridge named injectedObject that reports the display size. A page signals that its script has
 * finished by calling alert("true"), which sets jsRunFinish. loadUrl reads the whole page and logs
 * every line before it loads it. An orientation change swaps the background drawable, notifies an
 * optional OnConfigurationChange listener and cycles onPause and onResume.
 */
package com.velririx.android.common.loading;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CacheManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velririx.android.R;
import com.velririx.android.util.Logger;
import com.velririx.android.util.SystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * 自定义WebView
 */
public class LoadingWebView extends WebView {

	private static final String TAG = LoadingWebView.class.getName();
	/**
	 * js执行完成
	 */
	private boolean jsRunFinish;
	Handler handler = new Handler();
	OnConfigurationChange onConfigurationChange;
	public LoadingWebView(Context context) {
		super(context);
		init(context);
	}

	public LoadingWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void init(Context context) {
		// 清除cookie
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		requestFocus();
		setSaveEnabled(false);

		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);

		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setAppCacheEnabled(false);
		webSettings.setPluginsEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDefaultTextEncodingName("UTF-8");

		// 网页背景
		setBackgroundColor(Color.TRANSPARENT);

		// This runs during construction, before setOnConfigurationChange can be called, so it only
		// sets the starting background and cycles pause and resume.
		onConfigurationChanged(getResources().getConfiguration());
		
		setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Only the exact message "true" sets the flag, and any other alert is only logged;
				// returning true after confirm() means no dialog is shown.
				if ("true".equals(message)) {
					jsRunFinish = true;
				}
				result.confirm();
				Logger.getInstance()
				.d(TAG, "js_alert:" + message);
				return true;
			}

			@Override
			public boolean onJsTimeout() {
				// When a script times out the flag is cleared, even if an earlier alert had set
				// it.
				jsRunFinish = false;
				return super.onJsTimeout();
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
			}

		});

		// The public methods of JsObject become callable from page scripts as injectedObject.
		addJavascriptInterface(new JsObject(),
				"injectedObject");

		setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * 先读取页面内容输出到日志，android_asset地址从类资源读取，再加载页面
	 */
	@Override
	public void loadUrl(String url) {
		BufferedReader reader = null;
		try {
			if(url.indexOf("android_asset") != -1) {
				reader = new BufferedReader(
						new InputStreamReader(getClass().getResourceAsStream(url.replace("file:///android_asset", "/assets"))));
			} else {
				// Other URLs are opened separately here, so the page is fetched once for logging
				// and again by the WebView.
				URL u = new URL(url);
				reader = new BufferedReader(
						new InputStreamReader(u.openStream()));

			}
			String line;
			while ((line = reader.readLine()) != null) {
				Logger.getInstance()
				.d(TAG, line + "\n");
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// This runs whether or not the logging read succeeded.
		super.loadUrl(url);
	}

	class JsObject {

		public boolean isLandscape() {
			int[] displaySize = SystemUtil.getDisplaySize(getContext());
			// A square display counts as portrait, because only a strictly wider display returns
			// true.
			return displaySize[0] > displaySize[1];
		}

		public int getWidth() {
			int[] displaySize = SystemUtil.getDisplaySize(getContext());
			return displaySize != null && displaySize.length >= 2 ? displaySize[0] : 0;
		}

		public int getHeight() {
			int[] displaySize = SystemUtil.getDisplaySize(getContext());
			return displaySize != null && displaySize.length >= 2 ? displaySize[1] : 0;
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// For any other orientation value the current background is kept, but the listener and the
		// pause/resume cycle still run.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setBackgroundResource(R.drawable.loading_back_land);
		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setBackgroundResource(R.drawable.loading_back_port);
		}
		
		if (onConfigurationChange != null) {
			onConfigurationChange.onConfigurationChanged(newConfig);
		}
		// Pausing and then resuming the view restarts it under the new configuration.
		onPause();
		onResume();
	}

	private void cleanCache() {
		// This deletes the entries at the top level of the WebView cache directory and then the
		// directory itself, and then deletes the two WebView databases by name.
		File file = CacheManager.getCacheFileBaseDir();
		if (file != null && file.exists() && file.isDirectory()) {
			for (File item : file.listFiles()) {
				item.delete();
			}
			file.delete();
		}

		getContext().deleteDatabase("webview.db");
		getContext().deleteDatabase("webviewCache.db");
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	public void setOnConfigurationChange(
			OnConfigurationChange onConfigurationChange) {
		this.onConfigurationChange = onConfigurationChange;
	}
	
	/**
	 * The listener gets the same Configuration after the background has been updated.
	 */
	public static interface OnConfigurationChange{
		public void onConfigurationChanged(Configuration newConfig);
	}
}
