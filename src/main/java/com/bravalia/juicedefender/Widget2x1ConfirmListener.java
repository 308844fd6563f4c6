package com.bravalia.juicedefender;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

final  class Widget2x1ConfirmListener implements View.OnClickListener {
        private Widget2x1Confirm widget;

        Widget2x1ConfirmListener(Widget2x1Confirm confirm) {
            widget = confirm;
        }

        public final void onClick(View view) {
            Context context = widget;
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget2x1);
            widgetManager.updateAppWidget(widget.widgetId, views);
            Intent intent = new Intent();
            intent.putExtra("appWidgetId", widget.widgetId);
            widget.setResult(-1, intent);
            widget.sendBroadcast(new Intent("com.bravalia.juicedefender.action.WIDGET_UPDATE"));
            widget.finish();
        }
    }
