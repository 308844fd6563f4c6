package com.bravalia.juicedefender;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;

public class Widget2x1Confirm extends Activity {
	int widgetId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//set canceled as default result
		setResult(RESULT_CANCELED);
		
		//exit if disabled
		if (!App.masterEnabled) {
			finish();
			return;
		}
		
		//extract widgetId
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
	
		//if we don't have a proper widgetId return immediately
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
	        return;	
		}
     
		setContentView(R.layout.widget2x1confirm);
        findViewById(R.id.Widget2x1Confirm).setOnClickListener(
        		new Widget2x1ConfirmListener(this));
	}
}
