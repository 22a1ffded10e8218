package com.renvenor.maghribia;

/**
 * Forwards each state change of the cache to the status broadcast of its AudioCacheService.
 */
final class ServiceCacheListener implements AudioCacheListener {
	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStateChanged(String fromURI, CacheState state) {
		service.broadcastStatus(fromURI, state);
	}
}
