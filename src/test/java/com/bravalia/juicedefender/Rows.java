package com.bravalia.juicedefender;

import android.view.View;
import android.view.ViewGroup;

/**
 * Finds the rows of the main form by what their tags name.
 */
final class Rows {
	private Rows() {
	}

	/** The first visible row whose handler or formatter is the named method, or whose first condition is on the key */
	static View find(View view, String name) {
		// A hidden row hides its whole subtree, so nothing under a hidden view is ever returned.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view.getTag() instanceof RowTag) {
			RowTag tag = (RowTag) view.getTag();
			// Rows of kind 'g' and 'a' match only by method name and never by the key of their
			// first condition.
			if ((tag.handler != null && tag.handler.getName().equals(name))
					|| (tag.formatter != null && tag.formatter.getName().equals(name))
					|| (tag.kind != 'g' && tag.kind != 'a' && tag.conditions.length > 0 && tag.conditions[0].key.equals(name)))
				return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Depth first in child order, so the first match in layout order wins.
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), name);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
