/*
 * Parses a form row's definition string into its kind, minimum level, three condition lists and an
 * optional reflective method, then attaches the main form's listener for that kind to the row's
 * view. The form later asks isAllowed, visibility and shouldBeChecked, each of which runs one of
 * the parsed condition lists against the stored preferences.
 */
package com.bravalia.juicedefender;

import android.view.View;
import android.view.ViewGroup;

import com.bravalia.widgets.RangeBar;

import java.lang.reflect.Method;

/**
 * The parsed tag of a row of the main form:
 * kind[level];conditions;enable conditions;visible conditions;method
 * Kinds: a/g group (a expands the help row after it), c check box, r radio, v text from a
 * format method, b range bar, h help. Conditions are key,op,value joined by ':'.
 */
final class RowTag {
	/**
	 * Used only to log a named method that Main does not have.
	 */
	private static final String TAG = "JuiceDefender.Main";

	/**
	 * Taken from the first character of the first field; an empty first field gives 'g'.
	 */
	final char kind;
	/**
	 * The digits after the kind character: "c2" gives kind 'c' and level 2. A non-numeric suffix
	 * makes Integer.parseInt throw out of the constructor.
	 */
	final int minLevel;
	final Condition[] conditions;
	private final Condition[] enableConditions;
	private final Condition[] visibleConditions;
	/**
	 * Set only for kind 'v' rows, to a public Main method taking Condition[]; otherwise, or when
	 * the lookup fails, it stays null.
	 */
	Method formatter;
	/**
	 * Set for every other kind to a public no-argument Main method, or left null.
	 */
	Method handler;
	/**
	 * Filled only for 'a' and 'g' rows, with the children the group has at construction; children
	 * added later are not in it.
	 */
	View[] children;
	boolean childrenBound = false;
	private final Main main;

	RowTag(Main main, String definition, View view) {
		this.main = main;
		// Missing trailing fields read as "" through field(), so a definition of just "c" is
		// valid.
		String[] fields = PreferenceDatabase.split(definition, ';');
		String kindField = field(fields, 0);
		kind = kindField.length() > 0 ? kindField.charAt(0) : 'g';
		minLevel = kindField.length() > 1 ? Integer.parseInt(kindField.substring(1)) : 0;
		conditions = parse(field(fields, 1));
		enableConditions = parse(field(fields, 2));
		visibleConditions = parse(field(fields, 3));
		String method = field(fields, 4);
		if (method.length() > 0) {
			try {
				// getMethod finds only public methods. A missing one is logged and the row works
				// on without it.
				if (kind == 'v')
					formatter = Main.class.getMethod(method, Condition[].class);
				else
					handler = Main.class.getMethod(method);
			} catch (NoSuchMethodException e) {
				PreferenceDatabase.logError(TAG, "No method " + method);
			}
		}
		// Kinds not listed here, such as 'v', get no listener.
		switch (kind) {
			case 'a':
			case 'g':
				// A group row's view must be a ViewGroup, or this cast throws.
				ViewGroup group = (ViewGroup) view;
				children = new View[group.getChildCount()];
				for (int i = 0; i < children.length; i++)
					children[i] = group.getChildAt(i);
				if (kind == 'a')
					view.setOnClickListener(main.expandClickListener);
				break;
			case 'c':
				view.setOnClickListener(main.checkBoxClickListener);
				break;
			case 'r':
				view.setOnClickListener(main.radioClickListener);
				break;
			// A 'b' row's view must be a RangeBar.
			case 'b':
				((RangeBar) view).setOnRangeBarChangeListener(main.rangeChangeListener);
				break;
			case 'h':
				view.setOnClickListener(main.helpClickListener);
				break;
		}
	}

	/**
	 * An index past the end gives "", so short definitions leave the later lists and the method
	 * empty.
	 */
	private static String field(String[] fields, int index) {
		return index < fields.length ? fields[index] : "";
	}

	/**
	 * Each ':'-separated part becomes one Condition, in order.
	 */
	private static Condition[] parse(String list) {
		String[] defs = PreferenceDatabase.split(list, ':');
		Condition[] result = new Condition[defs.length];
		for (int i = 0; i < defs.length; i++)
			result[i] = new Condition(defs[i]);
		return result;
	}

	/**
	 * An empty list counts as satisfied.
	 */
	private static boolean allSatisfied(Condition[] list) {
		for (Condition condition : list) {
			if (!condition.isSatisfied())
				return false;
		}
		return true;
	}

	final boolean isAllowed() {
		return allSatisfied(enableConditions);
	}

	final int visibility() {
		// Help rows also need the form's showHelp flag.
		boolean visible = allSatisfied(visibleConditions) && (kind != 'h' || main.showHelp);
		return visible ? View.VISIBLE : View.GONE;
	}

	final boolean shouldBeChecked() {
		// Unlike isAllowed and visibility, a row with no conditions is never checked, because an
		// empty list would otherwise count as satisfied.
		return conditions.length > 0 && allSatisfied(conditions);
	}
}
