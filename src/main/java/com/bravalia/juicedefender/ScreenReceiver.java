package com.bravalia.juicedefender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Receives the broadcasts the service registers for and hands each
 * to the controller thread as the message that handles it.
 */
final class ScreenReceiver extends BroadcastReceiver {
	private Service service;

	ScreenReceiver(Service service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ControllerThread controller = service.controller;
		// Actions in Service.actionFilters become message 100 plus their index, so reordering that
		// array changes the messages. These are checked before all other actions.
		int index = Arrays.asList(Service.actionFilters).indexOf(action);
		if (index >= 0)
			controller.postMessage(100 + index);
		else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
			controller.postMessage(3);
		else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
			controller.postMessage(21);
		else if ("com.htc.net.wimax.WIMAX_ENABLED_CHANGED".equals(action))
			controller.postMessage(22);
		else if ("com.android.sync.SYNC_CONN_STATUS_CHANGED".equals(action))
			controller.postMessage(23);
		else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action))
			controller.postMessage(24);
		else if (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(action))
			controller.postMessage(25);
		else if ("com.bravalia.juicedefender.system.action.3G_CHECKED".equals(action)
				|| "com.bravalia.juicedefender.system.action.3G_TOGGLED".equals(action)) {
			// the system helper reports the network mode it found or set: the 2G mode means 3G off
			int state = intent.getIntExtra("mode", service.fourGNetworkType) == service.dataNetworkType ? 1 : 2;
			// Only the newest report stays queued.
			controller.handler.removeMessages(26);
			controller.handler.sendMessage(controller.handler.obtainMessage(26, state, 0));
			// Held for 3000 ms while message 26 is handled.
			controller.wakeLock.acquire(3000);
		} else if ("com.bravalia.juicedefender.action.MMS_RECEIVER".equals(action)) {
			// an incoming MMS keeps mobile data on for a while
			controller.setState(true, 0, 16, 2, "MMS");
			// Message 12 with the same 16 follows after 120000 ms (2 minutes).
			controller.handler.sendMessageDelayed(controller.handler.obtainMessage(12, 0, 16), 120000L);
		} else if ("android.net.conn.TETHER_STATE_CHANGED".equals(action)) {
			// an active tether keeps the mobile radios on until it ends
			ArrayList<String> active = intent.getStringArrayListExtra("tetherArray");
			// A null or empty list means no tether. The hold then goes from 2 to 0 and the label
			// is cleared.
			boolean tethering = active != null && !active.isEmpty();
			controller.updateStates(service.dataEnabled, false, service.threeGEnabled, service.fourGEnabled, false, 16,
					tethering ? 2 : 0, tethering ? service.getString(R.string.wifi_hotspot) : null);
		} else if ("com.bravalia.juicedefender.action.TOGGLE_DATA_FROM_WIDGET".equals(action))
			controller.postMessage(PreferenceDatabase.getInt("dataon") == 2 ? 107 : 106);
		else if (Intent.ACTION_SHUTDOWN.equals(action))
			Service.destroying = true;
	}
}
