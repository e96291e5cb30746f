package com.velririx.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.velririx.android.adapter.NDFlingAdapter;

/**
 * 滑动画廊的容器: 持有适配器与各元素(NDElementLayout)
 */
public class NDFlingGalleryLayout extends FrameLayout {

	public NDFlingAdapter mAdapter;

	public AdapterView.OnItemSelectedListener onItemSelectedListener;

	/** 当前显示的适配器位置 */
	public int currentAdapterIndex;

	/** 元素视图, 由NDElementLayout构造时加入 */
	public NDElementLayout[] elementViews = new NDElementLayout[3];

	/** 当前元素在elementViews中的下标 */
	public int currentViewIndex;

	public NDFlingGalleryLayout(Context context) {
		super(context);
	}

	public NDFlingGalleryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 适配器最后一项的位置, 无适配器时为-1
	 */
	public int getLastAdapterIndex() {
		return mAdapter == null ? -1 : mAdapter.getCount() - 1;
	}

	/**
	 * 加入的元素依次放入elementViews
	 */
	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (child instanceof NDElementLayout) {
			for (int i = 0; i < elementViews.length; i++) {
				if (elementViews[i] == null) {
					elementViews[i] = (NDElementLayout) child;
					break;
				}
			}
		}
	}

	/**
	 * 后台生成的视图加入元素后得到通知(唤醒在此对象上等待的线程)
	 */
	public static class Monitor {

		public synchronized void gotMessage() throws InterruptedException {
			notifyAll();
		}
	}
}
