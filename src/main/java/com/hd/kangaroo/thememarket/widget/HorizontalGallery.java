/*
 * A HorizontalScrollView with no added behavior. The one- and two-argument constructors call an
 * empty init hook, while the three-argument constructor skips it.
 */
package com.hd.kangaroo.thememarket.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HorizontalGallery extends HorizontalScrollView {

	public HorizontalGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HorizontalGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HorizontalGallery(Context context) {
		super(context);
		init();
	}

	private void init() {

	}

}
