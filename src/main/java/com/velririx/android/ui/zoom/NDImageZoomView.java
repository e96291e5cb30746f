/*
 * Draws a region of a bitmap scaled to fill the view, following a zoom state it observes; each
 * change to that state triggers a redraw. onDraw turns the pan position, a fraction of the image,
 * and the zoom into a source rectangle in bitmap pixels. It clips that rectangle to the bitmap and
 * shrinks the destination to match. The aspect quotient is recomputed on layout and on a new
 * image, then passed to the zoom state.
 */
package com.velririx.android.ui.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * 图片的操作区域，用来支持放大，缩小以及滚动操作。
 */
public class NDImageZoomView extends View implements Observer {

	/** 纹理绘制工具  */
	private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/** 纹理来源  */
    private Bitmap mBitmap;
    
    /** 纹理截取区域  */
    private Rect mRectSrc = new Rect();
    
    /** 画面绘制区域  */
    private Rect mRectDst = new Rect();
    
    /** 缩放信息  */
    private NDImageZoomState mZoomState;

    /**
     * Image aspect divided by view aspect; e.g. an 800x600 image in a 400x600 view gives 1.333 /
     * 0.667 = 2.
     */
    private float mAspectQuotient;

    private NDSimpleImageZoomListener onTouchListener;
    
    public NDImageZoomView(Context context) {
        super(context);
    }

    public NDImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * 	缩放信息更新
     */
    public void update(Observable o, Object arg) {
        invalidate();
    }

    /**
     * The listener is kept so isImpropriateGesture can ask it for the pointer count.
     */
    public void setOnTouchListener(NDSimpleImageZoomListener l) {
    	super.setOnTouchListener(l);
    	onTouchListener = l;
    }
    
    /**
     * 	获得当前操作是否为不恰当的手势
     * @return
     */
    public boolean isImpropriateGesture() {
    	int num = 0;
    	if(onTouchListener != null) {
    		num = onTouchListener.getPointNum();
    	}
    	// When zoomed in, the gesture counts as improper whenever panX is neither exactly 0 nor 1;
    	// otherwise it is improper only with more than one pointer.
    	if(mZoomState.getmZoom() > 1.0F) {
    		return mZoomState.getmPanX() != 0.0F && mZoomState.getmPanX() != 1.0F;
    	}
    	return num > 1;
    }
    
    /**
     * 	重置缩放参数
     */
    public void resetStatus() {
    	if(mZoomState != null) {
    		mZoomState.resetState();
    	}
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null || mZoomState == null) {
            return;
        }
        
        int vWidth = getWidth();
        int vHeight = getHeight();
        int bWidth = mBitmap.getWidth();
        int bHeight = mBitmap.getHeight();
        
        float panX = mZoomState.getmPanX();
        float panY = mZoomState.getmPanY();
        // Converts the state's zoom into screen pixels per bitmap pixel by scaling by view size
        // over bitmap size.
        float zoomX = mZoomState.getZoomX(mAspectQuotient) * vWidth / bWidth;
        float zoomY = mZoomState.getZoomY(mAspectQuotient) * vHeight / bHeight;
        
        // Setup source and destination rectangles
        mRectSrc.left = (int)(panX * bWidth - vWidth / (zoomX * 2));
        mRectSrc.top = (int)(panY * bHeight - vHeight / (zoomY * 2));
        mRectSrc.right = (int)(mRectSrc.left + vWidth / zoomX);
        mRectSrc.bottom = (int)(mRectSrc.top + vHeight / zoomY);
        mRectDst.left = 0;
        mRectDst.top = 0;
        mRectDst.right = vWidth;
        mRectDst.bottom = vHeight;

        // Adjust source rectangle so that it fits within the source image.
        if (mRectSrc.left < 0) {
            // Source pixels outside the image become empty screen space, so the destination edge
            // moves in by the overflow times zoom and the scale stays the same.
            mRectDst.left += -mRectSrc.left * zoomX;
            mRectSrc.left = 0;
        }
        if (mRectSrc.right > bWidth) {
        	mRectDst.right -= (mRectSrc.right - bWidth) * zoomX;
        	mRectSrc.right = bWidth;
        }
        if (mRectSrc.top < 0) {
        	mRectDst.top += -mRectSrc.top * zoomY;
        	mRectSrc.top = 0;
        }
        if (mRectSrc.bottom > bHeight) {
        	mRectDst.bottom -= (mRectSrc.bottom - bHeight) * zoomY;
        	mRectSrc.bottom = bHeight;
        }
        
        canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        calculateAspectQuotient();
    }

    /**
     * 	设置图片缩放界面的初始化信息（初始缩放参数）
     * @param zoomState
     */
    public void setImageZoomState(NDImageZoomState zoomState) {
    	// Stops the previous state from triggering redraws of this view.
    	if(mZoomState != null) {
            mZoomState.deleteObserver(this);
    	}
        mZoomState = zoomState;
        mZoomState.addObserver(this);	//设置更新观察者
        
        invalidate();
    }

    public Bitmap getImageBitmap() {
    	return mBitmap;
    }
    
    public void setImage(Bitmap bitmap) {
    	this.mBitmap = bitmap;
        if (mBitmap != null) {
            calculateAspectQuotient();	//计算初始Aspect
            invalidate();
        }
    }

	public NDImageZoomState getmZoomState() {
		return mZoomState;
	}

    private void calculateAspectQuotient() {
        if (mBitmap != null) {
            float imageAspect = (float)mBitmap.getWidth() / mBitmap.getHeight();
            float viewAspect = (float)getWidth() / getHeight();
            mAspectQuotient = imageAspect / viewAspect;
        }
    }
    
}
