/*
 * Checks BitmapDrawableHelper's icon compositing with real pixel values. NATIVE graphics mode is
 * needed because it makes drawing actually change pixels, so getPixel returns the colours that
 * were painted.
 */
package com.obsavio.themeresource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapDrawableHelperTest {

	/**
	 * Returns a square ARGB_8888 bitmap filled with one colour.
	 */
	private static Bitmap solid(int size, int color) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/**
	 * Reports true only when the red channel is strictly greater than both green and blue.
	 */
	private static boolean reddish(int pixel) {
		return Color.red(pixel) > Color.green(pixel) && Color.red(pixel) > Color.blue(pixel);
	}

	@Test
	public void iconWithoutItsOwnIsMaskedAndLaidOnTheBackground() {
		// The component's package has no icon of its own here, so the 48-pixel red square is
		// masked and laid onto a 72 by 72 background.
		Bitmap icon = BitmapDrawableHelper.decorateAppIcon(RuntimeEnvironment.getApplication(),
				new ComponentName("com.example.app", "com.example.app.Main"), solid(48, Color.RED));
		assertEquals(72, icon.getWidth());
		assertEquals(72, icon.getHeight());
		assertTrue(reddish(icon.getPixel(36, 36)));
		// Inside the icon's square but outside the mask's disc: the pattern shows through.
		assertTrue(!reddish(icon.getPixel(14, 14)) && Color.alpha(icon.getPixel(14, 14)) == 255);

		// The mask's size follows its second argument, with 96 taken over 72. The composed
		// bitmap's size follows its first argument, with 40 taken over 60.
		assertEquals(96, BitmapDrawableHelper.createMask(solid(72, Color.RED), solid(96, Color.BLACK)).getWidth());
		assertEquals(40, BitmapDrawableHelper.createBitmap(solid(40, Color.RED), solid(60, Color.BLUE)).getWidth());
	}
}
