/*
 * Shows a sequence of drawable frames in an ImageView and steps through them, either from a
 * vertical drag or from a timed loop. setAnimationFrames supplies the frame IDs, and onLayout then
 * splits half the view height into equal drag steps stored in distance. During a drag,
 * onTouchEvent calls animaToNext or animaToPrevious each time the finger travels one more step. On
 * release it either starts looping playback and reports success, or plays the frames back down and
 * reports cancel. Timed playback is run() re-posting itself on uiHandler every delay milliseconds,
 * so currentFrameIndex is shared between the touch path and the timer.
 */
package com.obsavio.themeresource;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 此示例模拟锁屏图片上下滚动效果
 *
 */
public class AnimImageView extends ImageView implements Runnable
{
	/**
	 * Frame resource IDs in play order. The animaTo methods index into this array directly, so it
	 * must be set before any touch arrives.
	 */
	private int[] drawableRes;
	private int currentFrameIndex = 0;
	// 动画延迟
	private long delay = 50;
	// 排序方式
	private boolean sortAsc = true;
	// 循环播放
	private boolean cycleAnim = false;
	// 滑动距离控制
	private int distance = 0;
	/**
	 * Y at ACTION_DOWN; every drag offset below is measured from it.
	 */
	private int mLastDownY = 0;// 按下时
	private int mCurryY;// 松开Y
	/**
	 * Drag offset at the last frame change, so the next change needs another full distance of
	 * travel; on ACTION_UP it holds the total drag instead.
	 */
	private int mDelY;// up与down差

	/**
	 * Bound to the looper of the thread that built the view; frame changes and run() are all
	 * posted here.
	 */
	private Handler uiHandler = null;
	// 解锁（回调）侦听类
	private UnlockListener unlockListener;


	public AnimImageView(Context context)
	{
		super(context);
		uiHandler = new Handler();
	}

	public AnimImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		uiHandler = new Handler();
	}

	public AnimImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		uiHandler = new Handler();
	}
	
	 @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }

	/**
	 * 设置刷框延迟
	 * 
	 * @param delay
	 */
	public void setDelay(long delay)
	{
		this.delay = delay;
	}

	/**
	 * 设定ID动画
	 * 
	 * @param drawableRes
	 */
	public void setAnimationFrames(int[] drawableRes)
	{
		this.drawableRes = drawableRes;
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (drawableRes != null && drawableRes.length > 0) {
			// Integer division, e.g. height 800 with 5 frames gives 400 / 5 = 80 pixels of drag
			// per frame.
			this.distance = (getHeight() / 2) / drawableRes.length;
		}
	}
	public boolean animaToFirst()
	{
		boolean result = false;
		if (drawableRes.length > 0)
		{
			currentFrameIndex = 0;
			// The Runnable reads currentFrameIndex when it runs, not when posted, so a later
			// change before it runs shows that later frame.
			uiHandler.post(new Runnable()
			{
				public void run()
				{
					setImageResource(drawableRes[currentFrameIndex]);
					postInvalidate();
				}
			});
			result = true;
		}
		return result;
	}

	public boolean animaToNext()
	{
		boolean result = false;
		// Returns false without posting once the last frame is reached.
		if (currentFrameIndex < drawableRes.length - 1)
		{
			currentFrameIndex++;
			uiHandler.post(new Runnable()
			{
				public void run()
				{
					setImageResource(drawableRes[currentFrameIndex]);
					postInvalidate();
				}
			});
			result = true;
		}
		return result;
	}

	public boolean animaToPrevious()
	{
		boolean result = false;
		if (currentFrameIndex > 0)
		{
			currentFrameIndex--;
			uiHandler.post(new Runnable()
			{
				public void run()
				{
					setImageResource(drawableRes[currentFrameIndex]);
					postInvalidate();
				}
			});
			result = true;
		}
		return result;
	}

	/**
	 * 停止播放动画
	 */
	public void stopAnimation()
	{
		if (uiHandler != null)
		{
			// Drops pending run() ticks; the currently shown image is left as it is.
			uiHandler.removeCallbacks(this);
		}
		currentFrameIndex = 0;
	}

	/**
	 * 在定frame开始循环播放动画
	 */
	public void startAnimation()
	{
		sortAsc = true;
		cycleAnim = true;
		// Cycle mode never clamps, so playback continues until stopAnimation removes the callback.
		uiHandler.postDelayed(this, delay);
	}

	/**
	 * 按升序播放动画
	 * 
	 */
	public void startAscAnimation()
	{
		sortAsc = true;
		cycleAnim = false;
		uiHandler.postDelayed(this, delay);
	}

	/**
	 * 按降序播放动画
	 * 
	 */
	public void startDescAnimation()
	{
		sortAsc = false;
		cycleAnim = false;
		// Plays down from wherever a drag left the index, e.g. 3, 2, 1, 0; the tick after 0 finds
		// -1, resets it to 0 and does not re-post.
		uiHandler.postDelayed(this, delay);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;

		int action = event.getAction();
		if (isEnabled()) { // 仅在可用状态下处理触摸
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mLastDownY = (int) event.getY();
				mDelY = 0;
				if (unlockListener != null) {
					unlockListener.onUnlockBegin();
				}
				return result;
			case MotionEvent.ACTION_UP:
				mCurryY = (int) event.getY();
				mDelY = mCurryY - mLastDownY;
				System.err.println("up.currY: " + mDelY + " height: "
						+ getHeight());
				// 当松开时,下滑距离达到高度的1/2.5以上时,解锁
				if (mDelY >= getHeight() / 2.5f) {
					startAnimation();
					if (unlockListener != null) {
						unlockListener.onUnlockSuccess();
					}
				} else {
					startDescAnimation();
					if (unlockListener != null) {
						unlockListener.onUnlockCancel();
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				startDescAnimation();
				if (unlockListener != null) {
					unlockListener.onUnlockCancel();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				mCurryY = (int) event.getY();
				int currDelY = mCurryY - mLastDownY;// 当前Y与初始Y坐标差值,往上动(往下)
				System.err.println("mDelY: " + mDelY + " currDelY: " + currDelY
						+ " distance: " + distance);
				// Only offsets below the down point change frames. Example with distance 80: a
				// move to 85 advances a frame and stores 85; a move back to 5 gives 5 - 85 = -80
				// and steps back one.
				if (currDelY > 0)// 往下动
				{
					if (currDelY - mDelY >= distance) {
						animaToNext();
						mDelY = currDelY;
					} else if (currDelY - mDelY <= -distance) {
						animaToPrevious();
						mDelY = currDelY;
					}
				}
				break;
			}
			// ACTION_DOWN returned early with true, so the view keeps receiving the rest of the
			// gesture. When disabled, the event is still consumed but nothing is done.
			result = super.onTouchEvent(event); // Super's default behaviour for touch handling.
		}
		return result;
	}  
	

	@Override
	public void run()
	{
        try {
            if (drawableRes == null || drawableRes.length == 0)
                return;

            // In cycle mode, running past the last frame restarts at 0 in ascending order, and
            // running below the first restarts at the last in descending order.
            if (cycleAnim) {
                // Wrapping to the last frame only happens while playing in descending order.
                if (currentFrameIndex < 0 && !sortAsc) {
                    currentFrameIndex = drawableRes.length - 1;
                    sortAsc = false;
                } else if (currentFrameIndex > drawableRes.length - 1) {
                    currentFrameIndex = 0;
                    sortAsc = true;
                }
            } else {
                if (currentFrameIndex < 0) {
                    currentFrameIndex = 0;
                    return;
                } else if (currentFrameIndex > drawableRes.length - 1) {
                    currentFrameIndex = drawableRes.length - 1;
                    return;
                }
            }
            // Shows the current frame before advancing. The index is moved after the re-post, so
            // each tick displays the frame chosen by the previous one.
            setImageResource(drawableRes[currentFrameIndex]);
            postInvalidate();
            if (currentFrameIndex <= drawableRes.length - 1)
                uiHandler.postDelayed(this, delay);

            if (sortAsc) {
                currentFrameIndex++;
            } else {
                currentFrameIndex--;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public UnlockListener getUnlockListener() {
		return unlockListener;
	}

	public void setUnlockListener(UnlockListener unlockListener) {
		this.unlockListener = unlockListener;
	}
}
