/*
 * Robolectric tests for NDElementLayout inside an NDFlingGalleryLayout, driven by TitleAdapter.
 * The first test shows an item, a blank for a position past the end, and a selection report. The
 * second runs view making on a pool thread and waits for it. The third flings a real laid-out
 * gallery one item at a time until it stops at the last item. The last test checks that
 * NDFlingAdapter.recycleBitmap keeps only the cached bitmaps an ImageView in the gallery still
 * shows. Each waiting test idles the main looper in a polling loop, since results arrive through
 * it.
 */
package com.velririx.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velririx.android.adapter.NDFlingAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NDElementLayoutTest {

	/** Two items; with a handler, views are made in the background. */
	static class TitleAdapter extends NDFlingAdapter {
		/**
		 * Returned by getHandler. With null, the first test reads the item right after
		 * refreshView, so the view is made on the calling thread; with a handler it is made in the
		 * background.
		 */
		final NDFlingHandler handler;
		/**
		 * Volatile because makeView writes it on a worker thread and the test thread reads it
		 * after waiting.
		 */
		volatile Thread madeOn;

		TitleAdapter(NDFlingHandler handler) {
			this.handler = handler;
		}

		public int getCount() { return 2; }

		public View getView(int position, View convertView, ViewGroup parent) {
			// The text carries only the position, so assertions can tell which item an element
			// holds by reading it back.
			TextView view = new TextView(parent.getContext());
			view.setText("item " + position);
			return view;
		}

		/**
		 * Only records the calling thread and returns true. The TextView the tests read still
		 * comes from getView.
		 */
		public boolean makeView(NDElementLayout convertLayout, ExecutorService threadPool, int position) {
			madeOn = Thread.currentThread();
			return true;
		}

		public NDFlingHandler getHandler() { return handler; }
	}

	@Test
	public void refreshViewShowsTheItemOrABlankAndSelectsTheCurrentIndex() {
		NDFlingGalleryLayout gallery = new NDFlingGalleryLayout(RuntimeEnvironment.getApplication());
		gallery.mAdapter = new TitleAdapter(null);
		NDElementLayout element = new NDElementLayout(gallery);
		// The constructor registers the element with the gallery; the first one created lands in
		// slot 0.
		assertSame(element, gallery.elementViews[0]);

		element.refreshView(1);
		assertEquals("item 1", ((TextView) element.getChildAt(0)).getText().toString());
		// Position 2 is past getCount of 2, so the element holds one placeholder child that is not
		// a TextView.
		element.refreshView(2);
		assertEquals(1, element.getChildCount());
		assertFalse(element.getChildAt(0) instanceof TextView);

		final int[] selected = { -1 };
		// requestFocusDeligate reports the gallery's currentAdapterIndex, not the position the
		// element last showed (2). So the listener must receive the 1 set here.
		gallery.currentAdapterIndex = 1;
		gallery.onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { selected[0] = position; }
			public void onNothingSelected(AdapterView<?> parent) { }
		};
		element.requestFocusDeligate();
		assertEquals(1, selected[0]);
	}

	@Test
	public void withAHandlerTheViewIsMadeInTheBackground() throws Exception {
		NDFlingGalleryLayout gallery = new NDFlingGalleryLayout(RuntimeEnvironment.getApplication());
		TitleAdapter adapter = new TitleAdapter(new NDFlingHandler());
		gallery.mAdapter = adapter;
		NDElementLayout element = new NDElementLayout(gallery);
		final CountDownLatch got = new CountDownLatch(1);
		// The override keeps the base gotMessage and then releases the latch, which ends the wait
		// loop below once the background result has been handed over.
		element.setMonitor(new NDFlingGalleryLayout.Monitor() {
			@Override
			public synchronized void gotMessage() throws InterruptedException {
				super.gotMessage();
				got.countDown();
			}
		});

		element.refreshView(0);
		long end = System.currentTimeMillis() + 10000;
		// Idles the main looper every 10 ms for up to 10 seconds so that work queued on it runs;
		// without idling, the background result would never be applied.
		while (got.getCount() > 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A zero timeout only reads whether the latch reached zero. A timed-out wait therefore
		// fails here instead of blocking.
		assertTrue(got.await(0, TimeUnit.SECONDS));
		assertNotSame(Looper.getMainLooper().getThread(), adapter.madeOn);
		assertEquals("item 0", ((TextView) element.getChildAt(0)).getText().toString());
	}

	/** The item shown by the element that fills the gallery, null while it shows none. */
	private static String shown(NDFlingGalleryLayout gallery) {
		// Elements are told apart by their left edge; the one at 0 is taken as the one filling the
		// gallery.
		for (NDElementLayout element : gallery.elementViews) {
			if (element.getLeft() == 0) {
				View view = element.getChildAt(0);
				return view instanceof TextView ? ((TextView) view).getText().toString() : null;
			}
		}
		return null;
	}

	/** Runs the main looper until the gallery is laid out and shows the item (made in the background). */
	private static void awaitShown(NDFlingGalleryLayout gallery, String item) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Requires a non-zero width as well as the text, because before layout every element
		// reports left 0 and shown() could pick any of them. On timeout it returns quietly and the
		// caller's assertEquals reports the failure.
		while (!(gallery.getWidth() > 0 && item.equals(shown(gallery))) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static void flingLeft(View view) {
		long now = SystemClock.uptimeMillis();
		// A 200-pixel leftward drag over 20 ms (down at x 300, move to 200, up at 100, all at y
		// 50), which the gallery takes as a fling to the next item.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 200, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, 50, 0));
		// Runs what the touch events queued on the main looper before the caller starts waiting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void galleryShowsTheCurrentItemAndAFlingMovesOnePosition() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NDFlingGalleryLayout gallery = new NDFlingGalleryLayout(activity);
		// Four items, so three flings reach the last one and a fourth has nowhere to go.
		gallery.mAdapter = new TitleAdapter(new NDFlingHandler()) {
			public int getCount() { return 4; }
		};
		final List<Integer> selected = new ArrayList<Integer>();
		gallery.onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { selected.add(position); }
			public void onNothingSelected(AdapterView<?> parent) { }
		};
		activity.setContentView(gallery);
		// The gallery needs three element views; each constructor registers itself, so the results
		// are not kept.
		for (int i = 0; i < 3; i++) {
			new NDElementLayout(gallery);
		}
		awaitShown(gallery, "item 0");
		assertEquals("item 0", shown(gallery));

		flingLeft(gallery);
		awaitShown(gallery, "item 1");
		assertEquals("item 1", shown(gallery));
		assertEquals("[1]", selected.toString());
		// Flings two, three and four expect items 2, 3 and 3. Math.min caps at index 3, so the
		// fourth fling must leave the gallery on the last item.
		for (int i = 2; i <= 4; i++) {
			flingLeft(gallery);
			awaitShown(gallery, "item " + Math.min(i, 3));
		}
		assertEquals(3, gallery.currentAdapterIndex);
		assertEquals("item 3", shown(gallery));
		// Positions 1, 2 and 3 were reported once each: neither the starting item 0 nor the
		// refused fourth fling produced a selection.
		assertEquals("[1, 2, 3]", selected.toString());
	}

	@Test
	public void recycleBitmapDropsTheCachedBitmapsNotShown() {
		final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
		Bitmap shown = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		Bitmap hidden = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		cache.put("shown", shown);
		cache.put("hidden", hidden);
		// Only getBitMapCache is overridden, so recycleBitmap runs the base code over this map.
		NDFlingAdapter adapter = new NDFlingAdapter() {
			public Map<String, Bitmap> getBitMapCache() { return cache; }
		};
		NDFlingGalleryLayout gallery = new NDFlingGalleryLayout(RuntimeEnvironment.getApplication());
		ImageView image = new ImageView(RuntimeEnvironment.getApplication());
		// The tag is matched against the cache keys: an ImageView in the gallery tagged "shown"
		// marks that bitmap as on screen.
		image.setTag("shown");
		gallery.addView(image);

		adapter.recycleBitmap(gallery);
		// The entry with no matching ImageView is removed and its bitmap recycled. The shown one
		// stays in the map and stays usable.
		assertEquals("[shown]", cache.keySet().toString());
		assertTrue(hidden.isRecycled());
		assertFalse(shown.isRecycled());
	}
}
