/*
 * Confirms a widget's setup on a click. It pushes the widget layout to the widget id the confirm
 * activity holds, returns that id with RESULT_OK, broadcasts a widget update and then finishes the
 * activity.
 */
package com.bravalia.juicedefender;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

final  class WidgetConfirmListener implements View.OnClickListener {
        private WidgetConfirm confirm;

        WidgetConfirmListener(WidgetConfirm confirm) {
            this.confirm = confirm;
        }

        public final void onClick(View view) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(confirm);
            RemoteViews views = new RemoteViews(confirm.getPackageName(), R.layout.widget);
            widgetManager.updateAppWidget(confirm.widgetId, views);
            // An app widget host expects the configured widget's id in the result, and it discards
            // the widget unless the result is RESULT_OK.
            Intent intent = new Intent();
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, confirm.widgetId);
            confirm.setResult(Activity.RESULT_OK, intent);
            confirm.sendBroadcast(new Intent("com.bravalia.juicedefender.action.WIDGET_UPDATE"));
            confirm.finish();
        }
    }
