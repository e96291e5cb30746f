/*
 * Checks that DateView first shows the date as a single TextView, and that after setResIds it
 * rebuilds itself as one view per character of the yyyy.MM.dd pattern, with margins taken from its
 * attributes.
 */
package com.obsavio.themeresource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DateViewTest {

	@Test
	public void showsTextDateThenOneImagePerCharacter() {
		// Pixel units keep the margins at exactly 3 and 2 whatever the screen density.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.itemHoriMargin, "3px")
				.addAttribute(R.attr.itemVertMargin, "2px")
				.build();
		DateView view = new DateView(RuntimeEnvironment.getApplication(), attrs);
		view.setCurrentTime();
		assertEquals(1, view.getChildCount());
		// The expected text is built in GMT+8, the same zone the assertion expects the view to
		// use. Calendar.MONTH counts from zero, so 1 is added.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
		String text = ((TextView) view.getChildAt(0)).getText().toString();
		assertTrue(text, text.startsWith((c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日  星期"));

		// Eleven entries, all the same drawable, are enough here because the test checks only the
		// kind of each child and its margins, not which image it shows.
		int[] resIds = new int[11];
		for (int i = 0; i < resIds.length; i++) {
			resIds[i] = android.R.drawable.ic_delete;
		}
		view.setResIds(resIds);
		view.setCurrentTime();
		// Ten children, one for each of "yyyy.MM.dd". Index 4 is the first dot, so even the
		// separator is an ImageView carrying the item margins.
		assertEquals("yyyy.MM.dd".length(), view.getChildCount());
		assertTrue(view.getChildAt(4) instanceof ImageView);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getChildAt(4).getLayoutParams();
		assertEquals(3, lp.leftMargin);
		assertEquals(2, lp.topMargin);
	}
}
