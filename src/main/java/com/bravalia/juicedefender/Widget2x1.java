/*
 * Drives the two-cell home-screen widget from values held in PreferenceDatabase and turns taps
 * into actions. An update rebuilds all views from stored icon levels, enable flags and the cause
 * text and pushes them to every placed instance of this provider. Taps on the juice icon or
 * remaining-time text flip "masterenabled" and start Service. Taps on the data icon or cause text
 * send TOGGLE_DATA_FROM_WIDGET. Enable and disable events maintain "widget2present"; when no
 * widget-present flag remains set, an ALLOW_APN broadcast is sent.
 */
package com.bravalia.juicedefender;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Updates two-cells widget status.
 *  
 */
public class Widget2x1 extends AppWidgetProvider {
	
	/**
	 * Dispatches on the intent action alone; unmatched actions fall through with no effect.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) ||
				"com.bravalia.juicedefender.action.WIDGET_UPDATE".equals(action)) {

			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget2x1);
			remoteViews.setImageViewResource(R.id.Widget2x1, R.drawable.ic_app);
			Intent clickIntent = new Intent(context, Main.class);
			// Tapping the app image opens Main. FLAG_UPDATE_CURRENT refreshes the same
			// PendingIntent on every update rather than adding new ones.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.Widget2x1, pendingIntent);
			
			int stats = PreferenceDatabase.getInt(
					"stats");

			boolean state = PreferenceDatabase.getBoolean(
					"masterenabled");
			
			// With the engine off, stats is forced to 100 so the text falls back to "N/A".
			if (!state) {
				stats = 100;
			}			
			
			String text = "N/A";
			// Stats counts hundredths of a multiplier. For example, 312 gives 312/100=3,
			// (312/10)%10=1, 312%10=2, so "x3.12". Values of 100 or less stay "N/A".
			if (stats > 100) {
				text = "x" + (stats/100) + "." + ((stats/10)%10) + "" + (stats %10);
			}
			
			remoteViews.setTextViewText(R.id.RemainingTime2x1, text);
			remoteViews.setInt(R.id.JuiceIcon2x1, "setImageLevel", 
					PreferenceDatabase.getInt(
						"wicon"));
			
			// The WIDGET2X1_ action names keep these taps apart from any other widget's toggles
			// even though request code 0 is reused.
			clickIntent = new Intent("com.bravalia.juicedefender.action.WIDGET2X1_TOGGLE_SERVICE");
			pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.JuiceIcon2x1, pendingIntent);
			// The same PendingIntent is attached to both the juice icon and the remaining-time
			// text, so either one toggles the engine.
			remoteViews.setOnClickPendingIntent(R.id.RemainingTime2x1, pendingIntent);
			
			clickIntent = new Intent("com.bravalia.juicedefender.action.WIDGET2X1_TOGGLE_DATA");
			pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.DataIcon2, pendingIntent);
			// The data icon and the cause text share one PendingIntent, so tapping either sends
			// the data toggle.
			remoteViews.setOnClickPendingIntent(R.id.Cause2x1, pendingIntent);

			remoteViews.setInt(R.id.JuiceIcon2x1, "setImageLevel", 
					PreferenceDatabase.getInt(
							"wicon"));
			
			remoteViews.setInt(R.id.DataIcon1, "setImageLevel", 
					PreferenceDatabase.getInt(
							"wdata"));
			
			remoteViews.setInt(R.id.WiFiIcon1, "setImageLevel", 
					PreferenceDatabase.getInt(
							"wwifi"));
			
			remoteViews.setInt(R.id.ThreeGIcon1, "setImageLevel", 
					PreferenceDatabase.getInt(
							"w3g"));
			
			remoteViews.setInt(R.id.FourGIcon1, "setImageLevel", 
					PreferenceDatabase.getInt(
							"w4g"));
			
			// The data row needs both the data flag and a positive "datalen"; the 3G and 4G rows
			// need their enabled and works flags together.
			remoteViews.setViewVisibility(R.id.LayoutData2x1, 
					PreferenceDatabase.getBoolean(
							"dataenabled") && PreferenceDatabase.getInt(
								"datalen") > 0 ? View.VISIBLE : View.GONE);
			
			remoteViews.setViewVisibility(R.id.LayoutWiFi2x1, 
					PreferenceDatabase.getBoolean(
							"wifienabled") ? View.VISIBLE : View.GONE);
			
			remoteViews.setViewVisibility(R.id.LayoutThreeG2x1, 
					PreferenceDatabase.getBoolean(
							"3genabled") && PreferenceDatabase.getBoolean(
								"3gworks") ? View.VISIBLE : View.GONE);
			
			remoteViews.setViewVisibility(R.id.LayoutFourG2x1, 
					PreferenceDatabase.getBoolean(
							"4genabled") && PreferenceDatabase.getBoolean(
								"4gworks") ? View.VISIBLE : View.GONE);

			// The icons repeat their rows' visibility tests so that each icon and its row stay in
			// step.
			remoteViews.setViewVisibility(R.id.DataIcon1, 
					PreferenceDatabase.getBoolean(
							"dataenabled") && PreferenceDatabase.getInt(
								"datalen") > 0 ? View.VISIBLE : View.GONE);
			
			remoteViews.setViewVisibility(R.id.WiFiIcon1, 
					PreferenceDatabase.getBoolean(
							"wifienabled") ? View.VISIBLE : View.GONE);
			
			remoteViews.setViewVisibility(R.id.ThreeGIcon1, 
					PreferenceDatabase.getBoolean(
							"3genabled") && PreferenceDatabase.getBoolean(
								"3gworks") ? View.VISIBLE : View.GONE);
			
			remoteViews.setViewVisibility(R.id.FourGIcon1, 
					PreferenceDatabase.getBoolean(
							"4genabled") && PreferenceDatabase.getBoolean(
								"4gworks") ? View.VISIBLE : View.GONE);
			
			remoteViews.setTextViewText(R.id.Cause2x1, 
					PreferenceDatabase.getString("wcause"));
			
	        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
	        // Updating by ComponentName replaces the views of every instance of this provider at
	        // once.
	        widgetManager.updateAppWidget(new ComponentName(context, Widget2x1.class), remoteViews);
		//toggles juicedefender engine
		} else if ("com.bravalia.juicedefender.action.WIDGET2X1_TOGGLE_SERVICE".equals(action)) {
			// The toggle only swaps in juice_animation as feedback; the update path restores
			// ic_app.
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget2x1);
			remoteViews.setImageViewResource(R.id.Widget2x1, R.drawable.juice_animation);

			PreferenceDatabase.logInfo("JuiceDefender.Widget", "JuiceDefender toggle enable from widget");			
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
	        widgetManager.updateAppWidget(new ComponentName(context, Widget2x1.class), remoteViews);

	        boolean state = PreferenceDatabase.getBoolean(
					"masterenabled");
	        // "masterenabled" is inverted and saved before Service is started with a SERVICE_USER
	        // request.
	        PreferenceDatabase.putBoolean("masterenabled", !state);
	        
    		// The "time" extra carries the moment of the tap.
    		context.startService(new Intent(context, Service.class)
    				.setAction("com.bravalia.juicedefender.action.SERVICE_USER")
    				.putExtra("time", System.currentTimeMillis()));
			
	        return;
		//toggles data on/off
		} else if ("com.bravalia.juicedefender.action.WIDGET2X1_TOGGLE_DATA".equals(action)) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget2x1);
			remoteViews.setImageViewResource(R.id.Widget2x1, R.drawable.juice_animation);

			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
	        widgetManager.updateAppWidget(new ComponentName(context, Widget2x1.class), remoteViews);

    		// The data toggle is forwarded as a broadcast instead of being applied here.
    		Intent i = new Intent("com.bravalia.juicedefender.action.TOGGLE_DATA_FROM_WIDGET");

    		context.sendBroadcast(i);			
			return;
		//removes widget - mark as not present
		} else	if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
			
			PreferenceDatabase.logInfo("JuiceDefender.Widget", "Widget removed");
			PreferenceDatabase.putBoolean("widget2present", false);
			
			// APN access is released only when the other two widget types are also absent, and
			// "skipdatawidgetwarning" is cleared so the warning can appear again.
			if (!PreferenceDatabase.getBoolean("datawidgetpresent") && 
				!PreferenceDatabase.getBoolean("widgetpresent")) {
				PreferenceDatabase.putBoolean("skipdatawidgetwarning", false);
				Intent i = new Intent("com.bravalia.juicedefender.action.ALLOW_APN")
					.putExtra("tag", context.getString(R.string.DataWidget_AlreadyInUse));
				context.sendBroadcast(i);
			}
			return;
		} else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			PreferenceDatabase.logInfo("JuiceDefender.Widget", "Widget added");
			// Records this widget type as placed, which the other widgets' removal checks read.
			PreferenceDatabase.putBoolean("widget2present", true);
			return;
		}
	}
}
