package com.bravalia.widgets;

public interface RangeBarListener {

	void onStartTracking(RangeBar rangeBar);

	void onValuesChanged(RangeBar rangeBar, int[] values, boolean fromUser);
}
