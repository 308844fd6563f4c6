/*
 * reset snapshots the combined received and sent byte counters; getTotalBytes subtracts that
 * snapshot, caches the difference in totalBytes and returns it.
 */
package com.bravalia.juicedefender;

import android.net.TrafficStats;

/**
 * Counts the data traffic since the last reset.
 */
final class ServiceHelper {
	long totalBytes;
	private long baseBytes;

	final void reset() {
		baseBytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
		totalBytes = 0;
	}

	final long getTotalBytes() {
		totalBytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes() - baseBytes;
		return totalBytes;
	}
}
