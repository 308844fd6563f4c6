/*
 * Answers broadcast requests from other apps to turn the master switch on or off, query it, switch
 * the active profile or query it. Every request needs a "tag" extra of at least two characters,
 * which is echoed back in any reply so the caller can match it. Both settings live in
 * PreferenceDatabase under "masterenabled" and "profile". A change is written there first, and
 * then Service is started with the SERVICE_USER action and a timestamp so it acts on the new
 * value.
 */
package com.bravalia.juicedefender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IntegrationJD extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		String tag = intent.getStringExtra("tag");
		// A null tag, or a one-character tag such as "a", drops the request before any action is
		// checked, so no reply is sent.
		if (tag == null || (tag.length() < 2)) {
			PreferenceDatabase.logWarning("JuiceDefender.Integration", "3rd-party app request with an empty tag, ignored");
			return;			
		}
		
		if ("com.bravalia.juicedefender.action.TOGGLE_ENABLED".equals(action)) {
			
			boolean isEnabled = PreferenceDatabase.getBoolean(
					"masterenabled");
			// A missing "enabled" extra defaults to true, so a bare toggle request enables.
			boolean state = intent.getBooleanExtra("enabled", true);

			//only act when the requested state differs from the current one
			if (isEnabled != state) {
				
				PreferenceDatabase.logInfo("JuiceDefender.Integration", "JuiceDefender " +
						(state ? "enabled" : "disabled") + " by 3rd-party app: " + tag);
				
				PreferenceDatabase.putBoolean("masterenabled", state);
				context.startService(new Intent(context, Service.class)
						.setAction("com.bravalia.juicedefender.action.SERVICE_USER")
						.putExtra("time", System.currentTimeMillis()));
			}			
			
			// The reply sends the requested state even when nothing changed, because after the
			// block above the stored value equals it either way.
			if (intent.getBooleanExtra("reply", false)) {
				context.sendBroadcast(new Intent("com.bravalia.juicedefender.action.REPLY_ENABLED")
					.putExtra("tag", tag)
					.putExtra("enabled", state));
			}
		} else if ("com.bravalia.juicedefender.action.QUERY_ENABLED".equals(action)) {
			context.sendBroadcast(new Intent("com.bravalia.juicedefender.action.REPLY_ENABLED")
				.putExtra("tag", tag)
				.putExtra("enabled", PreferenceDatabase.getBoolean(
							"masterenabled")));
			
		} else if ("com.bravalia.juicedefender.action.SWITCH_PROFILE".equals(action)) {
			String name = intent.getStringExtra("profile");
			// Stays -1 for a missing or unrecognised name, which skips the whole switch, including
			// the reply.
			int newProfile = -1;
			
			if (name != null) {
				if ("default".equals(name)) newProfile = 1;
				if ("aggressive".equals(name)) newProfile = 3;
				if ("extreme".equals(name)) newProfile = 2;
				if ("custom".equals(name)) newProfile = 5;
			}
			if (newProfile >= 0) {
				int oldProfile = PreferenceDatabase.getInt("profile");
				boolean valueChanged = false;
				

				// Stored values 4 and 5 both count as custom, but switching to custom always
				// stores 5.
				boolean isOldProfileCustom = (oldProfile == 5) || (oldProfile == 4);				
				boolean isNewProfileCustom = newProfile == 5;
				
				// Settings are backed up when leaving custom and restored when entering it; custom
				// to custom matches no branch and changes nothing.
				if (isOldProfileCustom && !isNewProfileCustom) {
					SettingsBackup.backupSettings(context, true, false);
					PreferenceDatabase.putInt("profile", newProfile);
					valueChanged = true;
				} else if (!isOldProfileCustom && isNewProfileCustom) {
					SettingsBackup.restoreSettings(context, false);
					PreferenceDatabase.putInt("profile", newProfile);
					valueChanged = true;
				} else if (!isOldProfileCustom && !isNewProfileCustom) {
					if (oldProfile != newProfile) {
						PreferenceDatabase.putInt("profile", newProfile);
						valueChanged = true;
					}
				}
					
	
				if (valueChanged) {
					boolean enabled = PreferenceDatabase.getBoolean(
							"masterenabled");
					// A new profile is saved even while disabled, but its defaults are applied and
					// Service is restarted only when enabled.
					if (enabled) {
						PreferenceDatabase.logInfo("JuiceDefender.Integration", "JuiceDefender profile switched to " + name + 
								" by 3rd-party app: " + tag);
						Service.applyProfileDefaults();
						context.startService(new Intent(context, Service.class)
								.setAction("com.bravalia.juicedefender.action.SERVICE_USER")
								.putExtra("time", System.currentTimeMillis()));							
					}
				}
				
				// Echoes the requested name, even when it was already active.
				if (intent.getBooleanExtra("reply", false)) {
					context.sendBroadcast(new Intent("com.bravalia.juicedefender.action.REPLY_PROFILE")
						.putExtra("tag", tag)
						.putExtra("profile", name));
				}
			}
		} else if ("com.bravalia.juicedefender.action.QUERY_PROFILE".equals(action)) {
			// Any stored value outside 1 to 5 is reported as "unknown".
			String name = "unknown";
			switch (PreferenceDatabase.getInt(
					"profile")) {
			case 1:
				name = "default";
				break;
			case 2:
				name = "extreme";
				break;
			case 3:
				name = "aggressive";
				break;
			case 4:
			case 5:
				name = "custom";
				break;
			}

			context.sendBroadcast(new Intent("com.bravalia.juicedefender.action.REPLY_PROFILE")
				.putExtra("tag", tag)
				.putExtra("profile", name));				
		} 
	}
}
