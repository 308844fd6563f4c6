package com.bravalia.juicedefender;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.bravalia.widgets.RangeBar;
import com.bravalia.widgets.RangeBarListener;

/**
 * Listener for range bars, stores the values moved by the user into the row's conditions
 */
final class RangeChangeListener implements RangeBarListener {
	
	/** Main form */
	private Main main;
	
	RangeChangeListener(Main main) {
		super();
		this.main = main;
	}
	
	@Override
	public final void onStopTracking(RangeBar v) {
		main.refreshState();
		main.scheduleViewUpdate(v);
	}

	@Override
	public final void onValuesChanged(RangeBar v, int[] values, boolean userMove) {
		// Changes made by code are ignored, so setting the bar from stored values never writes
		// them back.
		if (!userMove) return;
		RowTag tag = (RowTag)v.getTag();
		// only copy as much as we can fit
		for (int n = 0; n<Math.min(values.length, tag.conditions.length); n++) {			
			Condition cond = tag.conditions[n];			
			cond.setValue(values[n]);
		}
		// update the label preceding the bar
		ViewParent parent = v.getParent();
		if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)parent;
			// The value label is the sibling just before the bar. A bar that is the first child
			// finds null, and only a view tagged 'v' is refreshed.
			View label = group.getChildAt(group.indexOfChild(v)-1);
			if (label!=null) {
				RowTag labelTag = (RowTag)label.getTag();
				if (labelTag!=null && labelTag.kind=='v') {
					main.setLabelText(label);
				}		
			}
		}
		main.pendingRestart = true;
	}
}
