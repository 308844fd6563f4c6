/*
 * Exercises RangeBar under Robolectric through attributes built in code, its value setters and its
 * key handling. build() gives every bar android:max 10 and starting values 2, 6 and 8 from
 * progress, secondaryProgress and value3. numValues and isConstrained vary per test. The
 * listener's last report is kept in seen and seenFromUser. Later tests trace key presses against
 * these starting values.
 */
package com.bravalia.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RangeBarTest {

	/**
	 * The last values passed to onValuesChanged, null until the first report.
	 */
	private int[] seen;
	private boolean seenFromUser;

	private RangeBar build(String numValues, String constrained) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R$styleable.RangeBar[R$styleable.RangeBar_numValues], numValues)
				.addAttribute(R$styleable.RangeBar[R$styleable.RangeBar_isConstrained], constrained)
				.addAttribute(android.R.attr.max, "10")
				.addAttribute(android.R.attr.progress, "2")
				.addAttribute(android.R.attr.secondaryProgress, "6")
				.addAttribute(R$styleable.RangeBar[R$styleable.RangeBar_value3], "8")
				.build();
		RangeBar bar = new RangeBar(activity, attrs);
		bar.setOnRangeBarChangeListener(new RangeBarListener() {
			public void onStopTracking(RangeBar rangeBar) {
			}

			public void onValuesChanged(RangeBar rangeBar, int[] values, boolean fromUser) {
				// A copy, so the assertion sees the values of that call even if the bar later
				// changes the array it passed.
				seen = values.clone();
				seenFromUser = fromUser;
			}
		});
		return bar;
	}

	@Test
	public void valuesFromXmlAreSetAndMovedByCode() {
		RangeBar bar = build("3", "true");
		bar.setValue(1, 7);
		assertArrayEquals(new int[] {2, 7, 8}, seen);
		assertEquals(false, seenFromUser);
		// 50 is past android:max of 10, so the third value is expected to end at 10.
		bar.setValue(2, 50);
		assertArrayEquals("clamped to android:max", new int[] {2, 7, 10}, seen);
	}

	@Test
	public void userMovesAreConstrainedByTheNeighbouringThumbsAndReported() {
		RangeBar bar = build("3", "true");
		bar.setEnabled(true);
		// thumb 0 (value 2) moved right by the keys stops at thumb 1 (value 6)
		for (int i = 0; i < 6; i++)
			assertTrue(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
		// Trace: thumb 0 goes 2, 3, 4, 5, 6 in four presses. The last two presses are blocked by
		// thumb 1 at 6, yet each onKeyDown still returned true.
		assertArrayEquals(new int[] {6, 6, 8}, seen);
		assertTrue(seenFromUser);
	}

	@Test
	public void anUnconstrainedPairMayCross() {
		RangeBar bar = build("2", "false");
		for (int i = 0; i < 6; i++)
			bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// Without the constraint, six presses take thumb 0 from 2 to 8, past thumb 1, which stays
		// at 6.
		assertArrayEquals(new int[] {8, 6}, seen);
	}

	@Test
	public void aBarWithoutCaptionsIsDrawnAndTakesMoreThumbsLater() {
		RangeBar bar = build("2", "true");
		// Grows the two-thumb bar to three before setting three values, so setValues matches the
		// new count.
		bar.setNumValues(3);
		bar.setValues(new int[] {1, 4, 9});
		assertArrayEquals(new int[] {1, 4, 9}, seen);
		// No assertion follows. Measuring at 200 by 50, laying out and drawing into a bitmap need
		// only finish without an exception.
		bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 200, 50);
		bar.draw(new Canvas(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888)));
	}
}
