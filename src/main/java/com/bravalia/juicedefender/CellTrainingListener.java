/*
 * On each cell location change, passes the location's hash code with the owner controller's
 * current known location to PreferenceDatabase.saveIfMatch.
 */
package com.bravalia.juicedefender;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

final class CellTrainingListener extends PhoneStateListener {
	private ServiceHandler owner;

	CellTrainingListener(ServiceHandler serviceHandler) {
		owner = serviceHandler;
	}

	@Override
    public final void onCellLocationChanged(CellLocation location) {
		// Changes that arrive while no known location is set are ignored.
		if (owner.controller.currentKnownLocation != null){
			PreferenceDatabase.saveIfMatch(owner.controller.currentKnownLocation, location.hashCode());
		}
	}

}
