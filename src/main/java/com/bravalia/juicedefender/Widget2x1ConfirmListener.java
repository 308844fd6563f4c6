/*
 * Click handler for the widget setup screen. It applies the 2x1 layout to the confirm activity's
 * widget ID and returns RESULT_OK with that ID. It then broadcasts the widget update action and
 * closes the activity.
 */
package com.bravalia.juicedefender;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

final  class Widget2x1ConfirmListener implements View.OnClickListener {
        private Widget2x1Confirm confirm;

        Widget2x1ConfirmListener(Widget2x1Confirm confirm) {
            this.confirm = confirm;
        }

        public final void onClick(View view) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(confirm);
            RemoteViews views = new RemoteViews(confirm.getPackageName(), R.layout.widget2x1);
            widgetManager.updateAppWidget(confirm.widgetId, views);
            Intent intent = new Intent();
            // A configuration result must carry EXTRA_APPWIDGET_ID for the host to accept the
            // widget.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, confirm.widgetId);
            confirm.setResult(Activity.RESULT_OK, intent);
            confirm.sendBroadcast(new Intent("com.bravalia.juicedefender.action.WIDGET_UPDATE"));
            confirm.finish();
        }
    }
