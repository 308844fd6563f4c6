/*
 * Runnable that calls refreshState on the given Main each time it runs.
 */
package com.bravalia.juicedefender;

final class MainStartTask implements Runnable {
    private Main main;

    MainStartTask(Main main) {
        this.main = main;
    }

    public final void run() {
        main.refreshState();
    }
}
