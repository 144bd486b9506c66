/*
 * Each request is handled alone on the worker thread: a null or empty name, or one that names no
 * regular file, answers FILE_NOT_FOUND without reading, and a failed or malformed read answers
 * ERROR.
 */
package alberia.juzzamma;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's files folder, registers the map it
 * holds with AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND or ERROR. Every answer
 * carries the extras of its request, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends AudioCacheWorker {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		File file = filename == null || filename.length() == 0 ? null : getFileStreamPath(filename);
		String result = "ERROR";
		if (file == null || !file.isFile()) result = "FILE_NOT_FOUND";
		else try {
			// putCache is reached only after read has parsed every line, so a broken file
			// registers nothing.
			AudioCacheService.putCache(filename, AudioCacheMap.read(file));
			result = "LOADED";
		} catch (IOException e) {
			// Answered as ERROR
		}
		send(answer(result, intent));
	}
}
