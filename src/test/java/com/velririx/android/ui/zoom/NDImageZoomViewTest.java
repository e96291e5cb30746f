/*
 * Tests NDImageZoomView drawing and its touch handling through NDSimpleImageZoomListener.
 * RectCanvas captures the source and destination rectangles of the last drawBitmap, so a test can
 * read how NDImageZoomState's zoom and pan map the bitmap onto the view. event() builds
 * multi-pointer MotionEvents, so the gesture test can pinch and drag and read the zoom, pan and
 * isImpropriateGesture after each step.
 */
package com.velririx.android.ui.zoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NDImageZoomViewTest {

	static class RectCanvas extends Canvas {
		Rect src, dst;

		RectCanvas() {
			super(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			// Copies keep the rectangles as they were passed, whatever the view later does with
			// its own Rect objects.
			this.src = new Rect(src);
			this.dst = new Rect(dst);
		}
	}

	static MotionEvent event(int action, float... xy) {
		// Coordinates come as x,y pairs, one pair per pointer, with the pointer id equal to its
		// index. For example, 40, 50, 60, 50 gives two pointers at x 40 and x 60.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// The trailing arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0,
		// edgeFlags 0, source 0 and flags 0.
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void drawsTheVisiblePartForTheZoomState() {
		NDImageZoomView view = new NDImageZoomView(RuntimeEnvironment.getApplication());
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		// Away from its parent's origin, it still draws in its own bounds.
		view.layout(60, 250, 160, 350);
		view.setImage(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		NDImageZoomState state = new NDImageZoomState();
		view.setImageZoomState(state);

		RectCanvas canvas = new RectCanvas();
		view.onDraw(canvas);
		assertEquals(new Rect(0, 0, 200, 100), canvas.src);
		// At zoom 1, a 200×100 image in a 100×100 view is shown whole and fitted to the width.
		// That gives a 100×50 target centred vertically, from y 25 to 75.
		assertEquals(new Rect(0, 25, 100, 75), canvas.dst);

		state.setmZoom(2f);
		view.onDraw(canvas);
		// At zoom 2 the source window shrinks to 100×100, centred at the default pan (x 50 to
		// 150), and it fills the view.
		assertEquals(new Rect(50, 0, 150, 100), canvas.src);
		assertEquals(new Rect(0, 0, 100, 100), canvas.dst);
	}

	@Test
	public void onePointerPansTwoZoomAndGesturesFollowThem() {
		NDImageZoomView view = new NDImageZoomView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 100, 100);
		NDImageZoomState state = new NDImageZoomState();
		view.setImageZoomState(state);
		NDSimpleImageZoomListener listener = new NDSimpleImageZoomListener();
		listener.setZoomState(state);
		view.setOnTouchListener(listener);

		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
		assertFalse(view.isImpropriateGesture());
		// The action carries pointer index 1 in its index bits. Once a second pointer is down,
		// isImpropriateGesture turns true.
		view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 50, 60, 50));
		assertTrue(view.isImpropriateGesture());
		view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 30, 50, 70, 50));
		// The pointers move from 20 to 40 pixels apart; the distance doubles, and the zoom goes
		// from 1 to 2.
		assertEquals(2f, state.getmZoom(), 0.001f);
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 30, 50));

		// Zoomed in, a gesture is proper only at an edge of the image.
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
		// After the pinch the zoom stays at 2, and a single-pointer down is flagged at once.
		assertTrue(view.isImpropriateGesture());
		view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 90, 50));
		// A 40-pixel drag to the right moves panX from 0.5 to 0.3, against the drag: 40 / 100 view
		// width / zoom 2 = 0.2.
		assertEquals(0.3f, state.getmPanX(), 0.001f);
		view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 190, 50));
		// A further 100 pixels would give 0.3 − 0.5 = −0.2, but the pan stops at 0, the left edge.
		// At that edge the gesture is no longer flagged.
		assertEquals(0f, state.getmPanX(), 0.001f);
		assertFalse(view.isImpropriateGesture());

		// Restores zoom 1 and the centred pan of 0.5.
		view.resetStatus();
		assertEquals(1f, state.getmZoom(), 0.001f);
		assertEquals(0.5f, state.getmPanX(), 0.001f);
	}
}
