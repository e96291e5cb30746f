/*
 * Checks AnimImageView's drag-to-unlock behaviour by sending it touch events on a 100 by 800 view
 * and reading back which of four frames it shows. Each touch runs the main looper on by a second,
 * so any frame stepping or playback the view posted finishes before the asserts. The unlock
 * listener writes into calls, and the test compares that list against the expected order of begin,
 * cancel and success.
 */
package com.obsavio.themeresource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnimImageViewTest {

	/**
	 * The four drawables must have different intrinsic widths, because frame() tells them apart
	 * only by width.
	 */
	private static final int[] FRAMES = { R.drawable.seekbar_pointer1, R.drawable.seekbar_pointer2,
			R.drawable.handl_open, R.drawable.loading_back_land };

	private AnimImageView view;
	private final List<String> calls = new ArrayList<String>();

	/**
	 * The event is always at x = 50 and only y changes, so the view sees a vertical drag. Idling
	 * the looper for one second lets delayed frame changes and playback run before the caller
	 * asserts.
	 */
	private void touch(int action, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 50, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The index of the frame shown, told apart by the frames' widths. */
	private int frame() {
		// Each frame's drawable is loaded again and compared by width with the one shown. The
		// result is -1 when no frame matches.
		int width = view.getDrawable().getIntrinsicWidth();
		for (int i = 0; i < FRAMES.length; i++) {
			if (view.getResources().getDrawable(FRAMES[i]).getIntrinsicWidth() == width) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void dragStepsFramesAndReleaseUnlocksOrPlaysBack() {
		view = new AnimImageView(RuntimeEnvironment.getApplication());
		view.setAnimationFrames(FRAMES);
		// The fixed 800-pixel height makes the y values below land on the same frames each run. In
		// this test, y 100 shows frame 1 and y 200 shows frame 2.
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 100, 800);
		view.setUnlockListener(new UnlockListener() {
			public void onUnlockBegin() { calls.add("begin"); }
			public void onUnlockSuccess() { calls.add("success"); }
			public void onUnlockCancel() { calls.add("cancel"); }
		});

		// A second identical drag steps the same frames.
		for (int drag = 0; drag < 2; drag++) {
			touch(MotionEvent.ACTION_DOWN, 0);
			touch(MotionEvent.ACTION_MOVE, 100);
			assertEquals(1, frame());
			touch(MotionEvent.ACTION_MOVE, 200);
			assertEquals(2, frame());
			// Releasing at 250 ends in cancel and goes back to frame 0, while releasing at 400
			// below ends in success.
			touch(MotionEvent.ACTION_UP, 250);
			assertEquals(0, frame());
		}
		assertEquals("[begin, cancel, begin, cancel]", calls.toString());

		touch(MotionEvent.ACTION_DOWN, 0);
		touch(MotionEvent.ACTION_UP, 400);
		view.stopAnimation();
		assertEquals("[begin, cancel, begin, cancel, begin, success]", calls.toString());

		// After an unlock, a short drag plays back to the first frame and the next drag steps on.
		touch(MotionEvent.ACTION_DOWN, 0);
		// After a success, a release at 100 must still return the view to frame 0. Otherwise the
		// next drag to 100 would not show frame 1.
		touch(MotionEvent.ACTION_UP, 100);
		touch(MotionEvent.ACTION_DOWN, 0);
		touch(MotionEvent.ACTION_MOVE, 100);
		assertEquals(1, frame());
	}
}
