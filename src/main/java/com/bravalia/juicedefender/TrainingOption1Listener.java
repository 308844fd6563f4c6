/*
 * Handles a click by writing 1 into the given AppTraining's mode field, then finishing that
 * activity.
 */
package com.bravalia.juicedefender;

import android.view.View;
import android.view.View.OnClickListener;

final class TrainingOption1Listener implements OnClickListener {
	private AppTraining activity;
	TrainingOption1Listener(AppTraining activity){
		this.activity = activity;
	}
	public void onClick(View v) {
		activity.mode = 1;
		activity.finish();
	}
}
