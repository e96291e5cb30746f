/*
 * A touch listener that turns one-finger drags into pan and two-finger spread into zoom in the
 * shared NDImageZoomState, then notifies its observers on every move. setZoomState must be called
 * before touches arrive.
 */
package com.velririx.android.ui.zoom;

import android.view.MotionEvent;
import android.view.View;

/**
 * 图片触摸操作: 单指平移, 双指缩放
 */
public class NDSimpleImageZoomListener implements View.OnTouchListener {

	private NDImageZoomState mState;
	private float mX;
	private float mY;
	private float mDistance;
	/** 当前触点数 */
	private int pointNum;

	public void setZoomState(NDImageZoomState state) {
		mState = state;
	}

	public int getPointNum() {
		return pointNum;
	}

	public boolean onTouch(View v, MotionEvent event) {
		pointNum = event.getPointerCount();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mX = event.getX();
			mY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mDistance = spacing(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (pointNum > 1) {
				float distance = spacing(event);
				// mDistance is 0 until a second finger lands, and this check avoids dividing by
				// zero; zoom never drops below 1.
				if (mDistance > 0) {
					mState.setmZoom(Math.max(1.0f, mState.getmZoom() * distance / mDistance));
				}
				mDistance = distance;
			} else {
				float zoom = mState.getmZoom();
				// Pan moves opposite the finger and is scaled by view size and zoom. For example,
				// a 100 px drag on a 1000 px view at zoom 2 shifts pan by 0.05, clamped to 0..1.
				mState.setmPanX(clamp(mState.getmPanX() - (event.getX() - mX) / (v.getWidth() * zoom)));
				mState.setmPanY(clamp(mState.getmPanY() - (event.getY() - mY) / (v.getHeight() * zoom)));
				// The new touch point becomes the reference, so each move applies only the change
				// since the previous event.
				mX = event.getX();
				mY = event.getY();
			}
			mState.notifyObservers();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pointNum = 0;
			break;
		}
		return true;
	}

	private static float spacing(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	private static float clamp(float pan) {
		return Math.max(0.0f, Math.min(1.0f, pan));
	}
}
