/*
 * Cycles through a list of views on a timer, keeping only two children in the switcher at once.
 * Views are queued with addToViewList and loaded by setViews. start then schedules a TimerTask
 * that posts to a Handler, so each switch runs on the Handler's thread rather than the timer
 * thread.
 */
package com.hd.kangaroo.thememarket.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AutoViewSwitcher extends ViewSwitcher {

	private Timer mTimer;
	private MyTask mTask;
	private List<View> viewList;
	private int index;
	private long speed = 2000;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			notifyDataSetChanged();
		}
	};

	public AutoViewSwitcher(Context context) {
		super(context);
		init();
	}

	public AutoViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public List<View> getViewList() {
		return viewList;
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	/**
	 * With views A, B, C: setViews leaves children A, B and index 1. The first tick shows B,
	 * removes A, moves index to 2 and inserts C. The next tick shows C, drops B, wraps index to 0
	 * and inserts A.
	 */
	public void notifyDataSetChanged() {

		showNext();
		removeViewAt(0);
		index++;
		if (index > viewList.size() - 1)
			index = 0;

		View view = viewList.get(index);
		addView(view, 1);

	}

	private void init() {
		viewList = new ArrayList<View>();
	}

	public void addToViewList(View v) {
		viewList.add(v);
	}

	public void setViews() {
		if (viewList.size() > 0) {

			for (int i = 0; i < (viewList.size() > 2 ? 2 : viewList.size()); i++) {
				View view = viewList.get(i);
				if (view != null) {
					addView(view);
					index++;
				}
			}
			// Whatever the loop counted, index ends at 1, the second loaded view.
			index = 1;

		}
	}

	public void start() {

		// Nothing is scheduled for fewer than two views.
		if (viewList.size() > 1) {
			if (mTimer == null)
				mTimer = new Timer();

			if (mTask == null) {
				mTask = new MyTask();
				mTimer.schedule(mTask, speed, speed);
			}
		}

	}

	public void stop() {
		if (mTimer != null) {
			mTimer.cancel();
			// A cancelled Timer can't be reused, so it is cleared for start to build a new one.
			mTimer = null;
		}
		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}
	}

	private class MyTask extends TimerTask {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(1);
		}
	}
}
