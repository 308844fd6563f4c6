package com.bravalia.widgets;

/**
 * Interface definition for a callback to be invoked when the
 * selected tab changes.
 */
public interface OnTabChangeListener {

	/**
     * Called after tab has been selected.
     * <p>
     * @param tab the selected tab.
     */
    public void onTabSelected(int tab);

}
