/*
 * Runs the whole app once for a look at its output, with no assertions. The main looper is pumped
 * in short steps with real sleeps in between so the app's background threads can post back. The
 * run waits for either the topic list or the no-network tip, then opens the drawer, prints each
 * laid-out gallery item and renders the window to a PNG.
 */
package com.hd.kangaroo.thememarket;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hd.kangaroo.thememarket.util.RootData;
import com.hd.kangaroo.thememarket.widget.SlideOnePageGallery;
import com.hd.kangaroo.thememarket.widget.SlidingDrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

import stub.StubServers;

/**
 * The app's start under Robolectric, the host's part only: launches MainActivity against the
 * theme server given by -Dthememarket.server (else the stub server on a free port), mounts the
 * external storage, runs the main looper while the app's timer and threads work, opens the
 * drawer once the list has arrived, prints what the screen shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// A server named on the command line skips StubServers entirely.
		if (System.getProperty("thememarket.server") == null) {
			StubServers.get();
		}
		System.out.println("theme server: " + System.getProperty("thememarket.server"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The wait ends on the first of three: topics in RootData, the no-network tip shown, or 30
		// real seconds gone; the drawer opens in every case.
		long end = System.currentTimeMillis() + 30000;
		while (RootData.getInstance().getNdNewTopicsList().isEmpty()
				&& activity.findViewById(R.id.nonet_tip).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
			// idleFor moves the looper's clock so timed posts run, and the real sleep gives worker
			// threads time to post their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(50);
		}
		((SlidingDrawerLayout) activity.findViewById(R.id.layout)).getDrawer().open();
		// Twenty more rounds, four seconds of looper time and one of real time, let the opened
		// drawer settle.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(50);
		}

		TextView tip = (TextView) activity.findViewById(R.id.nonet_tip);
		if (tip.getVisibility() == View.VISIBLE) {
			System.out.println("tip: " + tip.getText());
		}
		SlideOnePageGallery gallery = (SlideOnePageGallery) activity.findViewById(R.id.gallery);
		for (int i = 0; i < gallery.getChildCount(); i++) {
			View item = gallery.getChildAt(i);
			System.out.println("theme: " + ((TextView) item.findViewById(R.id.thumbnail_gallery_title)).getText()
					+ " [" + ((Button) item.findViewById(R.id.thumbnail_gallery_download)).getText() + "]"
					+ (item.findViewById(R.id.thumbnail_gallery_newtips).getVisibility() == View.VISIBLE ? " new" : ""));
		}

		View screen = activity.getWindow().getDecorView();
		// NATIVE graphics mode makes this draw real pixels; the PNG quality argument is ignored
		// because PNG is lossless.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/screen.png");
	}
}
