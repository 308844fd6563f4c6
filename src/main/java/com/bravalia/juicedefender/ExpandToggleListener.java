package com.bravalia.juicedefender;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Toggles visibility of expandable section in activity, used to expand or show the expandable views
 * in the main activity  
 */
final class ExpandToggleListener implements OnClickListener {
	
	/** Parent activity */
	private Main main;
	
	ExpandToggleListener(Main main) {
		super();
		this.main = main;
	}

	@Override
	public final void onClick(View v) {
		// Clicks are ignored while help is shown.
		if (main.showHelp) return;
		main.scheduleViewUpdate(v);
		ViewParent parent = v.getParent();
		if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)parent;
			// we need to check the next view too
			int index = group.indexOfChild(v)+1;
			View expander = group.getChildAt(index);
			if (expander!=null) {
				RowTag tag = (RowTag)expander.getTag();
				if (tag!=null && tag.kind=='h') {
					boolean visible = expander.getVisibility()==View.VISIBLE;
					expander.setVisibility(visible ? View.GONE : View.VISIBLE);
					// Only a section being shown gets an update scheduled.
					if (!visible) {
						main.scheduleViewUpdate(expander);
					}
				}
			}
		}
	}

}
