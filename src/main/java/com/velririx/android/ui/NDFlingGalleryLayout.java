/*
 * A frame layout that pages through adapter items using three recycled element views arranged as a
 * ring. Each NDElementLayout that is added takes a free slot, gets the shared Monitor, and shows
 * the item at its offset from the current one. A horizontal fling calls move, which turns the
 * ring, refreshes the slot that wrapped around, and lays the three views out at -width, 0 and
 * +width.
 */
package com.velririx.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.velririx.android.adapter.NDFlingAdapter;

/**
 * 滑动画廊的容器: 持有适配器与各元素(NDElementLayout)
 * 
 * 当前元素铺满视图, 前一项与后一项的元素分列左右; 横向快滑一次移动一项.
 * 适配器(mAdapter)须在元素构造之前设置.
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

	private Monitor monitor = new Monitor();

	private GestureDetector gestureDetector;

	public NDFlingGalleryLayout(Context context) {
		super(context);
		init(context);
	}

	public NDFlingGalleryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Flings that are mostly vertical are left alone, so vertical scrolling is not
				// turned into paging.
				if (Math.abs(velocityX) <= Math.abs(velocityY))
					return false;
				// A leftward fling (negative velocity) moves to the next item; a rightward fling
				// moves to the previous one.
				move(velocityX < 0 ? 1 : -1);
				return true;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The non-short-circuit | makes sure children still get every event, even when the
		// detector consumes it.
		return gestureDetector.onTouchEvent(ev) | super.dispatchTouchEvent(ev);
	}

	/**
	 * 移动一项(1向后, -1向前), 没有该项时不动
	 */
	private void move(int step) {
		int position = currentAdapterIndex + step;
		// At either end the fling is ignored, so currentAdapterIndex stays within 0 to the last
		// index.
		if (position < 0 || position > getLastAdapterIndex())
			return;
		int count = elementViews.length;
		currentAdapterIndex = position;
		// With three slots, currentViewIndex 2 and step 1 give (2+1+3)%3 = 0; adding count before
		// % keeps step -1 from producing a negative index.
		currentViewIndex = (currentViewIndex + step + count) % count;
		// 空出的元素移到另一侧, 显示新的相邻项
		elementViews[(currentViewIndex + step + count) % count].refreshView(currentAdapterIndex + step);
		placeElements();
		mAdapter.endSetCurrentPosition(elementViews[currentViewIndex], currentAdapterIndex);
		elementViews[currentViewIndex].requestFocusDeligate();
	}

	/**
	 * 元素相对当前元素的位置: 0当前, 1后一项, -1前一项
	 */
	private int offsetOf(int viewIndex) {
		// With three slots an offset of 2 means just before the current, so it maps to -1. For
		// example, viewIndex 0 with current 1 gives (0-1+3)%3 = 2, which becomes -1.
		int offset = (viewIndex - currentViewIndex + elementViews.length) % elementViews.length;
		return offset == elementViews.length - 1 ? -1 : offset;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		placeElements();
	}

	private void placeElements() {
		for (int i = 0; i < elementViews.length; i++) {
			if (elementViews[i] != null) {
				// Offsets -1, 0 and 1 place an element one width to the left, in view, or one
				// width to the right.
				int left = offsetOf(i) * getWidth();
				elementViews[i].layout(left, 0, left + getWidth(), getHeight());
			}
		}
	}

	/**
	 * 适配器最后一项的位置, 无适配器时为-1
	 */
	public int getLastAdapterIndex() {
		return mAdapter == null ? -1 : mAdapter.getCount() - 1;
	}

	/**
	 * 加入的元素依次放入elementViews, 得到Monitor并显示它所在位置的项
	 */
	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (child instanceof NDElementLayout) {
			for (int i = 0; i < elementViews.length; i++) {
				if (elementViews[i] == null) {
					elementViews[i] = (NDElementLayout) child;
					elementViews[i].setMonitor(monitor);
					// With currentAdapterIndex 0, slots 0, 1 and 2 are asked for items 0, 1 and -1
					// as they arrive.
					elementViews[i].refreshView(currentAdapterIndex + offsetOf(i));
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
			// notifyAll needs this object's lock, which synchronized provides.
			notifyAll();
		}
	}
}
