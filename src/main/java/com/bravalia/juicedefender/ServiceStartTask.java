/*
 * Runnable that logs a warning for the app's edition, queues the holder's target, then calls
 * scheduleIfRemote for it.
 */
package com.bravalia.juicedefender;

final class ServiceStartTask implements Runnable {
    private TaskHolder holder;

    ServiceStartTask(TaskHolder taskHolder) {
        holder = taskHolder;
    }

    public final void run() {
    	PreferenceDatabase.logWarningBytes(holder.app.edition, new byte[] {
            (byte) 67, (byte) 87, (byte) 27, (byte) -34, (byte) -105, (byte) 27, (byte) 14, (byte) -48, (byte) -107, (byte) 82,
            (byte) 25, (byte) -64, (byte) -128
        });
        // The target is queued before scheduleIfRemote runs for it.
        holder.app.queueTarget(holder.target);
        holder.app.scheduleIfRemote(holder.target);
    }
}
