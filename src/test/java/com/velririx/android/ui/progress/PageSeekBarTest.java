/*
 * Checks PageSeekBar, a view that holds a SeekBar and two position labels. The thumb is redrawn
 * with the current page number through writeOnDrawable, and the labels take their text from the
 * OnPageChangeListener's min and max messages.
 */
package com.velririx.android.ui.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velririx.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageSeekBarTest {

	@Test
	public void thumbShowsThePageAndLabelsComeFromTheListener() {
		final List<String> thumbTexts = new ArrayList<String>();
		// Records each text written onto the thumb while still building the real drawable through
		// super.
		PageSeekBar bar = new PageSeekBar(RuntimeEnvironment.getApplication()) {
			@Override
			public BitmapDrawable writeOnDrawable(int drawableId, String text, float textSize) {
				thumbTexts.add(text);
				return super.writeOnDrawable(drawableId, text, textSize);
			}
		};
		SeekBar seekBar = (SeekBar) bar.findViewById(R.id.component_page_bar);
		bar.setMax(10);
		bar.setProgress(4);
		// Progress 4 shows "5", so the thumb text is one-based. Only the latest text is checked;
		// earlier calls are ignored.
		assertEquals("5", thumbTexts.get(thumbTexts.size() - 1));
		assertEquals(32, ((BitmapDrawable) seekBar.getThumb()).getBitmap().getWidth());

		bar.setOnPageChangeListener(new PageSeekBar.OnPageChangeListener() {
			public String getMaxPositionMessage() { return null; }
			public String getMinPositionMessage() { return "第1页"; }
			public void onProgressChanged(SeekBar s, int progress, boolean fromUser) { }
			public void onStartTrackingTouch(SeekBar s) { }
			public void onStopTrackingTouch(SeekBar s) { }
		});
		assertEquals("第1页", ((TextView) bar.findViewById(R.id.component_min_position)).getText().toString());
		// A null max message leaves the label empty rather than showing "null".
		assertEquals("", ((TextView) bar.findViewById(R.id.component_max_position)).getText().toString());
		// Checks that setMax on the compound view reached the inner SeekBar.
		assertTrue(seekBar.getMax() == 10);
	}
}
