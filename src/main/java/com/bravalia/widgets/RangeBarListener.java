/*
 * Callback interface through which a RangeBar reports value changes and the end of tracking.
 */
package com.bravalia.widgets;

public interface RangeBarListener {

	void onStopTracking(RangeBar rangeBar);

	void onValuesChanged(RangeBar rangeBar, int[] values, boolean fromUser);
}
