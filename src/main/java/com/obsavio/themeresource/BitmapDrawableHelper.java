/*
 * Builds the icon bitmap for an app component from a theme's image resources. decorateAppIcon
 * first asks matchSpecialPackage for a fixed package-to-resource mapping. It then looks for an
 * icon named after the package, then one named after the package plus class. If none is found, it
 * composes the app's own icon with optional mask, pattern, background and border images.
 * createMask and createBitmap do the drawing, each returning a new ARGB_8888 bitmap. All image
 * lookups go through ResourceHelper.getResBitmap by name, and a null result is treated as the
 * image being absent.
 */
package com.obsavio.themeresource;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.IOException;
import java.io.InputStream;

public class BitmapDrawableHelper {
	public static Bitmap decorateAppIcon(Context mContext, ComponentName componentName,Bitmap originalIcon)
	{
		String packageName = componentName.getPackageName();
		String shortClassName = componentName.getShortClassName();
		System.err.println("packageName: " + packageName
				+ " shortClassName: " + shortClassName);
		// A special mapping wins over every name-based lookup and over composition.
		Bitmap result=matchSpecialPackage(mContext,packageName,shortClassName);
			if(result==null)
			{
				// For package com.example.app this gives icon_com_example_app; with short class
				// name .Main the second lookup uses icon_com_example_app___main, the leading dot
				// becoming a third underscore.
				String prefixPackageName = "icon_"+ packageName.replace(".", "_").toLowerCase();
				Bitmap icon = ResourceHelper.getResBitmap(mContext, prefixPackageName);
				if (icon == null) {
					if (shortClassName != null) {
						icon = ResourceHelper.getResBitmap(mContext, prefixPackageName + "__" + shortClassName.replace(".", "_").toLowerCase());
					}
				}
				
				if (icon == null) {
					Bitmap background = ResourceHelper.getResBitmap(mContext, "icon_background");
					Bitmap pattern = ResourceHelper.getResBitmap(mContext, "icon_pattern");
					Bitmap mask = ResourceHelper.getResBitmap(mContext, "icon_mask");
					Bitmap border = ResourceHelper.getResBitmap(mContext, "icon_border");
					// Order matters. The mask first cuts the icon to the mask's shape and size.
					// Pattern and background are then drawn beneath it, so the result takes their
					// size. The border goes on top and keeps the current size.
					if (mask != null) {
						originalIcon = createMask(originalIcon, mask);
					}
					if (pattern != null) {
						originalIcon = createBitmap(pattern, originalIcon);
					}
					if (background != null) {
						originalIcon = createBitmap(background, originalIcon);
					}
					if (border != null) {
						originalIcon = createBitmap(originalIcon, border);
					}
				} else {
					originalIcon = icon;
				}
			}else
			{
				originalIcon=result;
			}
		return originalIcon;
	}
	private static Bitmap matchSpecialPackage(Context mContext, String packageName, String shortClassName) 
	{
		Bitmap result=null;
		// Matching ignores case and the first matching branch wins. A null result, from no match
		// or a missing resource, sends decorateAppIcon to its name-based lookup.
		if ((packageName.equalsIgnoreCase("com.android.gallery3d") || packageName.equalsIgnoreCase("com.google.android.gallery3d")) && "com.android.camera.cameralauncher".equalsIgnoreCase(shortClassName)) {
			result = ResourceHelper.getResBitmap(mContext, "icon_com_android_camera");
		}else if ((packageName.equalsIgnoreCase("com.android.gallery3d") || packageName.equalsIgnoreCase("com.google.android.gallery3d")) && ".app.gallery".equalsIgnoreCase(shortClassName)) {
			result = ResourceHelper.getResBitmap(mContext, "icon_com_miui_gallery");
			
		}else if (packageName.equalsIgnoreCase("com.android.vending")) 
		{
			result = ResourceHelper.getResBitmap(mContext, "icon_com_miui_supermarket");
			
		}else if (packageName.equalsIgnoreCase("com.android.providers.downloads")) 
		{
			result = ResourceHelper.getResBitmap(mContext, "icon_com_android_providers_downloads");
			
		}else if (packageName.equalsIgnoreCase("com.android.providers.downloads.ui")) 
		{
			result = ResourceHelper.getResBitmap(mContext, "icon_com_android_providers_downloads_ui");
			
		}else if (packageName.equalsIgnoreCase("com.android.browser")) 
		{
			result = ResourceHelper.getResBitmap(mContext, "icon_com_miui_browser");
			
		}else if (packageName.equalsIgnoreCase("com.android.videoeditor")) 
		{
			result = ResourceHelper.getResBitmap(mContext, "icon_com_miui_video");
			
		}else if (packageName.equalsIgnoreCase("com.mediatek.videoplayer")) 
		{
			result = ResourceHelper.getResBitmap(mContext, "icon_com_miui_videoplayer");
			
		}else if (packageName.equalsIgnoreCase("com.android.music")) 
		{
			result = ResourceHelper.getResBitmap(mContext, "icon_com_miui_player");
			
		}else if (packageName.equalsIgnoreCase("com.mediatek.FMRadio")) 
		{
			result = ResourceHelper.getResBitmap(mContext, "icon_com_miui_fmradio");
			
		}else if (packageName.equalsIgnoreCase("com.android.browser")) 
		{
			result = ResourceHelper.getResBitmap(mContext, "icon_com_miui_browser");
			
		}
		return result;
	}            
	/**
	 * The output has the mask's size with src centred on it, e.g. mask 100x100 and src 80x80 draws
	 * src at 10,10. A larger src gets negative offsets and is cropped.
	 */
	public static Bitmap createMask(Bitmap src, Bitmap mask) {
		int mw = mask.getWidth();
		int mh = mask.getHeight();

		int sw = src.getWidth();
		int sh = src.getHeight();

		// create our canvas
		Bitmap composeSrc = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(composeSrc);

		// create paint and add xfer mode for mask drawing
		Paint maskedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps the already drawn src pixels only where the mask is opaque, scaled by the
		// mask's alpha.
		maskedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		// draw source and mask
		mCanvas.drawBitmap(src, (mw - sw) / 2, (mh - sh) / 2, null);
		mCanvas.drawBitmap(mask, 0, 0, maskedPaint);
		maskedPaint.setXfermode(null);
		return composeSrc;
	}

	/**
	 * The result has the size of under, with top centred and cut at under's edges, e.g. under 96
	 * and top 72 places top at 12,12.
	 */
	public static Bitmap createBitmap(Bitmap under, Bitmap top) {
		int w1 = under.getWidth();
		int h1 = under.getHeight();
		int w2 = top.getWidth();
		int h2 = top.getHeight();

		Bitmap newb = Bitmap.createBitmap(w1, h1, Bitmap.Config.ARGB_8888); // 创建一个和底图长度宽度一样的位图
		Canvas cv = new Canvas(newb);
		cv.drawBitmap(under, 0, 0, null); // 在 0，0坐标开始画入底图
		cv.drawBitmap(top, (w1 - w2) / 2, (h1 - h2) / 2, null); // 在底图中央画入上层图
		// Save followed directly by restore draws nothing and leaves newb unchanged.
		cv.save(Canvas.ALL_SAVE_FLAG); // 保存
		cv.restore();// 存储
		return newb;
	}
	
	/**
	 * Decodes a raw resource into ARGB_8888. decodeStream returns null when the data cannot be
	 * decoded, and a failed close is only logged.
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;

	}
	
}
