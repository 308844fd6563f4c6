package com.bravalia.juicedefender;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

final  class WidgetConfirmListener implements View.OnClickListener {
        private WidgetConfirm widget;

        WidgetConfirmListener(WidgetConfirm confirm) {
            widget = confirm;
        }

        public final void onClick(View view) {
            Context context = widget;
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            widgetManager.updateAppWidget(widget.widgetId, views);
            Intent intent = new Intent();
            intent.putExtra("appWidgetId", widget.widgetId);
            widget.setResult(-1, intent);
            widget.sendBroadcast(new Intent("com.bravalia.juicedefender.action.WIDGET_UPDATE"));
            widget.finish();
        }
    }
