package com.hd.kangaroo.thememarket.widget;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoViewSwitcherTest {

	/** Waits for the switcher's timer to post its tick, then runs it on the main looper. */
	static void tick() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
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

		switcher.start();
		tick();
		assertSame(views[1], switcher.getCurrentView());
		tick();
		assertSame(views[2], switcher.getCurrentView());
		tick();
		assertSame(views[0], switcher.getCurrentView());

		switcher.stop();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(views[0], switcher.getCurrentView());
	}
}
