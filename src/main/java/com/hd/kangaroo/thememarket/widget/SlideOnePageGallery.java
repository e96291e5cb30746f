/*
 * A Gallery that turns each fling into a single D-pad key press, so a fling moves exactly one item
 * instead of scrolling by its speed.
 */
package com.hd.kangaroo.thememarket.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 每次滑动只翻一页的Gallery
 */
@SuppressWarnings("deprecation")
public class SlideOnePageGallery extends Gallery {

	public SlideOnePageGallery(Context context) {
		super(context);
	}

	public SlideOnePageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideOnePageGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 向右滑显示上一页, 向左滑显示下一页
		onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		// Returning true without calling super stops the base Gallery's velocity-based scroll from
		// also running.
		return true;
	}
}
