/*
 * Supplies the rows of a dialog's app list. Each row is inflated from the appentry layout only
 * when no tagged view can be reused, and its label, icon and mode views are cached in a ViewHolder
 * stored as the view's tag. Filling those views with an entry's data is handed to the owning Apps
 * object through bindEntry.
 */
package com.bravalia.juicedefender;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter for List of apps in dialog
 */
final class AppListAdapter extends ArrayAdapter<AppEntry> {
	
	/** List of applications */
	private final List<AppEntry> items;
	/** Layout inflater */
    private final LayoutInflater inflater;
    /** Reference to owner */
	private Apps apps;
  
    /**
     * The same list backs both ArrayAdapter's count and the lookup in getView. Resource id 0 is
     * passed because rows are inflated here rather than by ArrayAdapter.
     */
    public AppListAdapter(Apps apps, Activity context, List<AppEntry> items) {
       super(context, 0, items);
       this.apps = apps;
       this.items = items;
       inflater = context.getLayoutInflater();
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
       View row;
       ViewHolder holder;

       // A recycled view is reused only if it carries a tag; an untagged view is treated like no
       // view, and a fresh row is inflated.
       if (view != null && view.getTag() != null) {
           row = view;
           holder = (ViewHolder) view.getTag();
       } else {
           row = inflater.inflate(R.layout.appentry, null);

           // ViewHolder caches the graphic bundle for view reuse 
           holder = new ViewHolder();
           holder.label = (TextView) row.findViewById(R.id.Label);
           holder.icon = (ImageView) row.findViewById(R.id.Graphic);
           holder.mode = (TextView) row.findViewById(R.id.PkgName);
           row.setTag(holder);
       }

       // The entry is read from the list given to the constructor, so position must index that
       // list.
       AppEntry entry = items.get(position);
       apps.bindEntry(entry, holder);
       return row;
    }
}
