/*
 * Runnable that records one event, given as a type, key and value, against the holder's target
 * under the app's enabledPackage, then calls scheduleIfRemote for that target.
 */
package com.bravalia.juicedefender;

final class EventTask implements Runnable {
    private TaskHolder holder;
    private final int eventType;
    private final String key;
    private final String value;

    EventTask(TaskHolder taskHolder, int type, String eventKey, String eventValue) {
        holder = taskHolder;
        eventType = type;
        key = eventKey;
        value = eventValue;
    }

    public final void run() {
        // The task does nothing once the target has left the app's active targets.
        if (holder.app.activeTargets.contains(holder.target)) {
            holder.prepareRecord();
            holder.target.record(holder.app.enabledPackage, eventType, key, value);
            holder.app.scheduleIfRemote(holder.target);
        }
    }
}
