/*
 * Orders app entries alphabetically by label, ignoring case and surrounding whitespace.
 */
package com.bravalia.juicedefender;

import java.util.Comparator;

/**
 * Compare by label 
 */
final class LabelComparator implements Comparator<AppEntry> {
	@Override
	public final int compare(AppEntry one, AppEntry two) {
		// Both labels must be non-null, since toString is called on each.
		return one.label.toString().toLowerCase().trim().compareTo(two.label.toString().toLowerCase().trim());
	}		
}
