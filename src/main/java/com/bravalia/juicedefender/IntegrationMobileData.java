/*
 * Handles requests from other apps to set or query their mobile-data preference, keyed by a
 * caller-supplied tag. On the toggle path the tag is stored in the disable list, the enable list,
 * or neither (for "allowed"). The service is then either notified or started. A query, or any
 * request with the reply flag, is answered with a broadcast holding the engine state and the tag's
 * current list membership.
 */
package com.bravalia.juicedefender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IntegrationMobileData extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		String tag = intent.getStringExtra("tag");
		// Tags shorter than two characters are rejected before any list is read, so an empty or
		// one-letter tag can neither change nor query state.
		if (tag == null || (tag.length() < 2)) {
			PreferenceDatabase.logWarning("JuiceDefender.Integration", "3rd-party app request with an empty tag, ignored");
			return;			
		}
		
		String mobileDataState = intent.getStringExtra("mobiledata");
		
		// A missing or unknown "mobiledata" value leaves all three flags false, so the toggle
		// branch is skipped, but a query still gets its reply.
		boolean isDisabled = "disabled".equals(mobileDataState);
		boolean isEnabled = "enabled".equals(mobileDataState);
		boolean isAllowed = "allowed".equals(mobileDataState);
		
		boolean reply = intent.getBooleanExtra("reply", false);

		List<String> disableAppList = 
			PreferenceDatabase.getStringList("3rdpartydisableapps");

		List<String> enableAppList = 
			PreferenceDatabase.getStringList("3rdpartyenableapps");
		
		boolean isQuery = "com.bravalia.juicedefender.action.QUERY_MOBILE_DATA_STATUS".equals(action);

		if ("com.bravalia.juicedefender.action.TOGGLE_MOBILE_DATA".equals(action) &&
				(isDisabled || isEnabled || isAllowed)) {
			
			PreferenceDatabase.logInfo("JuiceDefender.Integration", "Data " + 
					(isDisabled ? "disabled" : (isEnabled ? "enabled" : "allowed")) +
					" by 3rd party app: " + tag);			

			// Removing the tag from both lists first keeps a repeated request from duplicating it,
			// and "allowed" leaves it in neither list.
			disableAppList.remove(tag);
			enableAppList.remove(tag);
			
			if (isDisabled) {
				disableAppList.add(tag);
			} else if (isEnabled) {
				enableAppList.add(tag);
			}
			
			PreferenceDatabase.putStringList("3rdpartydisableapps", disableAppList);
			PreferenceDatabase.putStringList("3rdpartyenableapps", enableAppList);
			if (App.isServiceActive()) {
				context.sendBroadcast(new Intent("com.bravalia.juicedefender.action.CHECK_3RDPARTY"));
			} else {
				context.startService(new Intent(context, Service.class)
					.setAction("com.bravalia.juicedefender.action.SERVICE_USER")
					.putExtra("time", System.currentTimeMillis()));
			}
		}
		// The reply is built from the lists as just modified, so a toggle sent with reply=true
		// reports its new state. Only a stored "dataon" of 2 reports the engine as "enabled".
		if (isQuery || reply) {
			context.sendBroadcast(new Intent("com.bravalia.juicedefender.action.REPLY_MOBILE_DATA_STATUS")
					.putExtra("tag", tag)
					.putExtra("juicedefender", 
							PreferenceDatabase.getInt(
									"dataon") == 2 ? "enabled" : "disabled")
					.putExtra("mobiledata",
							disableAppList.contains(tag) ? "disabled" : 
								(enableAppList.contains(tag) ? "enabled" : "allowed")));
		}
	}
}
