/*
 * Runs doAction once on its own thread and reports the outcome to the Action through onSuccess or
 * onError. It then sleeps in steps of the Action's during value until its flag is set or the
 * summed sleep time exceeds a positive timeout.
 */
package com.velririx.android.concurrent;

import android.util.Log;

public class ActionThread extends Thread {

	private Action mAction;

	public ActionThread(Action action) {
		mAction = action;
	}

	public void run() {
		long persistTime = 0;
		try {
			doAction();
			mAction.onSuccess();
		} catch (Exception e) {
			mAction.onError("Exception");
		}
		try {
			while (!mAction.flag) {
				Log.e(getClass().getName(), "ActionThread sleep:"
						+ mAction.during);

				Thread.sleep(mAction.during);
				persistTime = persistTime + mAction.during;
				// A timeout of zero or less waits for the flag alone. With during 500 and timeout
				// 1200, the loop stops after the third sleep, when persistTime is 1500.
				if (mAction.timeout > 0 && persistTime > mAction.timeout) {// 大于对应执行的时间时，直接退出
					mAction.flag = true;
				}
			}
			Log.e(getClass().getName(), "stop ActionThread!");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * for extends class
	 */
	public void doAction() {
	}
}
