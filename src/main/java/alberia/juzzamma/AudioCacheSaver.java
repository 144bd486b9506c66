package alberia.juzzamma;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.getCache) to that file in the
 * app's files folder and answers SAVED, or ERROR when no map is registered or the write fails.
 * Started with startForegroundService, so it stays in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// Puts a worker in the foreground with a plain notification on the audio cache channel
	static void startForeground(Service service, int id) {
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setOngoing(true)
			.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this, 2);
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
		Intent answer = new Intent("alberia.juzzamma.AudioCacheSaver.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
