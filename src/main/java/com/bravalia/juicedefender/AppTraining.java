/*
 * Lets the user place one app, named by the launching intent's "pname" and "label" extras, into
 * one of the app lists. The button listeners are each given this activity, and the choice is read
 * from mode when the activity stops. Mode 5 turns off the "appstraining" flag. Modes 1 to 4 remove
 * the package from every list in Apps.lists, append it to the chosen list, drop it from "appsunt"
 * and broadcast LOAD_APPS. Mode 0 changes nothing.
 */
package com.bravalia.juicedefender;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class AppTraining extends Activity
{
	private String appLabel;
	private String packageName;
	/**
	 * 0 means no choice. onStop maps 1 to "appsen", 2 to "appsenoff", 3 to "appsdis", 5 to ending
	 * training and any other value to "appsig".
	 */
	int mode = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.trainingdialog);
		setContentView(R.layout.app_training);

		findViewById(R.id.button0).setOnClickListener(new TrainingOption0Listener(this));
		findViewById(R.id.button4).setOnClickListener(new TrainingOption4Listener(this));
		findViewById(R.id.button1).setOnClickListener(new TrainingOption1Listener(this));
		findViewById(R.id.button2).setOnClickListener(new TrainingOption2Listener(this));
		findViewById(R.id.button3).setOnClickListener(new TrainingOption3Listener(this));
		findViewById(R.id.button5).setOnClickListener(new TrainingOption5Listener(this));
	}

	@Override
	public void onNewIntent(Intent inIntent)
	{
		super.onNewIntent(inIntent);
		// Store the new intent
		setIntent(inIntent);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Read here rather than in onCreate, so an intent delivered through onNewIntent is used.
		// mode is reset, so an earlier choice is not applied again.
		Intent in = getIntent();
		this.packageName = in.getStringExtra("pname");
		boolean external = in.getBooleanExtra("ext", false);
		mode = 0;
		if (packageName == null)
		{
			finish();
			return;
		}
		else
		{
			appLabel = in.getStringExtra("label");

			TextView titleText = (TextView) findViewById(R.id.apptitle);
			titleText.setText(appLabel);
			findViewById(R.id.apptextv).setVisibility(external ? View.VISIBLE : View.GONE);

			// Schedules the timeout runnable 16000 ms after each resume.
			findViewById(R.id.button0).postDelayed(new TrainingTimeoutRunnable(this), 16000);

		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (packageName != null && mode != 0)
		{
			String list;
			// Returns early, so the package stays in "appsunt".
			if (mode == 5)
			{
				PreferenceDatabase.putBoolean("appstraining", false);
				this.sendBroadcast(new Intent("com.bravalia.juicedefender.action.LOAD_APPS"));
				return;
			}
			else
			{
				if (mode == 1)
				{
					list = "appsen";
				}
				else if (mode == 2)
				{
					list = "appsenoff";
				}
				else if (mode == 3)
				{
					list = "appsdis";
				}
				else
				{
					list = "appsig";
				}
				// the app leaves the list of its old mode
				for (String other : Apps.lists)
				{
					List<String> apps = PreferenceDatabase.getStringList(other);
					// Walks backwards so removing an entry does not shift the indices still to be
					// checked.
					for (int i = apps.size() - 1; i >= 0; i--)
					{
						if (apps.get(i).startsWith(packageName + ";"))
							apps.remove(i);
					}
					PreferenceDatabase.putStringList(other, apps);
				}
				List<String> apps = PreferenceDatabase.getStringList(list);
				// Ignored apps get the label "i", and the other lists store the shortened label.
				apps.add(packageName + ";" + ((mode == 4) ? "i" : PreferenceDatabase.shortenName(appLabel)));
				PreferenceDatabase.putStringList(list, apps);
			}
			List<String> apps = PreferenceDatabase.getStringList("appsunt");
			// Removes only the first matching entry from "appsunt".
			for (int i = 0; i < apps.size(); i++)
			{
				if (apps.get(i).startsWith(packageName + ";"))
				{
					apps.remove(i);
					break;
				}
			}
			PreferenceDatabase.putStringList("appsunt", apps);
			this.sendBroadcast(new Intent("com.bravalia.juicedefender.action.LOAD_APPS"));
		}

	}
}
