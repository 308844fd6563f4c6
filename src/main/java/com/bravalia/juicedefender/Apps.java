package com.bravalia.juicedefender;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the launchable apps with their mode; a click hands the app to AppTraining to set its mode
 */
public class Apps extends ListActivity {

	/** The app lists, in the order of AppTraining's modes 1 to 4 */
	static final String[] lists = {"appsen", "appsenoff", "appsdis", "appsig"};
	/**
	 * Indexed like lists, so an app's mode name is the entry at the index of the first list that
	 * holds it.
	 */
	private static final String[] modeNames = {"Enable", "Enable, 4G off", "Disable", "Ignore"};

	private final List<AppEntry> entries = new ArrayList<AppEntry>();
	private AppListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.apps_label);
		PackageManager pm = getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
			String packageName = info.activityInfo.packageName;
			// Leaves this app out of its own list.
			if (!getPackageName().equals(packageName))
				entries.add(new AppEntry(info.loadLabel(pm), packageName, info.loadIcon(pm)));
		}
		// Sorted by label, so "Reader" comes before "Zither".
		Collections.sort(entries, new LabelComparator());
		adapter = new AppListAdapter(this, this, entries);
		setListAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows on return, so a mode just set in AppTraining shows.
		adapter.notifyDataSetChanged();
	}

	final void bindEntry(AppEntry entry, ViewHolder holder) {
		holder.label.setText(entry.label);
		holder.icon.setImageDrawable(entry.icon);
		holder.mode.setText(modeName(entry.packageName));
	}

	/** The mode the app has in the lists, or "" */
	static String modeName(String packageName) {
		for (int i = 0; i < lists.length; i++) {
			for (String app : PreferenceDatabase.getStringArray(lists[i])) {
				// Entries read "package;label". The ';' stops "com.a" from matching "com.ab;...".
				// The first list in order wins.
				if (app.startsWith(packageName + ";"))
					return modeNames[i];
			}
		}
		// The app is in no list.
		return "";
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AppEntry entry = entries.get(position);
		// AppTraining moves the app to the list of the mode chosen
		startActivity(new Intent(this, AppTraining.class).putExtra("pname", entry.packageName)
				.putExtra("label", entry.label.toString()));
		// RESULT_OK is set on every click, whether or not a mode is then chosen.
		setResult(RESULT_OK);
	}
}
