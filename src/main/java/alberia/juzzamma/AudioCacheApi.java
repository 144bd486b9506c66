/*
 * Declares the calls a bound client makes on the cache, each naming an item by its key: reading
 * and setting its status, progress and pinned flag, asking where it is stored, and starting,
 * queueing or deleting its download.
 */
package alberia.juzzamma;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. AudioCacheService implements it and hands
 * itself out through AudioCacheBinder.
 */
public interface AudioCacheApi {

	// Told of every status change of an item, by its key
	interface Listener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	CacheItem getItem(String key);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemProgress(String key, int percentComplete);

	/**
	 * In AudioCacheServiceTest, pinning alone makes isCached true while the path stays empty.
	 */
	void setItemPinned(String key, boolean pinned);

	boolean isLoaded(String key);

	boolean isCached(String key);

	String getCachePath(String key);

	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

	boolean queueDownload(String key);

	boolean delete(String key);
}
