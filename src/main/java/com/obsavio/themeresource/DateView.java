/*
 * Horizontal row showing today's date, either as plain text or as one image per character.
 * setCurrentTime rebuilds the children on each call. With no resIds it adds a single white
 * TextView with month, day and weekday in Chinese, computed for a fixed UTC+8 zone. Otherwise it
 * formats the current date with pattern and adds an ImageView per character. It runs once from
 * onFinishInflate, so after setResIds a caller must call setCurrentTime again to show images.
 */
package com.obsavio.themeresource;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DateView extends LinearLayout
{
	private Context context;
	// 时间像素图
	private int[] resIds;
	// 宽、横向间隔像素
	private int itemHoriMargin = -7;
	// 宽、纵向间隔像素
	private int itemVertMargin = 0;
	// 日期格式
	private String pattern = "yyyy.MM.dd";

	public DateView(Context context)
	{
		super(context);
		init(context);
	}
    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 获取自定义的属性
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DateView, 0, 0);
        // Inflated views take margins from XML, falling back to 0, so the -7 field default only
        // applies to the code-only constructor.
        itemHoriMargin = a.getDimensionPixelSize(R.styleable.DateView_itemHoriMargin, 0);
        itemVertMargin = a.getDimensionPixelSize(R.styleable.DateView_itemVertMargin, 0);
        a.recycle();

        init(context);
    }

	private void init(Context context)
	{
		this.context = context;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setCurrentTime();
	}

	/**
	 * 设置当前时间
	 */
	public void setCurrentTime()
	{
		removeAllViews();// 移除之前所有的Views

		if(resIds == null || resIds.length == 0)
		{
			TextView textView = new TextView(context);
			textView.setTextSize(24.0f);
			textView.setTextColor(Color.WHITE);
			textView.setText(getDayOfDate() + "  "+ getDayOfWeek());
			addView(textView);
		}else{
			// 1.取得当前时间
			SimpleDateFormat formatter = new SimpleDateFormat(pattern);
			// The image path formats in the device's default zone, unlike the text path's fixed
			// UTC+8.
			Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
			String timeStr = formatter.format(curDate);
			// For yyyy.MM.dd the formatted string is also ten characters: four digits, dot, two
			// digits, dot, two digits.
			String[] args = new String[pattern.length()];
			for (int i = 0; i < timeStr.length(); i++)
			{
				args[i] = timeStr.substring(i, i + 1);
			}

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// This shared lp is what addView applies, replacing the params set on each image.
			// Negative horizontal margins make neighbouring images overlap.
			lp.setMargins(itemHoriMargin, itemVertMargin, itemHoriMargin,
					itemVertMargin);
			// 2.添加ImageView到LinearLayout中
			for (int i = 0; i < args.length; i++)
			{
				ImageView image = new ImageView(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				image.setLayoutParams(params);
				int resId;
				// Digits index resIds directly and the dot uses the last entry, so the array needs
				// at least 11 IDs. Any other character makes parseInt throw.
				if (args[i].equals("."))
				{
					resId = resIds[resIds.length - 1];
				} else
				{
					int num = Integer.parseInt(args[i]);
					resId = resIds[num];
				}
				image.setImageDrawable(getResources().getDrawable(resId));
				addView(image, lp);
			}
		}
	}
	/**
	 * 时间日期
	 * 
	 * @return
	 */
	private String getDayOfDate()
	{
		String mYear;
		String mMonth;
		String mDay;
		Calendar c = Calendar.getInstance();
		// 固定使用东8区时间
		c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		mYear = String.valueOf(c.get(Calendar.YEAR));// 获取当前年份
		// Calendar months are zero-based, so MONTH 0 is shown as 1.
		mMonth = String.valueOf(c.get(Calendar.MONTH) + 1);// 获取当前月份
		mDay = String.valueOf(c.get(Calendar.DAY_OF_MONTH));// 获取当前月份的日期号码

		return mMonth + "月" + mDay + "日";

	}
	/**
	 * 返回星期
	 */
	private String getDayOfWeek()
	{
		String mWay;
		Calendar c = Calendar.getInstance();
		// 固定使用东8区时间
		c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; Sunday maps to 天 and the rest to
		// numerals one to six.
		mWay = String.valueOf(c.get(Calendar.DAY_OF_WEEK));

		if ("1".equals(mWay))
		{
			mWay = "天";
		} else if ("2".equals(mWay))
		{
			mWay = "一";
		} else if ("3".equals(mWay))
		{
			mWay = "二";
		} else if ("4".equals(mWay))
		{
			mWay = "三";
		} else if ("5".equals(mWay))
		{
			mWay = "四";
		} else if ("6".equals(mWay))
		{
			mWay = "五";
		} else if ("7".equals(mWay))
		{
			mWay = "六";
		}

		return "星期" + mWay;
	}

	/**
	 * 返回时间像素图
	 * 
	 * @return
	 */
	public int[] getResIds()
	{
		return resIds;
	}

	/**
	 * 设置时间像素图
	 * 
	 * @param resIds
	 *            时间像素图
	 */
	public void setResIds(int[] resIds)
	{
		this.resIds = resIds;
	}
	
	
}
