package alberia.juzzamma;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service that holds the current AudioCacheMap. Loading, saving, downloading and
 * recording downloads for other cache files run in AudioCacheLoader, AudioCacheSaver,
 * FileDownloader and AudioCacheUpdater. Those report back through local broadcasts.
 */
public class AudioCacheService 
extends Service 
implements AudioCacheApi {

	
	// Audio caches by filename
	private static Map<String, AudioCacheMap> audioCaches;

	// Static method to put a cache object in the static map
	public static void putCache(String key, AudioCacheMap cache) {
		// Null or empty keys are ignored, so no map is ever stored under an empty name.
		if (key == null || key.length() == 0) return;
		// The registry is static, so maps outlive a service instance. It is created lazily on the
		// first put.
		if (audioCaches == null) audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
		// A null cache removes the entry, since ConcurrentHashMap rejects null values.
		if (cache != null) audioCaches.put(key, cache);
		else audioCaches.remove(key);
	}
    
    // Static method to return a cache object from the static map
    public static AudioCacheMap getCache(String key) {
    	// Returns null for an empty key or before the first put.
    	if (key == null || key.length() == 0 || audioCaches == null) return null;
    	return audioCaches.get(key);
    }
    

    
    // The filename of the cache currently in use
    String currentFile = "";

    // Setter for the current cache filename
	final void setCurrentFile(String newFile, boolean merge) {
		// If a map is already registered under newFile, it is reused and rewired to this service's
		// listeners. With merge true, the current in-memory map is merged into it, so changes made
		// before a load finished are kept.
		AudioCacheMap mapToCopy = AudioCacheService.getCache(newFile);
		if (mapToCopy == null) { // If there is no existing cache, start a new one
			// No map is registered yet, so a blank one is registered and used at once. The load
			// below replaces it through setCurrentFile when AudioCacheLoader reports LOADED.
			cache = new AudioCacheMap(fileDeleteListener);
			cache.statusListener = statusListener;
			AudioCacheService.putCache(newFile, cache);
			loadCache(newFile); // Don't let this new blank map persist, so load it in
		} else {
			mapToCopy.deleteListener = fileDeleteListener;
			mapToCopy.statusListener = statusListener;
			if (merge && cache != null && mapToCopy != cache) mapToCopy.merge(cache);
			cache = mapToCopy;
		}
		// Assigned last, after loadCache has started. The LOADED handler only accepts a result
		// whose filename equals currentFile.
		currentFile = newFile;	
	}
	
	

	// Save the current cache to disk
	private void saveIfChanged() {
		if (isChanged()) {
			startSave(currentFile, cache);
		}
	}
	
	// Listener for the result of deleting a file from the disk
	private AudioCacheMap.DeleteListener fileDeleteListener = new AudioCacheMap.DeleteListener() {
    	@Override
    	public void onDeleteResult(String key, String path, boolean deleted) {
    		if (deleted) broadcastDeleted(key, path);
    		else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    	}
    };
    
    // The cache currently being used
    AudioCacheMap cache = new AudioCacheMap(fileDeleteListener);
	
	// Keys of files that are queued for download
	private Set<String> pendingDownloads;
	
	// Listener for status change of individual items
	private AudioCacheApi.Listener statusListener = new AudioCacheApi.Listener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			// Every status change marks the cache dirty for isChanged and saveIfChanged.
			lastActivityTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (listener != null) listener.onStatusChanged(key, status);
		}
	};
	private AudioCacheApi.Listener listener;
	
	

	// Loads up the cache from disk
	private String loadingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Dropped when the filename is empty or a load of the same file is already running.
	 * loadingFile is cleared by the loader receiver.
	 */
	final void loadCache(String filename) {
		// No filename specified or already in the middle of a load? Then drop it.
		if (filename == null || filename.length() == 0 || filename.equals(loadingFile)) return;
		// Start a service intent to load the cache in the background
		Intent load = new Intent(this, AudioCacheLoader.class);
		load.putExtra(EXTRA_FILENAME, filename);
		loadingFile = filename;
		startService(load);
		// A queued load for the same file is satisfied by this one.
		if (filename.equals(queuedLoad)) queuedLoad="";
	}
	
	
	// A load to start once the current save has finished
	private String queuedLoad = "";
	
	// Last time the cache was modified
	private long lastActivityTime;
	
	// Last time the cache was saved
	private long lastSaveTime;
	
	// Time the running save started; changes after it are not counted as saved
	private long saveStartTime;
	
	
	// Saves any unsaved cache data to the persistent cache
	private String savingFile;
	private AudioCacheSaverReceiver saverReceiver;
    final void saveCache(String filename) {
    	startSave(filename, cache);
    }
    
    /**
     * Dropped when the filename is empty, the map is null, or a save of the same file is already
     * running. savingFile is cleared by the saver receiver.
     */
    private void startSave(String filename, AudioCacheMap cacheToSave) {
		// No filename specified or already in the middle of a save? Then drop it.
		if (filename == null || filename.length() == 0 || cacheToSave == null || filename.equals(savingFile)) return;
		// Start a service intent to save the cache in the background
		Intent cacheSave = new Intent(this, AudioCacheSaver.class);
		// The saver intent carries only the filename, so the map to write is reached through the
		// static registry under that name.
		AudioCacheService.putCache(filename, cacheToSave); // Put the cacheToSave back in the static list of Caches
		cacheSave.putExtra(EXTRA_FILENAME, filename);
		savingFile = filename;
		saveStartTime = System.currentTimeMillis();
		// startForegroundService is used because apps may not start background services from the
		// background on Android O and later.
		ContextCompat.startForegroundService(this, cacheSave);
    }
    
    
    
    

	// Receives the broadcasts of the file downloader
	private FileDownloaderReceiver downloaderReceiver;
	
	
	
	// Used for sending updates on download progress
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so every progress update changes the same builder. Its channel id
	 * must match the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}


	// Incremented whenever a download is started and decremented whenever it finishes. When this hits zero,
	// the cache is saved if changed and the foreground status and the notification end.
	private int activeDownloads;
	
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	private void addPendingDownload(String key) {
		// Created on the first pending key and reset to null when emptied by the receivers.
		if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}
	
	final boolean isPending(String key) {
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	// Indicates whether a filename is marked as not found
	static boolean isNotFound(Context context, String filename) {
		// The filename must not be null. The flag is stored as "notfound_" plus the filename in
		// the "AudioCacheService" preferences.
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) return prefs.getBoolean("notfound_" + filename, false);
		}
		return false;
	}
	
	// Marks a filename as not found
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() == 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putBoolean("notfound_" + filename, true);
				// apply writes to disk asynchronously. The in-memory value is visible to
				// isNotFound at once.
				prefsEditor.apply();
			}
		}
	}
	
	private boolean isChanged() {
		// Dirty when the last status change is newer than the start of the last completed save.
		// Both start at 0, so a fresh service is clean until its first status change. Example:
		// activity at 1000 and save at 900 gives true.
		return lastActivityTime > lastSaveTime;
	}
	
	
	
	public static final String ID = "alberia.juzzamma.AudioCache";
	public static final String ACTION_START = ID + ".action.START";
	public static final String ACTION_SAVE_CACHE = ID + ".action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = ID + ".action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = ID + ".action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = ID + ".action.DOWNLOAD";
	public static final String ACTION_DELETE = ID + ".action.DELETE";
	public static final String BROADCAST_DOWNLOADED = ID + ".broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = ID + ".broadcast.DOWNLOADING";
	public static final String BROADCAST_ALREADY_IN_CACHE = ID + ".broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_CANCELLED = ID + ".broadcast.CANCELLED";
	public static final String BROADCAST_DELETED = ID + ".broadcast.DELETED";
	public static final String BROADCAST_LOADED = ID + ".broadcast.LOADED";
	public static final String BROADCAST_STATUS_CHANGE = ID + ".broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ERROR = ID + ".broadcast.ERROR";
	public static final String BROADCAST_SAVED = ID + ".broadcast.SAVED";
	public static final String EXTRA_STATUS = "alberia.juzzamma.extra.STATUS";
	public static final String EXTRA_FROM_URI = "alberia.juzzamma.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "alberia.juzzamma.extra.TO_PATH";
	public static final String EXTRA_FILENAME = "alberia.juzzamma.extra.FILENAME";
	public static final String EXTRA_ERROR_MESSAGE = "alberia.juzzamma.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "alberia.juzzamma.extra.FILE";
	public static final String EXTRA_ONLY_IF_CHANGED = "alberia.juzzamma.extra.ONLY_IF_CHANGED";
	
	LocalBroadcastManager broadcastManager;
	

	
	// Broadcast various lifecycle messages about the cache
	final void broadcastError() {
        // Sent with an empty EXTRA_FILE when no specific file or message applies.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}
	final void broadcastSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }
	final void broadcastStatusChange(String key, CacheItem.Status status)
	{
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status must not be null, and it is sent as its enum name.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
	}

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }
    
    
	
	// When a broadcasted download exists, set the item in the cache upon reporting it as downloaded
	public class FileDownloaderReceiver 
	extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	
	    	// Whether the broadcast belongs to the current cache
	    	String action = intent.getAction();
	    	// Every downloader broadcast carries the cache filename that was current when the
	    	// download was queued. forCurrentFile is true only when that is still the current file.
	    	// Otherwise a broadcast is handled here only if its key is already loaded in the
	    	// current map.
	    	String file = intent.getStringExtra("alberia.juzzamma.extra.AUDIO_CACHE_FILENAME");
	    	boolean forCurrentFile = file != null && file.equals(currentFile);
	    	
	    	if ("alberia.juzzamma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	    		String key = intent.getStringExtra(EXTRA_FROM_URI);
	        	if (key != null && key.length() > 0) if (forCurrentFile || cache.isLoaded(key)) {
		    		String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
		    		cache.setStatus(key, CacheItem.Status.DOWNLOADING);
		    		addPendingDownload(key);
		    		Intent downloading = new Intent();
		    		downloading.setAction(BROADCAST_DOWNLOADING);
		    		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		    		downloading.putExtra(EXTRA_FROM_URI, key);
		    		downloading.putExtra(EXTRA_TO_PATH, destinationPath);
		    		broadcastManager.sendBroadcast(downloading);
	        	}
	    	}
		    if ("alberia.juzzamma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	        	String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
	        	if (fromUri != null && fromUri.length() > 0) {
	        		if (forCurrentFile || cache.isLoaded(fromUri)) {
			        	String toPath = intent.getStringExtra(EXTRA_TO_PATH);
			        	cache.setDownloaded(fromUri, true);
			    		cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
			    		if (intent.getBooleanExtra("alberia.juzzamma.extra.AUTOPLAY", false)) {
			    			PendingIntent pendingIntent = intent.getParcelableExtra("alberia.juzzamma.extra.AUTOPLAY_INTENT");
			    			if (pendingIntent != null) try {
			    			    pendingIntent.send();
			    			} catch (PendingIntent.CanceledException e) {
			    			    // Do nothing since can't do anything
			    			}
			    		}
			    		// Computed before the key is removed from pendingDownloads, because
			    		// isPending would return false afterwards.
			    		boolean decrement = forCurrentFile || isPending(fromUri);
			        	if (pendingDownloads != null) {
				        	pendingDownloads.remove(fromUri);
				        	if (pendingDownloads.isEmpty()) pendingDownloads = null;
			        	}
		            	broadcastDownloaded(fromUri, toPath);
			    		// The counter is clamped at zero. When the last tracked download ends, the
			    		// cache is saved if dirty and foreground status is dropped.
			    		// stopForeground(true) also removes the progress notification.
			    		if (decrement) if (--activeDownloads <= 0) {
			    			activeDownloads = 0;
		            		saveIfChanged();
		            		stopForeground(true);
						}
	        		}
		    		// The download was queued for another cache file. AudioCacheUpdater records it
		    		// in that file, and its result comes back through AudioCacheUpdaterReceiver.
		    		// This also runs when the key was updated in the current map above.
		    		if (!forCurrentFile) {
		    			String toPath = intent.getStringExtra(EXTRA_TO_PATH);
			            if (file == null || file.isEmpty() ||
			            	toPath == null || toPath.isEmpty()) return;
		    			Intent update = new Intent("alberia.juzzamma.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), 
	    					AudioCacheUpdater.class);
		    			// All original extras are copied first, including the autoplay ones, and
		    			// the three extras below then override their values.
		    			update.putExtras(intent.getExtras());
		    			update.putExtra("alberia.juzzamma.extra.AUDIO_CACHE_FILENAME", file);
		    			update.putExtra("alberia.juzzamma.extra.KEY", fromUri);
		    			update.putExtra("alberia.juzzamma.extra.PATH", toPath);
		    			ContextCompat.startForegroundService(AudioCacheService.this, update);
		    		}
	        	}
		    } else if ("alberia.juzzamma.FileDownloader.broadcast.PROGRESS".equals(action)) {
		    	String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
	        	if (fromUri != null && fromUri.length() > 0) if (forCurrentFile || cache.isLoaded(fromUri)) {
		        	long progressBytes = intent.getLongExtra("alberia.juzzamma.extra.PROGRESS_BYTES", 0);
		        	long totalBytes = intent.getLongExtra("alberia.juzzamma.extra.TOTAL_BYTES", 0);
		    		String pathname = intent.getStringExtra(EXTRA_TO_PATH);
		    		if (pathname == null ) pathname = "";
		    		else {
		    			// Keeps only the file name for display. It uses the last '/' if any,
		    			// otherwise the last '\\'.
		    			int lastIndex = pathname.lastIndexOf('/');
		    			if (lastIndex < 0) lastIndex = pathname.lastIndexOf('\\');
		    			if (lastIndex >= 0) {
		    				pathname = pathname.substring(lastIndex + 1);
			    		}
		    		}
		        	Notification notification = getNotificationBuilder()
		        		.setContentText(pathname)
		        		.setProgress((int) totalBytes, (int) progressBytes, false)
		        		.build();
		    		// Uses the same id as startForeground, so progress updates replace the
		    		// foreground notification.
		    		notificationManager.notify(R.id.audio_download_notification, notification);
	        	}
	        } else if ("alberia.juzzamma.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
	        	if (fromUri != null && fromUri.length() > 0) {
	        		if (forCurrentFile || cache.isLoaded(fromUri)) cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
	        		// The active count is decremented only for downloads this service tracks, also
	        		// when the cache file has changed since and the key is not in the current map.
	        		if (forCurrentFile || isPending(fromUri)) {
		            	if (pendingDownloads != null) {
			            	pendingDownloads.remove(fromUri);
			            	if (pendingDownloads.isEmpty()) pendingDownloads = null;
		            	}
		        		if (--activeDownloads <= 0) {
		        			activeDownloads = 0;
	                		saveIfChanged();
	                		stopForeground(true);
		    			}
	        		}
	        	}
	        } else if ("alberia.juzzamma.FileDownloader.broadcast.ERROR".equals(action)) {
	        	String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
	        	if (fromUri != null && fromUri.length() > 0) {
	        		if (forCurrentFile || cache.isLoaded(fromUri)) {
			    		cache.setStatus(fromUri, CacheItem.Status.ERROR);
		        		String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
		        		if (errorMessage != null && errorMessage.length() > 0) broadcastErrorMessage(fromUri, errorMessage);
		        		else broadcastError();
	        		}
	        		// Released also when the cache file has changed and the key is not in the
	        		// current map
	        		if (forCurrentFile || isPending(fromUri)) {
		            	if (pendingDownloads != null) {
			            	pendingDownloads.remove(fromUri);
			            	if (pendingDownloads.isEmpty()) pendingDownloads = null;
		            	}
		        		if (--activeDownloads <= 0) {
		        			activeDownloads = 0;
	                		saveIfChanged();
		            		stopForeground(true);
		    			}
	        		}
		        }
	        }
	    }
	}
	
	
	// Reports back on whether a particular download has been saved to the cache
	public class AudioCacheUpdaterReceiver 
	extends BroadcastReceiver {
		
		
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("alberia.juzzamma.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("alberia.juzzamma.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("alberia.juzzamma.extra.PATH");
					if (intent.getBooleanExtra("alberia.juzzamma.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("alberia.juzzamma.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) try { pendingIntent.send(); } catch (PendingIntent.CanceledException e) { /* Do nothing since can't do anything */ }
					}
					// Only a still-pending key counts down the active downloads. A non-pending key
					// is only reported as downloaded.
					if (isPending(key)) {
			        	if (pendingDownloads != null) {
				        	pendingDownloads.remove(key);
				        	if (pendingDownloads.isEmpty()) pendingDownloads = null;
			        	}
			            broadcastDownloaded(key, path);
	            		if (--activeDownloads <= 0) {
	            			activeDownloads = 0;
                    		saveIfChanged();
                    		stopForeground(true);
				        }
	            	} else broadcastDownloaded(key, path);
				} 
			} else if ("alberia.juzzamma.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("alberia.juzzamma.extra.KEY");
				// Cancel and error results from the updater only release pending keys. Nothing is
				// broadcast.
				if (key != null && key.length() > 0) if (isPending(key)) {
		        	if (pendingDownloads != null) {
			        	pendingDownloads.remove(key);
			        	if (pendingDownloads.isEmpty()) pendingDownloads = null;
		        	}
		            if (--activeDownloads <= 0) {
		            	activeDownloads = 0;
	            		saveIfChanged();
	            		stopForeground(true);
		            }
		        }
			} else if ("alberia.juzzamma.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("alberia.juzzamma.extra.KEY");
				if (key != null && key.length() > 0) if (isPending(key)) {
		        	if (pendingDownloads != null) {
			        	pendingDownloads.remove(key);
			        	if (pendingDownloads.isEmpty()) pendingDownloads = null;
		        	}
		            if (--activeDownloads <= 0) {
		            	activeDownloads = 0;
	            		saveIfChanged();
	            		stopForeground(true);
		            }
				}
			}
		}
		
	}
	
	public class AudioCacheLoaderReceiver 
	extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	
		    String action = intent.getAction();
		    
		    	
		    // Two modes. With MERGE_AND_DELETE, another file's map is merged into the current one
		    // and that file is retired. Without it, this is the result of loading the current
		    // file.
		    if ("alberia.juzzamma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	if (filename != null && filename.length() > 0)
		    	if (intent.getBooleanExtra("alberia.juzzamma.extra.MERGE_AND_DELETE", false)) {
		    		boolean processed = false;
		    		// A file is never merged into itself, and the current file is never deleted.
		    		if (!filename.equals(currentFile)) {
			    		final File file = getFileStreamPath(filename);
		    			AudioCacheMap mapToCopy = AudioCacheService.getCache(filename);
		    			if (mapToCopy != null) {
		    				processed = true;
		    				mapToCopy.deleteListener = fileDeleteListener;
		    				mapToCopy.statusListener = statusListener;
		    				if (mapToCopy != cache && cache != null) mapToCopy.merge(cache);
		    				// The merged map is adopted and registered under the current
		    				// filename. The old filename's registry entry is removed below.
		    				cache = mapToCopy;
		    				AudioCacheService.putCache(currentFile, cache);
			            	if (file.exists()) new FileDeleteTask(new FileDeleteTask.Callback() {
			            		@Override
			            		public void onComplete(boolean success) {}
			            	}).execute(file.getAbsolutePath());
			    			// After the merge, the old file is deleted if present, and isNotFound
			    			// reports it from now on.
			    			AudioCacheService.markNotFound(AudioCacheService.this, filename);
							if (audioCaches != null) audioCaches.remove(filename);
		    			}
		    		}
		    		if (processed) {
		    			lastActivityTime = System.currentTimeMillis();
		    			broadcastLoaded(filename);
		    		}
		    	} else if (filename.equals(currentFile)) { // Make sure the cache is the one loaded when finishing a load
		    		setCurrentFile(filename, true);
		            if (filename.equals(queuedLoad)) queuedLoad = "";
		            // Marks the cache dirty so the merged result is written by the next
		            // saveIfChanged.
		            lastActivityTime = System.currentTimeMillis();
		            broadcastLoaded(filename);
		    		loadingFile = "";
		    	}
		    } else if ("alberia.juzzamma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		if (filename == null || !filename.equals(loadingFile)) return;
            	broadcastCancelled(filename);
	    		loadingFile = "";
	        } else if ("alberia.juzzamma.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// In merge mode, a missing source file is only recorded. Otherwise it ends the
		    	// current load with an error.
		    	if (intent.getBooleanExtra("alberia.juzzamma.extra.MERGE_AND_DELETE", false)) markNotFound(AudioCacheService.this, filename);
		    	else {
		    		if (filename == null || !filename.equals(loadingFile)) return;
	            	broadcastError();
		    		loadingFile = "";
		    	}
	        } else if ("alberia.juzzamma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// Load errors in merge mode are ignored.
		    	if (!intent.getBooleanExtra("alberia.juzzamma.extra.MERGE_AND_DELETE", false)) {
		    		if (filename == null || !filename.equals(loadingFile)) return;
	            	broadcastError();
		    		loadingFile = "";
		    	}
	        }
	    }
	}
	
	public class AudioCacheSaverReceiver 
	extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	
		    String action = intent.getAction();
			
		    if ("alberia.juzzamma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// Saver results are matched against savingFile. A result for any other file is
	    		// ignored.
	    		if (filename == null || !filename.equals(savingFile)) return;
            	// Clears the dirty state tested by isChanged, for changes made before the save started.
            	lastSaveTime = saveStartTime;
            	broadcastSaved(filename);
	    		savingFile = "";
	        	// Start a load that was queued during the save
	            if (queuedLoad != null && queuedLoad.length() > 0) {
	            	loadCache(queuedLoad);
	            	queuedLoad = "";
	            }
	        } else if ("alberia.juzzamma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		if (filename == null || !filename.equals(savingFile)) return;
            	broadcastCancelled(filename);
	    		savingFile = "";
	        	// Start a load that was queued during the save
	            if (queuedLoad != null && queuedLoad.length() > 0) {
	            	loadCache(queuedLoad);
	            	queuedLoad = "";
	            }
	        } else if ("alberia.juzzamma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		if (filename == null || !filename.equals(savingFile)) return;
            	broadcastError();
	    		savingFile = "";
	        	// Start a load that was queued during the save
	            if (queuedLoad != null && queuedLoad.length() > 0) {
	            	loadCache(queuedLoad);
	            	queuedLoad = "";
	            }
	        }
	    }
	}
    
    
    // Called when binding to a service client
	@Override
    public IBinder onBind(Intent intent) {
        return new AudioCacheBinder<>(this);
    }
    
    // Called first time starting (or restarting) service
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. Low importance keeps progress
        // updates silent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
		    NotificationChannel serviceChannel = new NotificationChannel(
		            "audio_cache",
		            getString(R.string.audio_manager_notification_channel),
		            NotificationManager.IMPORTANCE_LOW
		    );
		    serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		    serviceChannel.setShowBadge(false);
		    serviceChannel.enableLights(false);
		    serviceChannel.enableVibration(false);
		    notificationManager.createNotificationChannel(serviceChannel);
		}
        
        // The EMPTY sentinel is replaced by a real map before the status listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(fileDeleteListener);
        cache.statusListener = statusListener;
        
        

        // Register the receivers for the broadcasts of the downloader, saver, loader and updater
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("alberia.juzzamma.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("alberia.juzzamma.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("alberia.juzzamma.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("alberia.juzzamma.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("alberia.juzzamma.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("alberia.juzzamma.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("alberia.juzzamma.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("alberia.juzzamma.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saveFilter);
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("alberia.juzzamma.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("alberia.juzzamma.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("alberia.juzzamma.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("alberia.juzzamma.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loadFilter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updateFilter = new IntentFilter("alberia.juzzamma.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("alberia.juzzamma.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("alberia.juzzamma.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updateFilter);
        }
    }
    
    // Called if a client disconnects from service
	@Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later clients.
        return true;
    }
	
    
    // Called each time the service is specifically started back up
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		// With START_NOT_STICKY, the system does not restart the service with a null intent.
		String action = intent.getAction();
		
		// Start the service; nothing to do
        if (action.equals(ACTION_START)) {

        } else
        
        // Save the current cache back out to disk
        if (action.equals(ACTION_SAVE_CACHE)) {
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A missing filename falls back to the current cache file.
        	if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
        		filename = currentFile;
        	}
        	boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
        	// With EXTRA_ONLY_IF_CHANGED, nothing is saved unless isChanged is true.
        	if (!onlyIfChanged || isChanged()) saveCache(filename);
        } else
        
        // Load the current cache from disk
        if (action.equals(ACTION_LOAD_CACHE)) {
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
        		filename = currentFile;
        	}
        	loadCache(filename);
        } else
        
        // Setting an item; nothing to do
        if (action.equals(ACTION_SET_ITEM)) {

        } else
            
        // Queue the download of a particular file
        if (action.equals(ACTION_DOWNLOAD)) {
        	String key = intent.getStringExtra(EXTRA_FROM_URI);
        	boolean overwrite = intent.getBooleanExtra("alberia.juzzamma.extra.OVERWRITE", false);
        	boolean autoplay = intent.getBooleanExtra("alberia.juzzamma.extra.AUTOPLAY", false);
        	PendingIntent pendingIntent = intent.getParcelableExtra("alberia.juzzamma.extra.AUTOPLAY_INTENT");
        	download(key, overwrite, autoplay, pendingIntent);
        } else
        
     // Delete a previously cached item
        if (action.equals(ACTION_DELETE)) {
        	String key = intent.getStringExtra(EXTRA_FROM_URI);
        	delete(key);
        }
        
        return Service.START_NOT_STICKY;
    }
    

    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
    	// A key already pending returns true without counting another active download.
    	if (isPending(key)) return true;
    	if (cache != null && key != null && key.length() > 0) {
    		// Unless overwrite is set, an item that is cached and whose file still exists is
    		// reported as ready without a download.
    		if (!overwrite && cache.isCached(key)) {
        		String path = cache.getPath(key);
            	if (new File(path).exists()) {
		    		cache.setStatus(key, CacheItem.Status.READY);
            		broadcastAlreadyInCache(key, path);
            		return true;
            	}
    		}
    		if (Storage.isAvailable()) {
	    		cache.setStatus(key, CacheItem.Status.QUEUED);
				new File(cache.getDirectory()).mkdirs();
	    		// The path is generated and stored in the map before the downloader starts, and
	    		// the downloader writes to that path.
	    		String path = cache.generatePath(key);
	    		cache.setPath(key, path);
			    Intent download = new Intent(this, FileDownloader.class);
			    download.putExtra(EXTRA_FROM_URI, key);
			    download.putExtra(EXTRA_TO_PATH, cache.getPath(key));
			    download.putExtra("alberia.juzzamma.extra.ACCEPT_HEADER", "audio/*");
			    download.putExtra("alberia.juzzamma.extra.AUTOPLAY", autoplay);
			    // Tags the download with the current cache file so receivers can tell which cache
			    // it belongs to.
			    download.putExtra("alberia.juzzamma.extra.AUDIO_CACHE_FILENAME", currentFile);
			    download.putExtra("alberia.juzzamma.extra.TIMESTAMP", System.currentTimeMillis());
			    if (pendingIntent != null) download.putExtra("alberia.juzzamma.extra.AUTOPLAY_INTENT", pendingIntent);
			    download.putExtra("alberia.juzzamma.extra.OVERWRITE", false);
			    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			    // The request asks for audio and lists text/html as an unacceptable response type.
			    unacceptableMimeTypes.add("text/html");
	            download.putStringArrayListExtra("alberia.juzzamma.extra.UNACCEPTABLE_MIME_TYPES", 
	        		unacceptableMimeTypes);
		        Notification notification = getNotificationBuilder()
		    		.setContentText("")
		    		.build();
		        // The counter goes up and the service goes foreground only when the download is
		        // handed to FileDownloader.
		        ++activeDownloads;
		        startForeground(R.id.audio_download_notification, notification);
			    startService(download);
		        // The set ignores duplicates, so the later DOWNLOADING broadcast adding the key
		        // again is harmless.
		        addPendingDownload(key);
			    return true;
    		}
		}
		// Reached when there is no cache, the key is empty, or storage is unavailable.
		return false;
	}
    
    void broadcastAlreadyInCache(String key, String path){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}
    
    
    // Convenience method to call download without any additional options
    public final boolean queueDownload(String key) {
    	return download(key, false, false, null);
    }
    
    
    /**
     * Returns false when there is no cache, the key is empty, storage is unavailable, or the item
     * is not cached. An item with no path counts as done.
     */
    public final boolean delete(final String key) {
    	if (cache == null || key == null || key.length() == 0 || 
    		!Storage.isAvailable() || !cache.isCached(key)) return false;
		final String path = cache.getPath(key);
    	if (path == null || path.length() == 0) return true;
    	if (new File(path).exists()) {
    		// Delete the file in the background and report the result
            new FileDeleteTask(new FileDeleteTask.Callback() {
				@Override
				public void onComplete(boolean success) {
					if (success) { // Successfully deleted the file
			    		cache.setDownloaded(key, false);
			    		cache.setStatus(key, CacheItem.Status.READY);
						broadcastDeleted(key, path);	
					}
					else { // Failed to delete - broadcast an error
						broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
					}
				}
        	}).execute(path);
            return true;
    	} else { // Item didn't exist in the file system anyway, so count it as deleted
    		cache.setDownloaded(key, false);
    		cache.setStatus(key, CacheItem.Status.READY);
    	}
    	return true;
    }
    
    
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public void onDestroy() {
		// Receivers are unregistered before the cache is released, so no broadcast can reach a
		// nulled cache.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
	        downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
    	saveIfChanged();
    	if (cache != null) {
        	// The map can stay in the static registry, so its listeners are cleared to stop
        	// callbacks into this destroyed service.
        	cache.statusListener = null;
        	cache.deleteListener = null;
    	}
		cache = null;
        super.onDestroy();
    }    
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    }
    

    
    // Gets the status of a particular file in the cache
    public final CacheItem getItem(String key) {
    	// Returns CacheItem.empty() instead of null when there is no cache.
    	return cache != null ? cache.getItem(key) : CacheItem.empty();
    }
    
    // Sets the status of a particular file in the cache
    public final void setItemStatus(String key, CacheItem.Status status) {
		if (cache == null) return;
		cache.setStatus(key, status);
    }    
    
    // Sets the progress of a particular file in the cache
    public final void setItemProgress(String key, int percentComplete) {
		if (cache == null) return;
		cache.setProgress(key, percentComplete);
    }   
    
    // Determines if a particular cached item is loaded
    public final boolean isLoaded(String key) {
    	return cache == null ? false : cache.isLoaded(key);
    }
    
    // Determines if a particular cached item is downloaded
    public final boolean isCached(String key) {
    	return cache == null ? false : cache.isCached(key);
    }
    
	public final String getCachePath(String key) {
		return cache == null ? "" : cache.getPath(key);
	}

    // Sets whether a particular file is marked as downloaded in the cache
    public final void setItemPinned(String key, boolean pinned) {
		if (cache == null) return;
		// Pinning is stored as the item's downloaded flag.
		cache.setDownloaded(key, pinned);
    }   
 
}
