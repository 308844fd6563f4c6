/*
 * Slides the tab strip toward targetScroll by a quarter of the gap per posted step. scrollState is
 * both the running flag and the remaining gap as a percentage of tabWidth.
 */
package com.bravalia.widgets;

final class StripScrollRunnable implements Runnable {
    private TabHost host;

    StripScrollRunnable(TabHost host) {
        this.host = host;
    }

    @Override
    public final void run() {
        if(host.scrollState > 0) {
            final int SPEED = 4;
            // stripScroll 0, target 400 gives 100.
            final int newScroll = ((SPEED - 1) * host.stripScroll + host.targetScroll) / SPEED;
            host.contentContainer.scrollTo(newScroll, 0);
            // Ends when the last percentage was below 2 or the step no longer moves.
            if(host.scrollState < 2 || Math.abs(host.stripScroll - newScroll) <= 0) {
                host.stripScroll = host.targetScroll;
                host.contentContainer.scrollTo(host.targetScroll, 0);
                host.scrollState = 0;
            } else {
                // Needs nonzero tabWidth: a gap of 300 with tabWidth 100 stores 300.
                host.scrollState = (100 * Math.abs(host.targetScroll - newScroll)) / host.tabWidth;
                host.stripScroll = newScroll;
                host.handler.post(this);
            }
            // Runs after every step, the last included.
            host.scrollToCurrentTab();
        }
    }
}
