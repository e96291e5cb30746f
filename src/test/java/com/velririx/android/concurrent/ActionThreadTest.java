/*
 * Runs ActionThread and ListenerThread to the end with join and checks which callbacks they made.
 * An Action reports success or error, and a StepAction is stepped until its flag is set.
 */
package com.velririx.android.concurrent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionThreadTest {

	@Test(timeout = 10000)
	public void actionThreadRunsThenPollsUntilTimeout() throws Exception {
		final List<String> calls = new ArrayList<String>();
		Action action = new Action() {
			public void onSuccess() { calls.add("success"); }
			public void onError(String msg) { calls.add(msg); }
		};
		// During and timeout are kept small, so the thread's polling ends well inside the test's
		// ten-second limit.
		action.during = 10;
		action.timeout = 50;
		ActionThread ok = new ActionThread(action);
		ok.start();
		ok.join();
		// flag is reset before the second run, so the shared action starts unset again.
		assertEquals(true, action.flag);

		action.flag = false;
		ActionThread failing = new ActionThread(action) {
			@Override
			public void doAction() {
				// An exception thrown from doAction reaches onError with the message "Exception".
				// onSuccess is not called.
				throw new IllegalStateException();
			}
		};
		failing.start();
		failing.join();
		assertEquals("[success, Exception]", calls.toString());
	}

	/**
	 * Records each callback. isInvalid returns the constructor's argument, and when that is false,
	 * only finishAction runs.
	 */
	static class CountingStep extends StepAction {
		final List<String> calls = new ArrayList<String>();
		final boolean valid;

		CountingStep(boolean valid) {
			this.valid = valid;
			during = 10;
		}

		public boolean isInvalid() { return valid; }
		public void doStepAction() { calls.add("step"); }
		public void throughFlag() {
			calls.add("through");
			// The flag is set on the third recorded call. The list grows from step, through (size
			// 2, flag stays false) to step, through, through (size 3, flag set), and then finish
			// follows.
			flag = calls.size() == 3;
		}
		public void finishAction() { calls.add("finish"); }
	}

	@Test(timeout = 10000)
	public void listenerThreadStepsUntilTheFlagIsSet() throws Exception {
		CountingStep step = new CountingStep(true);
		ListenerThread thread = new ListenerThread(step);
		thread.start();
		thread.join();
		assertEquals("[step, through, through, finish]", step.calls.toString());

		CountingStep skipped = new CountingStep(false);
		thread = new ListenerThread(skipped);
		thread.start();
		thread.join();
		assertEquals("[finish]", skipped.calls.toString());
	}
}
