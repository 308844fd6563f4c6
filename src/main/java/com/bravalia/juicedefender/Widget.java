/*
 * Drives a home-screen widget from values held in PreferenceDatabase and turns its taps into app
 * actions. An update rebuilds the whole RemoteViews from stored icon levels, enable flags and the
 * cause text, then pushes it to every placed instance of this provider. A tap on the juice icon
 * flips "masterenabled" and starts Service; a tap on the data toggle is re-sent as
 * TOGGLE_DATA_FROM_WIDGET. Enable and disable events keep "widgetpresent" current, and once none
 * of the three widget-present flags is set, an ALLOW_APN broadcast goes out.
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
 * Updates widget status.
 *  
 */
public class Widget extends AppWidgetProvider {
	
	/**
	 * Dispatches on the intent action alone; any action not matched below is ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) ||
				"com.bravalia.juicedefender.action.WIDGET_UPDATE".equals(action)) {

			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
			remoteViews.setImageViewResource(R.id.Widget, R.drawable.ic_app);
			Intent clickIntent = new Intent(context, Main.class);
			// Tapping the app icon opens Main. FLAG_UPDATE_CURRENT lets each update reuse and
			// refresh the same PendingIntent instead of piling up new ones.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.Widget, pendingIntent);
			
			int stats = PreferenceDatabase.getInt(
					"stats");

			boolean state = PreferenceDatabase.getBoolean(
					"masterenabled");
			
			// With the engine off, stats is forced to 100, which the check below turns into "N/A".
			if (!state) {
				stats = 100;
			}			
			
			String text = "N/A";
			// Stats is read as hundredths of a multiplier. For example, 245 gives 245/100=2,
			// (245/10)%10=4, 245%10=5, so "x2.45"; 105 gives "x1.05". Any value of 100 or less
			// shows "N/A".
			if (stats > 100) {
				text = "x" + (stats/100) + "." + ((stats/10)%10) + "" + (stats %10);
			}
			
			remoteViews.setTextViewText(R.id.RemainingTime, text);
			remoteViews.setInt(R.id.JuiceIcon, "setImageLevel", 
					PreferenceDatabase.getInt(
							"wicon"));

			clickIntent = new Intent("com.bravalia.juicedefender.action.WIDGET_TOGGLE_SERVICE");
			// Both broadcast PendingIntents use request code 0, but their distinct actions keep
			// them from replacing each other.
			pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.JuiceIcon, pendingIntent);
			
			clickIntent = new Intent("com.bravalia.juicedefender.action.WIDGET_TOGGLE_DATA");
			pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.DataToggle, pendingIntent);

			remoteViews.setInt(R.id.JuiceIcon, "setImageLevel", 
					PreferenceDatabase.getInt(
							"wicon"));
			
			remoteViews.setInt(R.id.DataIcon, "setImageLevel", 
					PreferenceDatabase.getInt(
							"wdata"));
			
			remoteViews.setInt(R.id.WiFiIcon, "setImageLevel", 
					PreferenceDatabase.getInt(
							"wwifi"));
			
			remoteViews.setInt(R.id.ThreeGIcon, "setImageLevel", 
					PreferenceDatabase.getInt(
							"w3g"));
			
			remoteViews.setInt(R.id.FourGIcon, "setImageLevel", 
					PreferenceDatabase.getInt(
							"w4g"));
			
			// The data row is shown only when data control is enabled and "datalen" is positive;
			// the WiFi, 3G and 4G rows each need their own flags.
			remoteViews.setViewVisibility(R.id.LayoutData, 
					PreferenceDatabase.getBoolean(
							"dataenabled") && PreferenceDatabase.getInt(
								"datalen") > 0 ? View.VISIBLE : View.GONE);
			
			remoteViews.setViewVisibility(R.id.LayoutWiFi, 
					PreferenceDatabase.getBoolean(
							"wifienabled") ? View.VISIBLE : View.GONE);
			
			remoteViews.setViewVisibility(R.id.LayoutThreeG, 
					PreferenceDatabase.getBoolean(
							"3genabled") && PreferenceDatabase.getBoolean(
								"3gworks") ? View.VISIBLE : View.GONE);
			
			remoteViews.setViewVisibility(R.id.LayoutFourG, 
					PreferenceDatabase.getBoolean(
							"4genabled") && PreferenceDatabase.getBoolean(
								"4gworks") ? View.VISIBLE : View.GONE);

			// Each icon gets the same visibility test as its row, so an icon never shows inside a
			// hidden row.
			remoteViews.setViewVisibility(R.id.DataIcon, 
					PreferenceDatabase.getBoolean(
							"dataenabled") && PreferenceDatabase.getInt(
								"datalen") > 0 ? View.VISIBLE : View.GONE);
			
			remoteViews.setViewVisibility(R.id.WiFiIcon, 
					PreferenceDatabase.getBoolean(
							"wifienabled") ? View.VISIBLE : View.GONE);
			
			remoteViews.setViewVisibility(R.id.ThreeGIcon, 
					PreferenceDatabase.getBoolean(
							"3genabled") && PreferenceDatabase.getBoolean(
								"3gworks") ? View.VISIBLE : View.GONE);
			
			remoteViews.setViewVisibility(R.id.FourGIcon, 
					PreferenceDatabase.getBoolean(
							"4genabled") && PreferenceDatabase.getBoolean(
								"4gworks") ? View.VISIBLE : View.GONE);
			
			remoteViews.setTextViewText(R.id.Cause, 
					PreferenceDatabase.getString("wcause"));
			
	        // Updating by ComponentName replaces the views of every instance of this provider at
	        // once.
	        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
	        widgetManager.updateAppWidget(new ComponentName(context, Widget.class), 
	        		remoteViews);
		//toggles juicedefender engine
		} else if ("com.bravalia.juicedefender.action.WIDGET_TOGGLE_SERVICE".equals(action)) {
			// The toggle only swaps in juice_animation as visual feedback; the next update sets
			// ic_app back.
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
			remoteViews.setImageViewResource(R.id.Widget, R.drawable.juice_animation);

			PreferenceDatabase.logInfo("JuiceDefender.Widget", "JuiceDefender toggle enable from widget");

			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
	        widgetManager.updateAppWidget(new ComponentName(context, Widget.class), remoteViews);

	        boolean state = PreferenceDatabase.getBoolean(
					"masterenabled");
	        // The stored flag is flipped before the service start is requested, so the new value
	        // is already saved when the request goes out.
	        PreferenceDatabase.putBoolean("masterenabled", !state);
	        
    		// The "time" extra carries the moment of the tap.
    		context.startService(new Intent(context, Service.class)
    				.setAction("com.bravalia.juicedefender.action.SERVICE_USER")
    				.putExtra("time", System.currentTimeMillis()));

    		
	        return;
		//toggles data on/off
		} else if ("com.bravalia.juicedefender.action.WIDGET_TOGGLE_DATA".equals(action)) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
			remoteViews.setImageViewResource(R.id.Widget, R.drawable.juice_animation);

			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
	        widgetManager.updateAppWidget(new ComponentName(context, Widget.class), remoteViews);

    		// The data toggle is not applied here; it is forwarded as a separate broadcast.
    		Intent i = new Intent("com.bravalia.juicedefender.action.TOGGLE_DATA_FROM_WIDGET");

    		context.sendBroadcast(i);			
			return;
		//removes widget - mark as not present
		} else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
			
			PreferenceDatabase.logInfo("JuiceDefender.Widget", "Widget removed");
			PreferenceDatabase.putBoolean("widgetpresent", false);
			
			// APN access is released only when neither of the other two widgets is present either.
			// Resetting "skipdatawidgetwarning" re-arms that warning for the next time a widget is
			// added.
			if (!PreferenceDatabase.getBoolean("datawidgetpresent") && 
					!PreferenceDatabase.getBoolean("widget2present")) {
				PreferenceDatabase.putBoolean("skipdatawidgetwarning", false);
				Intent i = new Intent("com.bravalia.juicedefender.action.ALLOW_APN")
					.putExtra("tag", context.getString(R.string.DataWidget_AlreadyInUse));
				context.sendBroadcast(i);
			}
			
			return;
		} else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			PreferenceDatabase.logInfo("JuiceDefender.Widget", "Widget added");
			// Marks this widget type as placed, which the removal check of the other widget types
			// reads.
			PreferenceDatabase.putBoolean("widgetpresent", true);
			return;
		}
	}
}
