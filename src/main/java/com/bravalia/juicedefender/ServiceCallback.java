package com.bravalia.juicedefender;

/**
 * Callback from Service
 */
final class ServiceCallback extends ActivityWatcherListener {
	
	/** service instance */
	private Service service;
	
	ServiceCallback(Service s) {
		super();
		service = s;
	}
	
	@Override
	public final void start() {
		// post message 2 after a short delay
		service.profileThread.postMessageDelayed(2, 500L);
	}
	
	@Override
	public final void stop() {
		// post message 2 after a short delay
		service.profileThread.postMessageDelayed(2, 500L);
	}
}
