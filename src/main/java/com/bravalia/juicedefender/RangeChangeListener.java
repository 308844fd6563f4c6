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
	public final void onStartTracking(RangeBar v) {
		main.refreshState();
		main.scheduleViewUpdate(v);
	}

	@Override
	public final void onValuesChanged(RangeBar v, int[] values, boolean userMove) {
		if (!userMove) return;
		RowTag tag = (RowTag)v.getTag();
		// only copy as much as we can fit
		for (int n = 0; n<Math.min(values.length, tag.conditions.length); n++) {			
			Condition cond = tag.conditions[n];			
			cond.setValue(values[n]);
		}
		// update the label preceding the bar
		ViewParent v2 = v.getParent();
		if (v2 instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)v2;
			View label = group.getChildAt(group.indexOfChild(v)-1);
			if (label!=null) {
				RowTag tag2 = (RowTag)label.getTag();
				if (tag2!=null && tag2.kind==118) {
					main.setLabelText(label);
				}		
			}
		}
		main.pendingRestart = true;
	}
}
