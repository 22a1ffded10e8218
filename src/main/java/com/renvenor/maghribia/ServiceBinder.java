package com.renvenor.maghribia;

import android.app.Service;
import android.os.Binder;

/**
 * Local binder of AudioService and AudioCacheService: hands the bound client the service it was made with.
 */
public class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
