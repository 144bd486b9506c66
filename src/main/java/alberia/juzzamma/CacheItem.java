/*
 * A plain mutable record whose fields AudioCacheMap reads and writes under its lock; a new item is
 * READY, has no path, is not downloaded and is at progress 0.
 */
package alberia.juzzamma;

/**
 * One entry of an AudioCacheMap: where the audio from a URI is stored and how far it has come.
 */
public class CacheItem {

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public Status status = Status.READY;
	// Absolute path of the cached file, "" when none was given yet
	public String path = "";
	// Whether the file at path is whole (also used to pin an item)
	public boolean downloaded;
	public int progress;

	// An item that is in no map
	public static CacheItem empty() {
		return new CacheItem();
	}
}
