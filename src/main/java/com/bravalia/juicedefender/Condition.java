package com.bravalia.juicedefender;

/**
 * Condition class. Assumes the definition contains three elems (key/operator/value)
 */
class Condition {
	
	/**
	 * Preference key
	 */
	String key;
	/**
	 * Operator
	 */
	private int operator = '=';
	/**
	 * Comparison value
	 */
	int value = 1;
	
	/**
	 * The definition needs at least three comma-separated parts with a numeric third part, or this
	 * throws. The operator is the first character of the second part.
	 */
	public Condition(String def) {
		String[] sp = PreferenceDatabase.split(def, ',');
		key = sp[0];
		operator = sp[1].charAt(0);
		value = Integer.parseInt(sp[2]);
	}
	
	/**
	 * Set value for conditions
	 * @param value
	 */
	public final void setValue(int value) {
		PreferenceDatabase.putInt(key, value);
	}
	
	/**
	 * Check conditions 
	 * @return true if condition is satisfied
	 */
	public final boolean isSatisfied() {
		int t = PreferenceDatabase.getInt(key);
		if (operator=='=') return t==value;
		if (operator=='!') return t!=value;
		if (operator=='<') return t<value;
		if (operator=='>') return t>value;
		// '@' matches any stored value; any other operator falls through to false.
		if (operator=='@') return true;
		return false;
	}
}
