/*
 * Observable zoom and pan state. Setters mark the state changed only when a value actually
 * differs, and observers hear nothing until notifyObservers is called.
 */
package com.velririx.android.ui.zoom;

import java.util.Observable;

/**
 * 缩放状态: 缩放倍数与平移中心(图片宽高的比例, 0至1), 变化时通知观察者
 */
public class NDImageZoomState extends Observable {

	private float mZoom = 1.0f;
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;

	public float getmZoom() {
		return mZoom;
	}

	public float getmPanX() {
		return mPanX;
	}

	public float getmPanY() {
		return mPanY;
	}

	public void setmZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	public void setmPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setmPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	/**
	 * 横向缩放; aspectQuotient为图片宽高比除以视图宽高比
	 */
	public float getZoomX(float aspectQuotient) {
		// Example: with zoom 2 and aspectQuotient 0.5, the X zoom is min(2, 1) = 1 and the Y zoom
		// is min(2, 4) = 2.
		return Math.min(mZoom, mZoom * aspectQuotient);
	}

	public float getZoomY(float aspectQuotient) {
		return Math.min(mZoom, mZoom / aspectQuotient);
	}

	public void resetState() {
		setmZoom(1.0f);
		setmPanX(0.5f);
		setmPanY(0.5f);
		// The three setters only mark changes; this single call then notifies observers, and only
		// if something differed.
		notifyObservers();
	}
}
