package com.bravalia.juicedefender;

import java.util.Comparator;

/**
 * Compare by label 
 */
final class LabelComparator implements Comparator<Object> {
	@Override
	public final int compare(Object obj1, Object obj2) {
		AppEntry one = (AppEntry)obj1;
		AppEntry two = (AppEntry)obj2;
		return one.label.toString().toLowerCase().trim().compareTo(two.label.toString().toLowerCase().trim());
	}		
}
