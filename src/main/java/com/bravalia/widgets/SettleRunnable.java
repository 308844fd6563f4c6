/*
 * Eases tab.scrollOffset toward targetOffset while snapping, reposting each step until the value
 * stops changing.
 */
package com.bravalia.widgets;

final class SettleRunnable implements Runnable {
    private Tab tab;

    SettleRunnable(Tab tab) {
        this.tab = tab;
    }

	@Override
	public final void run() {
		if(tab.snapping) {
			// Moves a fifth of the gap: 0 toward 100 gives 20, then 36.
			int newScrollOffset = ((tab.scrollOffset << 2) + tab.targetOffset) / 5;
			tab.scrollTo(0, newScrollOffset);
			if(Math.abs(tab.scrollOffset - newScrollOffset) > 0) {
				tab.scrollOffset = newScrollOffset;
                tab.handler.post(this);
			} else {
				// Closes the small gap that integer division leaves.
				tab.scrollOffset = tab.targetOffset;
				tab.scrollTo(0, tab.targetOffset);
                tab.snapping = false;
			}
		}
	}
}
