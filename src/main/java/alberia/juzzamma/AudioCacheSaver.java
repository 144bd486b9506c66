/*
 * Writes the registered map as it is in memory, so unsaved changes reach the file; a name with no
 * registered map answers ERROR and writes nothing.
 */
package alberia.juzzamma;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.getCache) to that file in the
 * app's files folder and answers SAVED, or ERROR when no map is registered or the write fails.
 * Started with startForegroundService, so it stays in the foreground while it works.
 */
public class AudioCacheSaver extends AudioCacheWorker {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Called in onCreate, before any request is handled, because a service started with
		// startForegroundService must enter the foreground promptly; 2 is the notification id.
		startForeground(2);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (cache != null) try {
			cache.write(getFileStreamPath(filename));
			result = "SAVED";
		} catch (IOException e) {
			// Answered as ERROR
		}
		send(answer(result, intent));
	}
}
