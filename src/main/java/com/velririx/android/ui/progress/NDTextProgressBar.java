/*
 * Draws a progress bar with a text label centred over it. setProgress stores the value and
 * requests a redraw, and onDraw paints either the custom text or the progress as a percentage,
 * using the colour and size fields read on each draw.
 */
package com.velririx.android.ui.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 进度条显示百分比
 *
 */
public class NDTextProgressBar extends ProgressBar {

    /**
     * A value of -1 means no progress has been set yet, and onDraw skips the label until
     * setProgress stores a value of 0 or more.
     */
    private int mProgress = -1;
    /**
     * 文本字体大小
     **/
    private float mTextSize = 15F;

    /**
     * 文本颜色
     */
    private int mTextColor = Color.GRAY;

    /**
     * 显示文本
     */
	private String mText;

    public NDTextProgressBar(Context context) {
        super(context);
    }

    public NDTextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NDTextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置进度条字体大小
     *
     * @param size
     */
    public void setProgressTextSize(float size) {
        this.mTextSize = size;
    }

	@Override
    public synchronized void setProgress(int progress) {
		// An unchanged value skips both the base call and the redraw; postInvalidate lets this be
		// called from a thread other than the UI thread.
		if(mProgress != progress) {
			super.setProgress(progress);
			mProgress = progress;
			postInvalidate();
		}
    }

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
    	// The label is drawn only after a progress value exists and when the measured height is
    	// over 10 pixels.
    	if(mProgress > -1 && getMeasuredHeight() > 10) {
	        canvas.save();
	        canvas.translate(getPaddingLeft(), getPaddingTop()); 
	        String text = getText();
	        Paint p = new Paint();
	        p.setStyle(Style.FILL);
	        p.setColor(mTextColor);
	        p.setTextSize(mTextSize);
	        p.setAntiAlias(true);
	        Rect bounds = new Rect();
	        p.getTextBounds(text, 0, text.length(), bounds);
	        // Text bounds are relative to the baseline origin, so subtracting their centre puts
	        // the text centre at the view centre, then offset by the padding translation; e.g.
	        // width 200 and bounds centerX 15 give x = 85.
	        int textX = getWidth() / 2 - bounds.centerX();
	        int textY = getHeight() / 2 - bounds.centerY();
	        canvas.drawText(text, textX, textY, p);
    	}
	}

    
    public void setTextColor(int textColor) {
        this.mTextColor = textColor;
    }
    
    public void setText(String text) {
        this.mText = text;
    }
    
    /**
     * With no text or empty text, the label falls back to the percentage, e.g. progress 42 gives
     * "42%".
     */
    private String getText() {
    	if(mText == null || mText.length() == 0) {
    		return mProgress + "%";
    	}
    	return mText;
    }
    
}
