/*
 * Keeps the service passed at construction and returns that same object, typed as T, to a client
 * that binds.
 */
package alberia.juzzamma;

import android.os.Binder;

/**
 * The binder that AudioCacheService.onBind returns: it gives a client in this process the
 * running service.
 */
public class AudioCacheBinder<T extends AudioCacheApi> extends Binder {

	private final T service;

	public AudioCacheBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
