package com.google.android.apps.analytics;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class TrackerHandler extends Handler {
    private GoogleAnalyticsTracker tracker;

    public TrackerHandler(GoogleAnalyticsTracker tracker, Looper looper) {
        super(looper);
        this.tracker = tracker;
    }

    public final void handleMessage(Message msg) {
        // 13651479: a dispatch run has finished; 6178583: an event was sent, obj holds its id
        if (msg.what == 13651479) {
            this.tracker.dispatchFinished();
        } else if (msg.what == 6178583) {
            // The obj must be a Long, as posted by dispatchNext.
            this.tracker.eventSent((Long) msg.obj);
        }
    }
}
