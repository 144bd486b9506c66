/*
 * Drives AudioCacheService through a Host helper: bind gives the AudioCacheApi, writeCacheFile and
 * open prepare a current cache file, and await waits for a local broadcast by action and returns
 * it.
 */
package alberia.juzzamma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	@Test
	public void startCreatesTheNotificationChannel() throws Exception {
		Host host = new Host();
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only constructing the Host comes before this lookup, so starting the service is what
		// creates the channel.
		NotificationChannel channel = manager.getNotificationChannel("audio_cache");
		assertEquals(host.app.getString(R.string.audio_manager_notification_channel), channel.getName().toString());
		assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
	}

	@Test
	public void bindHandsOutTheServiceAsTheApi() throws Exception {
		Host host = new Host();
		AudioCacheApi api = host.bind();
		String key = "http://example.test/audio/001.mp3";
		assertFalse(api.isLoaded(key));
		// An unknown key is not loaded, yet getItem still answers with a READY item.
		assertEquals(CacheItem.Status.READY, api.getItem(key).status);

		api.setItemStatus(key, CacheItem.Status.QUEUED);
		// Setting a status adds the item, so isLoaded turns true, and broadcasts the key in
		// EXTRA_FILE and the status name in EXTRA_STATUS.
		Intent change = host.await(AudioCacheService.BROADCAST_STATUS_CHANGE);
		assertEquals(key, change.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
		assertTrue(api.isLoaded(key));
		assertEquals(CacheItem.Status.QUEUED, api.getItem(key).status);

		api.setItemProgress(key, 40);
		api.setItemPinned(key, true);
		assertEquals(40, api.getItem(key).progress);
		// Pinning alone makes the item cached even though its path stays empty.
		assertTrue(api.isCached(key));
		assertEquals("", api.getCachePath(key));
	}

	@Test
	public void deleteRemovesTheFileInTheBackground() throws Exception {
		Host host = new Host();
		File audio = new File(host.app.getFilesDir(), "001.mp3");
		Files.write(audio.toPath(), new byte[] { 1, 2, 3 });
		String key = "http://example.test/audio/001.mp3";
		// One cache line: key, path to the real file and downloaded flag 1, so the item starts
		// cached.
		host.writeCacheFile("delete.cache", key + "\t" + audio + "\t1");
		host.open("delete.cache");
		AudioCacheApi api = host.bind();

		assertTrue(api.delete(key));
		Intent deleted = host.await(AudioCacheService.BROADCAST_DELETED);
		// The DELETED broadcast names the key as EXTRA_FROM_URI and the removed path as
		// EXTRA_TO_PATH.
		assertEquals(key, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(audio.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(audio.exists());
		assertFalse(api.isCached(key));
		// No longer cached, so nothing to delete
		assertFalse(api.delete(key));
	}

	@Test
	public void deleteThatFailsBroadcastsAnError() throws Exception {
		Host host = new Host();
		// A folder that is not empty can't be deleted, even by root
		File folder = new File(host.app.getFilesDir(), "folder");
		assertTrue(new File(folder, "inside").mkdirs());
		String key = "http://example.test/audio/002.mp3";
		host.writeCacheFile("undeletable.cache", key + "\t" + folder + "\t1");
		host.open("undeletable.cache");

		// delete still answers true because starting the delete succeeds; the failure arrives
		// later as an ERROR broadcast with the folder path in its message.
		assertTrue(host.bind().delete(key));
		Intent error = host.await(AudioCacheService.BROADCAST_ERROR);
		assertEquals(key, error.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
			error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		assertTrue(folder.exists());
	}
}
