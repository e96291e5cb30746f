/*
 * A SlidingDrawer that adds no behaviour of its own: both constructors pass straight through, so
 * the handle, content and open/close listeners all come from the platform drawer.
 */
package com.hd.kangaroo.thememarket.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * 主题市场抽屉: 把手(android:handle)与内容(android:content)打开、关闭, 带打开、关闭监听
 */
@SuppressWarnings("deprecation")
public class MultiDirectionSlidingDrawer extends SlidingDrawer {

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
