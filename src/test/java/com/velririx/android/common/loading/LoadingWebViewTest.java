/*
 * Checks LoadingWebView: it writes the HTML of an asset page it loads to the log under its class
 * name, then loads the URL, and it switches its background bitmap when the orientation changes.
 */
package com.velririx.android.common.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadingWebViewTest {

	@Test
	public void logsAnAssetPageLoadsItAndFollowsTheOrientation() {
		LoadingWebView view = new LoadingWebView(RuntimeEnvironment.getApplication());
		view.loadUrl("file:///android_asset/loading.html");
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LoadingWebView.class.getName())) {
			// Lines are trimmed because the logged HTML can carry indentation and line breaks
			// around each tag.
			lines.add(item.msg.trim());
		}
		assertTrue(lines.toString(), lines.contains("<body>loading</body>"));
		assertEquals("file:///android_asset/loading.html", shadowOf(view).getLastLoadedUrl());

		Configuration config = new Configuration();
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		view.onConfigurationChanged(config);
		// The landscape background must be wider than it is tall, and the portrait one taller than
		// it is wide.
		BitmapDrawable land = (BitmapDrawable) view.getBackground();
		assertTrue(land.getBitmap().getWidth() > land.getBitmap().getHeight());
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		view.onConfigurationChanged(config);
		BitmapDrawable port = (BitmapDrawable) view.getBackground();
		assertTrue(port.getBitmap().getWidth() < port.getBitmap().getHeight());
	}
}
