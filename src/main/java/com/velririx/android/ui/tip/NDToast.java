/*
 * Shows a toast in one call; duration goes to Toast.makeText unchanged.
 */
package com.velririx.android.ui.tip;

import android.content.Context;
import android.widget.Toast;

public class NDToast {

	/**
	 * @param duration Toast.LENGTH_SHORT(0) 或 Toast.LENGTH_LONG(1)
	 */
	public static void makeTextShow(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
