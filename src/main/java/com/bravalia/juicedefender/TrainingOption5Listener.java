/*
 * Handles a click by writing 5 into the given AppTraining's mode field, then finishing that
 * activity.
 */
package com.bravalia.juicedefender;

import android.view.View;
import android.view.View.OnClickListener;

final class TrainingOption5Listener implements OnClickListener {
	private AppTraining activity;
	TrainingOption5Listener(AppTraining activity){
		this.activity = activity;
	}
	public void onClick(View v) {
		activity.mode = 5;
		activity.finish();
	}
}
