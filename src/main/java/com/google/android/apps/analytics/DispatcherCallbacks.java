/*
 * Feeds request-sender outcomes back into the owning DispatcherThread: it shrinks the batch size,
 * records the HTTP status, and reports each sent event's id to the callback handler.
 */
package com.google.android.apps.analytics;

final class DispatcherCallbacks implements DispatchCallback {
    private DispatcherThread dispatcher;

    DispatcherCallbacks(DispatcherThread dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void onLimitBatch() {
        this.dispatcher.maxBatchSize = 1;
    }

    @Override
    public final void setResponseCode(int responseCode) {
        this.dispatcher.responseCode = responseCode;
    }

    @Override
    public final void dispatchNext() {
        // Between dispatch runs no task is set, so there is nothing to report.
        if (this.dispatcher.currentTask != null) {
            Event event = this.dispatcher.currentTask.nextEvent();
            if (event != null) {
                this.dispatcher.callbackHandler.sendMessage(this.dispatcher.callbackHandler.obtainMessage(6178583, event.id));
            }
        }
    }
}
