package com.bravalia.juicedefender;

import android.app.AlarmManager;
import android.app.PendingIntent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Host fidelity: for an app that targets an SDK before N, Android's AlarmManager logs and
 * ignores cancel(null); Robolectric's shadow throws instead. Registered in robolectric.properties.
 */
@Implements(AlarmManager.class)
public class TargetSdkAlarmManager extends ShadowAlarmManager {
	@Implementation
	@Override
	protected void cancel(PendingIntent operation) {
		// cancel(null) is dropped silently, and any other intent goes to the shadow's own cancel.
		if (operation != null)
			super.cancel(operation);
	}
}
