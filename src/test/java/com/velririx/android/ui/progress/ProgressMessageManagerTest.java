/*
 * Checks the ProgressMessageManager singleton against a real activity. After init, show(text,
 * length) opens a ProgressDialog and later closes it by itself, reflected by isDismiss.
 * show(resId) sets the dialog's message from a string resource.
 */
package com.velririx.android.ui.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgressMessageManagerTest {

	@Test
	public void showShowsTheDialogThenDismissesItAfterItsLength() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressMessageManager manager = ProgressMessageManager.getInstance();
		manager.init(activity);
		manager.show("正在加载...", 100);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(manager.isDismiss());

		long end = System.currentTimeMillis() + 5000;
		// Polls every 20 ms for up to 5 seconds, idling the main looper so that work posted to it
		// runs; the 100 ms length has to pass before the dialog closes.
		while (!manager.isDismiss() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(manager.isDismiss());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		manager.show(android.R.string.ok);
		// The message must equal the activity's string for the id, not the id's number.
		assertEquals(activity.getString(android.R.string.ok),
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// Closes the second dialog so that it does not stay open after the test.
		manager.dismiss();
	}
}
