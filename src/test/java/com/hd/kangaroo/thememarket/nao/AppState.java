package com.hd.kangaroo.thememarket.nao;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application, while the app's singletons live on: this
 * closes and drops the database helper so the next test opens its own.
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
	}
}
