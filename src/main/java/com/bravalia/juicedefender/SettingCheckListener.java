package com.bravalia.juicedefender;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

/**
 * Listener for a check box, assumes a RowTag is associated with the view
 */
final class SettingCheckListener implements OnClickListener {
	
	/** Main form */
	private Main main;
	
	SettingCheckListener(Main main) {
		super();
		this.main = main;	
	}

	@Override
	public final void onClick(View v) {
		Main.initDefaults();
		RowTag tag = (RowTag) v.getTag(); 
		boolean checked = ((CheckBox)v).isChecked();
		for (Condition cond: tag.conditions) {
			// checked stores the condition value, unchecked its complement
			int val = checked ? cond.value : 1-cond.value;
			cond.setValue(Math.max(0, val));
		}
		main.pendingRestart = true;
		// call custom handler
		if (tag.handler!=null) {
			try {
				tag.handler.invoke(main, (Object[])null);
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}
		// refresh everything
		main.refreshState();
		main.scheduleViewUpdate(v);
	}
	
}
