/*
 * Static cleanup between tests: it reads DatabaseHelper's private static helper field by
 * reflection, closes and nulls it, and destroys the ImageLoader singleton.
 */
package com.hd.kangaroo.thememarket;

import com.hd.kangaroo.thememarket.nao.DatabaseHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application, while the app's singletons live on: this
 * closes and drops the database helper and the image loader so the next test opens its own.
 */
public final class AppState {

	public static void reset() throws Exception {
		Field helper = DatabaseHelper.class.getDeclaredField("helper");
		helper.setAccessible(true);
		DatabaseHelper open = (DatabaseHelper) helper.get(null);
		if (open != null) {
			open.close();
			helper.set(null, null);
		}
		// destroy runs only on an initialised loader, so a test that never loaded an image resets
		// without error.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}
}
