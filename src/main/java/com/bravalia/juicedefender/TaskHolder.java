package com.bravalia.juicedefender;

import java.util.HashSet;
import java.util.Set;

/**
 * The owner and target that EventTask and ServiceStartTask work on: only the
 * members those two use. Nothing in the app creates a TaskHolder.
 */
final class TaskHolder {
	Owner app;
	Target target;

	void prepareRecord() {
	}

	static final class Owner {
		final Set<Target> activeTargets = new HashSet<Target>();
		String enabledPackage;
		String edition;

		void queueTarget(Target target) {
			activeTargets.add(target);
		}

		void scheduleIfRemote(Target target) {
		}
	}

	interface Target {
		void record(String packageName, int type, String key, String value);
	}
}
