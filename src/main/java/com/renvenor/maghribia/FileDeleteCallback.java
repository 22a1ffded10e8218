package com.renvenor.maghribia;

/**
 * Ends a delete started by AudioCacheService.deleteItem: the item becomes unavailable and DELETED
 * goes out, or the error does. It goes through the service's own methods, which do nothing once
 * the service is destroyed.
 */
final class FileDeleteCallback {
	private final AudioCacheService service;
	private final String fromURI;
	private final String toPath;

	FileDeleteCallback(AudioCacheService service, String fromURI, String toPath) {
		this.service = service;
		this.fromURI = fromURI;
		this.toPath = toPath;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setAvailable(fromURI, false);
			service.setState(fromURI, CacheState.READY);
			service.broadcastDeleted(fromURI, toPath);
		} else {
			service.broadcastError(fromURI, "Could not delete " + toPath);
		}
	}
}
