package com.bravalia.juicedefender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards a received MMS as an internal broadcast.
 *
 */
public class MmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.sendBroadcast(new Intent("com.bravalia.juicedefender.action.MMS_RECEIVER"));
	}
}
