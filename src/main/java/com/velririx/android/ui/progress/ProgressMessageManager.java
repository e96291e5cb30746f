/*
 * Shows the inherited progress dialog as a timed message. Each show opens the dialog, then
 * schedules a task on one shared Timer that dismisses it after the given number of milliseconds,
 * unless it was already dismissed. A new show cancels the pending task, so only the latest
 * duration applies.
 */
package com.velririx.android.ui.progress;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Toast方式，一小段时间显示等待框
 * 
 *
 */
public class ProgressMessageManager extends ProgressDlgManager {
	
	public static final int LENGTH_LONG = 3500;

	public static final int LENGTH_SHORT = 2000;
	
	private Timer timer = new Timer();

	private TimerTask timerTask;
	
	private ProgressMessageManager() {
		
	}

	public static ProgressMessageManager getInstance() {
		// The singleton is created lazily under the inherited lock, so concurrent callers get one
		// instance.
		synchronized (LOCK) {
			if (instance == null) {
				instance = new ProgressMessageManager();
			}
			return (ProgressMessageManager) instance;
		}
	}

	public void show(String msg) {
		
		show(msg, LENGTH_LONG);
	}
	
	public void show(int resid) {
		
		show(mContext.getString(resid), LENGTH_LONG);
	}
	
	public void show(String msg, boolean cancelable) {
		show(msg, cancelable, LENGTH_SHORT);
	}
	
	public void show(String msg, boolean cancelable, int length) {
		showProcessDialog(msg, cancelable);
		try{
			// Without this cancel, an earlier message's task could close the newer message before
			// its own duration ends.
			if(timerTask != null) {
				timerTask.cancel();
			}
			timerTask = new TimerTask() {
				
				@Override
				public void run() {
					// This runs on the Timer's thread, not the UI thread.
					if(!isDismiss()) {
						dismiss();
					}
				}
			};
			timer.schedule(timerTask, length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void show(String msg, int length) {
		
		show(msg, true, length);
		
	}
}
