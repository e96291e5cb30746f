/*
 * Manages one reusable ProgressDialog tied to the context passed to init. showProcessDialog
 * creates the dialog on first use and reuses it for later messages and cancel settings.
 */
package com.velririx.android.ui.progress;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 等待框管理, 单例; 先以init设置显示等待框的界面
 */
@SuppressWarnings("deprecation")
public class ProgressDlgManager {

	protected static final Object LOCK = new Object();

	protected static ProgressDlgManager instance;

	protected Context mContext;

	private ProgressDialog mDialog;

	protected ProgressDlgManager() {
	}

	public void init(Context context) {
		mContext = context;
		// Dropping the old dialog makes the next show create one for the new context.
		mDialog = null;
	}

	public void showProcessDialog(String msg, boolean cancelable) {
		if (mDialog == null) {
			mDialog = new ProgressDialog(mContext);
		}
		mDialog.setMessage(msg);
		mDialog.setCancelable(cancelable);
		mDialog.show();
	}

	public boolean isDismiss() {
		// True when no dialog has been created yet or the existing one is hidden.
		return mDialog == null || !mDialog.isShowing();
	}

	/**
	 * 可在任意线程调用
	 */
	public void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}
}
