/*
 * A Handler bound to the main looper, so its messages run on the UI thread.
 */
package com.velririx.android.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * 适配器提供的主线程Handler: 后台生成的元素视图经它加入界面
 */
public class NDFlingHandler extends Handler {

	public NDFlingHandler() {
		super(Looper.getMainLooper());
	}
}
