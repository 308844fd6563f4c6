package com.bravalia.juicedefender;

/**
 * Callback from Service
 */
final class ServiceCallback extends ServiceListener {
	
	/** service instance */
	private Service service;
	
	ServiceCallback(Service s) {
		super();
		service = s;
	}
	
	@Override
	public final void onStart() {
		// post message 2 after a short delay
		service.profileThread.schedule(2, 500L);
	}
	
	@Override
	public final void onStop() {
		// post message 2 after a short delay
		service.profileThread.schedule(2, 500L);
	}
}
