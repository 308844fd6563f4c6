package com.bravalia.juicedefender;

final class MainStartTask implements Runnable {
    private Main main;

    MainStartTask(Main main2) {
        main = main2;
    }

    public final void run() {
        main.refreshState();
    }
}
