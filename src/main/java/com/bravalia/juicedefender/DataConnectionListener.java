/*
 * Relays every telephony data-connection callback to the service's controller as message 20,
 * delayed by 300 ms.
 */
package com.bravalia.juicedefender;

import android.telephony.PhoneStateListener;

final class DataConnectionListener extends PhoneStateListener{
	private int lastDataState = -1;
	private Service service;
	DataConnectionListener(Service service)
	{
		this.service = service;
	}
	@Override
	public void onDataConnectionStateChanged(int state){
		if (state != lastDataState){
			lastDataState = state;
		}
		// Posted on each callback, whether or not the state differs from the last one seen.
		service.controller.postMessageDelayed(20, 300L);
	}
}
