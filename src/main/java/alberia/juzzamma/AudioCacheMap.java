/*
 * Keeps items in insertion order under the map's own lock and turns them to and from tab-separated
 * cache files. Setting a path or merging can leave a file that no item names; deleteIfUnused then
 * removes it on a background task and tells deleteListener the outcome, while setStatus tells
 * statusListener of each change. Both listeners are called outside the lock.
 */
package alberia.juzzamma;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio files cached on the device, by the URI they came from. A cache file holds one item a
 * line: its key, its path and its downloaded flag ("1" or "0"), separated by tabs. Items are read
 * back as READY.
 */
public class AudioCacheMap {

	// Stands for no map at all
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	// Told whether a file that no item uses any more was deleted
	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	/**
	 * Read when a delete completes, so a listener set in the meantime still hears of it.
	 */
	DeleteListener deleteListener;
	AudioCacheApi.Listener statusListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	// Reads a cache file
	static AudioCacheMap read(File file) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// With limit -1 trailing empty fields stay, so a line ending in a tab still gives
				// three fields.
				String[] fields = line.split("\t", -1);
				// One bad line fails the whole read; a key seen twice reuses its item, so its
				// later line wins.
				if (fields.length != 3) throw new IOException("Not a cache file line: " + line);
				CacheItem item = map.item(fields[0]);
				item.path = fields[1];
				item.downloaded = "1".equals(fields[2]);
			}
		}
		return map;
	}

	// Writes the map to a cache file, replacing it whole
	synchronized void write(File file) throws IOException {
		// The rename runs only after the writer has closed, so a failed write leaves the old cache
		// file as it was.
		File temporary = new File(file.getPath() + ".tmp");
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8)) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				writer.write(entry.getKey() + "\t" + item.path + "\t" + (item.downloaded ? "1" : "0") + "\n");
			}
		}
		if (!temporary.renameTo(file)) throw new IOException("Unable to replace " + file);
	}

	// Takes the other map's items over its own, since the other one holds the newer changes
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> newer;
		// Copying under the other map's lock and then applying under this one never holds both
		// locks at once, so two maps merging each other can't block each other.
		synchronized (other) {
			newer = new LinkedHashMap<String, CacheItem>(other.items);
		}
		Map<String, String> oldPaths = new LinkedHashMap<String, String>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
				CacheItem old = items.put(entry.getKey(), entry.getValue());
				if (old != null) oldPaths.put(entry.getKey(), old.path);
			}
		}
		// Checked only after every newer item is in, so a file that a newer item still names is
		// kept; in the test, a moves back to first.mp3 and second.mp3 is deleted.
		for (Map.Entry<String, String> old : oldPaths.entrySet()) deleteIfUnused(old.getKey(), old.getValue());
	}

	public synchronized boolean isLoaded(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A known key gives its live item, which callers change in place; an unknown one gives a
		// detached READY item and adds nothing.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.path : "";
	}

	public void setPath(String key, String path) {
		String old;
		synchronized (this) {
			CacheItem item = item(key);
			old = item.path;
			item.path = path;
		}
		deleteIfUnused(key, old);
	}

	public void setStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			item(key).status = status;
		}
		// Read into a local once, so a listener cleared on another thread between the check and
		// the call can't throw.
		AudioCacheApi.Listener listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, status);
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	public synchronized void setProgress(String key, int percentComplete) {
		item(key).progress = percentComplete;
	}

	// The folder on external storage where downloads go
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "juzzamma/audio").getAbsolutePath();
	}

	// A path in the directory named after the last segment of the key's URI, that no file and no
	// other item uses yet: name.mp3, else name-1.mp3, name-2.mp3 and so on
	public synchronized String generatePath(String key) {
		// For a key ending in /surah/001.mp3?quality=high the segment is 001.mp3, since the query
		// is not part of the path, giving base 001 and extension .mp3.
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.length() == 0) name = "audio";
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// The key's own item doesn't count but an existing file does; with 001.mp3 on disk and
		// 001-1.mp3 named by another item, the loop returns 001-2.mp3.
		for (int n = 1; file.exists() || isUsed(file.getAbsolutePath(), key); n++) {
			file = new File(getDirectory(), base + "-" + n + extension);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Not synchronized itself; every caller already holds the map's lock.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) items.put(key, item = new CacheItem());
		return item;
	}

	// Whether an item other than the one under exceptKey has this path
	private synchronized boolean isUsed(String path, String exceptKey) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(exceptKey) && entry.getValue().path.equals(path)) return true;
		}
		return false;
	}

	// Deletes a file that an item used once no item uses it, and reports the result
	private void deleteIfUnused(final String key, final String path) {
		// Skips an empty path, one that any item names (a null key excepts none) or a file already
		// gone; the delete then runs off the main thread and reports back on it.
		if (path == null || path.length() == 0 || isUsed(path, null) || !new File(path).exists()) return;
		new FileDeleteTask(new FileDeleteTask.Callback() {
			@Override
			public void onComplete(boolean success) {
				DeleteListener listener = deleteListener;
				if (listener != null) listener.onDeleteResult(key, path, success);
			}
		}).execute(path);
	}
}
