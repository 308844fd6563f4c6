package com.bravalia.juicedefender;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Listener for a radio-like row: stores every condition of its RowTag
 */
final class PrimaryClickListener implements OnClickListener {

	/** Main form */
	private Main main;

	PrimaryClickListener(Main main) {
		super();
		this.main = main;
	}

	@Override
	public final void onClick(View v) {
		Main.initDefaults();
		RowTag tag = (RowTag) v.getTag();
		for (Condition cond: tag.conditions) {
			cond.setValue(cond.value);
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
