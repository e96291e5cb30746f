/*
 * Drives a StepAction on its own thread. It runs doStepAction only when isInvalid returns true and
 * otherwise marks the action done at once. Each round it calls throughFlag and sleeps, until the
 * flag is set or a positive timeout is passed. It ends with finishAction unless a sleep is
 * interrupted.
 */
package com.velririx.android.concurrent;

import android.util.Log;

public class ListenerThread extends Thread {

	private StepAction mStepAction;

	public ListenerThread(StepAction stepAction) {
		mStepAction = stepAction;
	}

	public void run() {
		try {
			if (mStepAction.isInvalid()) {
				mStepAction.doStepAction();
			} else {
				mStepAction.flag = true;
			}

			long persistTime = 0;
			// throughFlag runs before each sleep, but the flag is checked again only after the
			// sleep has finished.
			while (!mStepAction.flag) {
				mStepAction.throughFlag();

				Log.e(getClass().getName(), "ListenerThread sleep:"
						+ mStepAction.during);
				Thread.sleep(mStepAction.during);
				persistTime = persistTime + mStepAction.during;

				if (mStepAction.timeout > 0 && persistTime > mStepAction.timeout) {// 超时
					mStepAction.flag = true;
				}
			}
			mStepAction.finishAction();

			Log.e(getClass().getName(), "stop ListenerThread!");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
