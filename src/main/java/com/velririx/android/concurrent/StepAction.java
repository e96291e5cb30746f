/*
 * Base class for a stepped, polled action. Subclasses decide validity, perform the step, handle
 * each poll and finish; flag is volatile so the change is visible across threads.
 */
package com.velririx.android.concurrent;

/**
 * ListenerThread执行的分步动作: 有效时执行, 每during毫秒调用throughFlag, 直到flag为true或超过timeout(大于0时)
 */
public abstract class StepAction {

	public volatile boolean flag;
	public long during = 1000;
	public long timeout;

	public abstract boolean isInvalid();

	public abstract void doStepAction();

	public abstract void throughFlag();

	public abstract void finishAction();
}
