package com.bravalia.juicedefender;

/**
 * The default handler of uncaught exceptions: reports them
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {
	private App app;

	CrashHandler(App app) {
		this.app = app;
	}

	public final void uncaughtException(Thread thread, Throwable throwable) {
		App.reportException(app, throwable);
	}
}
