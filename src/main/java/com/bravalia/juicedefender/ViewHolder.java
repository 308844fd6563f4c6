package com.bravalia.juicedefender;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of an app row, kept for reuse
 */
final class ViewHolder {
	/**
	 * Filled once for a row view, then read by Apps.bindEntry for each entry shown in that row.
	 */
	TextView label;
	ImageView icon;
	TextView mode;
}
