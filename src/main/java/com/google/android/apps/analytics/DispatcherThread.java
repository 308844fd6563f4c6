/*
 * Background handler thread that owns the shared RequestSender and the state each dispatch run
 * reads and updates: batch size, last response code, back-off interval and the current task.
 * dispatch posts an EventDispatchTask to this thread's looper, but only after onLooperPrepared has
 * created the handler; events passed to earlier calls are dropped. Completion reaches the tracker
 * through callbackHandler.
 */
package com.google.android.apps.analytics;

import android.os.Handler;
import android.os.HandlerThread;

final class DispatcherThread extends HandlerThread {
    final RequestSender sender;
    final String userAgent;
    final String accountId;
    final Handler callbackHandler;
    // Last HTTP status code reported by the sender
    int responseCode;
    // Upper bound in seconds for the randomized retry delay
    long backoffInterval;
    EventDispatchTask currentTask;
    int maxBatchSize;
    private Handler handler;

    DispatcherThread(Handler messageHandler, String accountId, String userAgent) {
        this(messageHandler, new RequestSender(AnalyticsHost.host), accountId, userAgent);
    }

    private DispatcherThread(Handler handler, RequestSender sender, String accountId, String userAgent) {
        super("DispatcherThread");
        this.maxBatchSize = 30;
        this.currentTask = null;
        this.callbackHandler = handler;
        this.accountId = accountId;
        this.userAgent = userAgent;
        this.sender = sender;
        // Wiring the callbacks here lets the sender update this thread's fields while a task runs.
        this.sender.callback = new DispatcherCallbacks(this);
    }

    public final void dispatch(Event[] events) {
        if (this.handler != null) {
            this.handler.post(new EventDispatchTask(this, events));
        }
    }

    protected final void onLooperPrepared() {
        this.handler = new Handler();
    }
}
