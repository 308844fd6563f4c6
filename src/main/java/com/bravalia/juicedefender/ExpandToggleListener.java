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
		if (main.showHelp) return;
		main.scheduleViewUpdate(v);
		ViewParent v2 = v.getParent();
		if (v2 instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)v2;
			// we need to check the next view too
			int index = group.indexOfChild(v)+1;
			View expander = group.getChildAt(index);
			if (expander!=null) {
				RowTag tag = (RowTag)expander.getTag();
				if (tag!=null && tag.kind==104) {
					boolean vb = expander.getVisibility()==View.VISIBLE;
					expander.setVisibility(vb ? View.GONE : View.VISIBLE);
					if (!vb) {
						main.scheduleViewUpdate(expander);
					}
				}
			}
		}
	}

}
