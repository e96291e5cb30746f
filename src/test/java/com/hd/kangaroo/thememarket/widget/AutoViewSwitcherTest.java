/*
 * Checks that AutoViewSwitcher steps through its views on a java.util.Timer and that stop ends the
 * timer's thread. The timer thread is found by comparing the live threads before and after start
 * and matching the default Timer- name. tick then drains the main looper one task at a time until
 * the shown view changes.
 */
package com.hd.kangaroo.thememarket.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AutoViewSwitcherTest {

	/**
	 * Runs the main looper one message at a time until the switcher has taken one tick of its
	 * timer, so ticks that came in together are taken one per call.
	 */
	static void tick(AutoViewSwitcher switcher) throws InterruptedException {
		View shown = switcher.getCurrentView();
		long end = System.currentTimeMillis() + 5000;
		// Gives up quietly after 5 seconds; the assertSame after each call then reports the
		// failure.
		while (switcher.getCurrentView() == shown && System.currentTimeMillis() < end) {
			// An idle looper means the timer thread has not posted yet, so the loop waits in real
			// time instead of spinning.
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	@Test
	public void ticksShowTheNextViewAndWrapRound() throws Exception {
		AutoViewSwitcher switcher = new AutoViewSwitcher(RuntimeEnvironment.getApplication());
		View[] views = new View[3];
		for (int i = 0; i < 3; i++) {
			views[i] = new View(RuntimeEnvironment.getApplication());
			switcher.addToViewList(views[i]);
		}
		switcher.setViews();
		switcher.setSpeed(50);
		assertSame(views[0], switcher.getCurrentView());

		Set<Thread> before = Thread.getAllStackTraces().keySet();
		switcher.start();
		Thread timer = null;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
				timer = thread;
			}
		}
		tick(switcher);
		assertSame(views[1], switcher.getCurrentView());
		tick(switcher);
		assertSame(views[2], switcher.getCurrentView());
		// After the last view the next tick wraps round to the first: views 0, 1, 2, then 0.
		tick(switcher);
		assertSame(views[0], switcher.getCurrentView());

		// The stop ends the timer's thread, so no tick comes after it.
		switcher.stop();
		timer.join(5000);
		assertFalse(timer.isAlive());
	}
}
