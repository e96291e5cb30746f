/*
 * Finds a drawable in the calling app's own package by its resource name and decodes it to a
 * Bitmap.
 */
package com.obsavio.themeresource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ResourceHelper {

	/**
	 * 应用中该名称的drawable图片, 没有时返回null
	 */
	public static Bitmap getResBitmap(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		// getIdentifier returns 0 when no drawable has that name, so 0 maps to null.
		return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
	}
}
