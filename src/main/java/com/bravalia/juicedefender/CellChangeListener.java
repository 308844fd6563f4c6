/*
 * Records each cell location change by storing the location's hash code as a cell id through
 * PreferenceDatabase.addCellId.
 */
package com.bravalia.juicedefender;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

final class CellChangeListener extends PhoneStateListener {

	@Override
    public final void onCellLocationChanged(CellLocation location) {
		PreferenceDatabase.addCellId(location.hashCode());
	}

}
