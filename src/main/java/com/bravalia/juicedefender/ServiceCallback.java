package com.bravalia.juicedefender;

/**
 * Callback from Service
 */
final class ServiceCallback extends ActivityWatcherListener {
	
	/** service instance */
	private Service service;
	
	ServiceCallback(Service service) {
		super();
		this.service = service;
	}
	
	/**
	 * Start and stop post the same message, so either transition is handled alike.
	 */
	@Override
	public final void start() {
		// post message 2 after a short delay
		service.controller.postMessageDelayed(2, 500L);
	}
	
	@Override
	public final void stop() {
		// post message 2 after a short delay
		service.controller.postMessageDelayed(2, 500L);
	}
}
