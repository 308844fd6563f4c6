package com.bravalia.juicedefender;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Host fidelity: Android updates every widget of a provider named by its ComponentName;
 * Robolectric's shadow leaves that call out. Registered in robolectric.properties.
 */
@Implements(AppWidgetManager.class)
public class ProviderAppWidgetManager extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Every widget id registered for the provider gets the same views, one by one, as the
		// platform's own per-provider call does.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
