/*
 * Animates a fling on the tab one frame per post. Each frame adds a decaying velocity to
 * scrollOffset and reposts on tab.handler, until the fling ends and springBack is called.
 */
package com.bravalia.widgets;

final class FlingRunnable implements Runnable {
    private Tab tab;

    FlingRunnable(Tab tab) {
        this.tab = tab;
    }

    @Override
    public final void run() {
        if(tab.flinging) {
            tab.scrollOffset += tab.flingVelocity;
            tab.scrollTo(0, tab.scrollOffset);

            // Integer decay: 50 becomes 49, and any magnitude of 1 becomes 0, which ends the
            // fling.
            tab.flingVelocity = tab.flingVelocity * 99 / 100;
            if(Math.abs(tab.flingVelocity) > 0) {
                // Stops once the offset is at least two steps past targetOffset in the travel
                // direction: offset 130, target 100, velocity 10 gives 3.
                if((tab.scrollOffset - tab.targetOffset) / tab.flingVelocity > 1) {
                    tab.flinging = false;
                    tab.springBack();
                } else {
                    tab.handler.post(this);
                }
            } else {
                tab.flinging = false;
                tab.springBack();
            }
        }
    }
}
