/*
 * Base class for a polled action; flag is volatile so that a polling thread sees an update made on
 * another thread.
 */
package com.velririx.android.concurrent;

/**
 * ActionThread执行的动作: 执行后每during毫秒检查flag, 直到flag为true或超过timeout(大于0时)
 */
public abstract class Action {

	public volatile boolean flag;
	public long during = 1000;
	public long timeout;

	public abstract void onSuccess();

	public abstract void onError(String msg);
}
