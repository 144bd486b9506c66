/*
 * Any other action answers ERROR. A registered map is changed in memory and written; otherwise the
 * file is read into a map that is written back but not registered, so a missing or unreadable file
 * answers ERROR.
 */
package alberia.juzzamma;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: with action SET_DOWNLOADED, marks
 * extra.KEY downloaded at extra.PATH in the map of extra.AUDIO_CACHE_FILENAME (the registered one,
 * else the one in its file), writes that file and answers SAVED, or ERROR. Every answer carries the
 * extras of its request. Started with startForegroundService, so it stays in the foreground while
 * it works.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(3);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("alberia.juzzamma.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("alberia.juzzamma.extra.KEY");
		String result = "ERROR";
		if ("alberia.juzzamma.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) try {
			File file = getFileStreamPath(filename);
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) cache = AudioCacheMap.read(file);
			// The path is set first; setPath may delete the item's earlier file once no item names
			// it, before the flag marks the new one whole.
			cache.setPath(key, intent.getStringExtra("alberia.juzzamma.extra.PATH"));
			cache.setDownloaded(key, true);
			cache.write(file);
			result = "SAVED";
		} catch (IOException e) {
			// Answered as ERROR
		}
		send(answer(result, intent));
	}
}
