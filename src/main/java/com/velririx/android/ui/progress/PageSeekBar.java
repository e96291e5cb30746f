/*
 * A page slider inflated from a layout holding a SeekBar and two end labels. Every seek event
 * rebuilds the thumb bitmap with the 1-based page number drawn on it, using a larger pointer image
 * while the user drags. Each event is then forwarded to an optional OnPageChangeListener. The same
 * listener supplies the end label texts, which resetOffset refreshes on layout, on setMax and when
 * the listener is set.
 */
package com.velririx.android.ui.progress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.velririx.android.R;

/**
 * 页滚动
 * 
 *
 */
public class PageSeekBar extends LinearLayout {

	/**
	 * When this is null, seek events only redraw the thumb and the end labels keep their current
	 * text.
	 */
	private OnPageChangeListener mOnPageChangeListener;

	private SeekBar pageBar;
	
	private Context mContext;
	
	/**输入第几页的文字**/
	private TextView minPosition;
	private TextView maxPosition;
	
	/**
	 * True from the start to the end of a drag; it picks which pointer image onProgressChanged
	 * draws.
	 */
	private boolean touch;
	
	/**拖动条显示文字大小**/
	private float mCursorFont = 16F;

	public PageSeekBar(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public PageSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	private void init() {
		// The layout is inflated into this view, so the child views can only be looked up by id
		// after this call.
		LayoutInflater.from(mContext).inflate(R.layout.page_seekbar, this);

		minPosition = (TextView) findViewById(R.id.component_min_position);
		maxPosition = (TextView) findViewById(R.id.component_max_position);
		pageBar = (SeekBar) findViewById(R.id.component_page_bar);

		pageBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				touch = false;
				// The thumb shows progress + 1, so pages count from 1; e.g. progress 0 shows "1".
				pageBar.setThumb(writeOnDrawable(R.drawable.seekbar_pointer1, "" + (seekBar.getProgress() + 1), mCursorFont));
				if (mOnPageChangeListener != null) {
					mOnPageChangeListener.onStopTrackingTouch(seekBar);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				touch = true;
				pageBar.setThumb(writeOnDrawableBig(R.drawable.seekbar_pointer2, "" + (seekBar.getProgress() + 1), mCursorFont));
				if (mOnPageChangeListener != null) {
					mOnPageChangeListener.onStartTrackingTouch(seekBar);
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(touch) {
    				pageBar.setThumb(writeOnDrawableBig(R.drawable.seekbar_pointer2, "" + (progress + 1), mCursorFont));
				} else {
    				pageBar.setThumb(writeOnDrawable(R.drawable.seekbar_pointer1, "" + (progress + 1), mCursorFont));
				}
				
				if (mOnPageChangeListener != null) {
					mOnPageChangeListener.onProgressChanged(seekBar, progress, fromUser);
				}

			}
		});
		pageBar.setProgress(0);
	}

	/**
	 * Only the inner SeekBar changes state; this layout and its labels are left as they are.
	 */
	public void setEnabled(boolean enable) {
		pageBar.setEnabled(enable);
	}

	public BitmapDrawable writeOnDrawableBig(int drawableId, String text, float textSize) {

		// Canvas needs a mutable bitmap, so the decoded resource is copied into a mutable
		// ARGB_8888 bitmap before the text is drawn.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

		Paint paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setColor(Color.BLACK);

		paint.setTextSize(textSize);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		paint.setAntiAlias(true);

		Canvas canvas = new Canvas(bm);
		// The text is centred across the bitmap less 2 pixels, using integer halves, and its
		// baseline sits at text height + 8 near the top; e.g. bitmap width 40 and text width 10
		// give x = 20 - 5 - 2 = 13.
		float textX = bm.getWidth() / 2 - bounds.width() / 2 - 2;
		float textY = bounds.height() + 8;

		canvas.drawText(text, textX, textY, paint);

		return new BitmapDrawable(bm);
	}

	public BitmapDrawable writeOnDrawable(int drawableId, String text, float textSize) {
		Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

		Paint paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setTextSize(textSize);
		paint.setAntiAlias(true);

		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		Canvas canvas = new Canvas(bm);
		float textX = bm.getWidth() / 2 - bounds.width() / 2 - 2;
		// Unlike the big variant, the baseline sits text height + 2 above the bottom edge, so the
		// number appears near the bottom of the pointer.
		float textY = bm.getHeight() - bounds.height() - 2;

		canvas.drawText(text, textX, textY, paint);

		return new BitmapDrawable(bm);
	}

	public void setProgress(int progress) {
		pageBar.setProgress(progress);
	}

	/**
	 * A new maximum can change what the listener reports for the ends, so the labels are
	 * refreshed.
	 */
	public void setMax(int max) {
		System.out.println("PageSeekBar.setMax: " + max);
		pageBar.setMax(max);
		resetOffset();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		resetOffset();
	}
	
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.mOnPageChangeListener = listener;
		resetOffset();
	}
	
	/**
	 * Null messages from the listener are shown as empty labels; without a listener nothing is
	 * changed.
	 */
	public void resetOffset() {
		if (mOnPageChangeListener != null) {
			
    		String min = mOnPageChangeListener.getMinPositionMessage();
    		if(min == null) {
    			min = "";
    		}
    		minPosition.setText(min);
    		
    		String max = mOnPageChangeListener.getMaxPositionMessage();
    		if(max == null) {
    			max = "";
    		}
    		
    		maxPosition.setText(max);
    		
    	}
	}

	/**
	 * Extends the standard seek listener with the two end label texts that resetOffset queries.
	 */
	public interface OnPageChangeListener extends OnSeekBarChangeListener {
		/**
		 * 提示信息
		 * 
		 * @return
		 */
		String getMaxPositionMessage();

		String getMinPositionMessage();
	}

}
