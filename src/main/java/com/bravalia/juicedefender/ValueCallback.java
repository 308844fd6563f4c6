/*
 * Single-method callback interface that is handed a changed value as an int.
 */
package com.bravalia.juicedefender;

public interface ValueCallback {
	void onValueChanged(int value);
}
