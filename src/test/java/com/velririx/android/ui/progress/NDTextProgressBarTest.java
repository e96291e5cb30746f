/*
 * Checks the text NDTextProgressBar writes over its bar. TextCanvas records each drawText string
 * in place of drawing it, and one 200×40 bar is drawn three times onto it.
 */
package com.velririx.android.ui.progress;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NDTextProgressBarTest {

	static class TextCanvas extends Canvas {
		final List<String> texts = new ArrayList<String>();

		TextCanvas() {
			super(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// No call to super, so only the strings are kept, in call order, across every draw.
			texts.add(text);
		}
	}

	@Test
	public void drawsThePercentOrTheSetText() {
		NDTextProgressBar bar = new NDTextProgressBar(RuntimeEnvironment.getApplication(), null,
				android.R.attr.progressBarStyleHorizontal);
		bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 200, 40);

		TextCanvas canvas = new TextCanvas();
		bar.onDraw(canvas);
		// At progress 0 with no text set, nothing is written.
		assertEquals(0, canvas.texts.size());

		bar.setProgress(42);
		bar.onDraw(canvas);
		bar.setText("暂停");
		bar.onDraw(canvas);
		// The list accumulates over all three draws. Progress 42 writes "42%", and after setText
		// the set text replaces the percent.
		assertEquals("[42%, 暂停]", canvas.texts.toString());
	}
}
