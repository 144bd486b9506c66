/*
 * Subclasses handle each request in onHandleIntent, build the reply with answer and post it with
 * send; foreground workers call startForeground from onCreate.
 */
package alberia.juzzamma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker service of AudioCacheService: handles one request at a time off the main thread and
 * answers with local broadcasts, actions alberia.juzzamma.<Class>.broadcast.<WORD> in category
 * DEFAULT, that carry all the extras of the request.
 */
abstract class AudioCacheWorker extends IntentService {

	AudioCacheWorker(String name) {
		super(name);
	}

	final Intent answer(String word, Intent request) {
		// The subclass's class name sets the action: AudioCacheSaver answering SAVED sends
		// alberia.juzzamma.AudioCacheSaver.broadcast.SAVED, and the copied extras let receivers
		// match an answer to its request.
		return new Intent(getClass().getName() + ".broadcast." + word)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtras(request);
	}

	final void send(Intent answer) {
		// Local broadcasts reach only receivers registered in this process through
		// LocalBroadcastManager.
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	// For a worker started with startForegroundService: a plain notification on the audio cache
	// channel while it works
	final void startForeground(int id) {
		startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setOngoing(true)
			.build());
	}
}
