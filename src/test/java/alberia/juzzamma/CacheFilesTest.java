/*
 * Covers opening, saving, failing and retiring cache files through AudioCacheService and its
 * workers, awaiting each worker's broadcast. Counts passed to await include broadcasts sent
 * earlier in the same test.
 */
package alberia.juzzamma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {

	private static final String ONE = "http://example.test/audio/001.mp3";
	private static final String TWO = "http://example.test/audio/002.mp3";
	private static final String THREE = "http://example.test/audio/003.mp3";

	@Test
	public void openingAFileAdoptsItsItemsAndKeepsEarlierChanges() throws Exception {
		Host host = new Host();
		// ONE is downloaded at a path; TWO has an empty path and flag 0.
		host.writeCacheFile("open.cache", ONE + "\t/storage/001.mp3\t1", TWO + "\t\t0");
		AudioCacheApi api = host.bind();
		// The load finishes later, so the change below reaches the service before the loaded items
		// do.
		host.service.setCurrentFile("open.cache", false);
		// Made while the load runs
		api.setItemStatus(THREE, CacheItem.Status.QUEUED);

		assertEquals("open.cache", host.await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(api.isCached(ONE));
		assertEquals("/storage/001.mp3", api.getCachePath(ONE));
		assertEquals(CacheItem.Status.READY, api.getItem(ONE).status);
		assertTrue(api.isLoaded(TWO));
		assertFalse(api.isCached(TWO));
		// THREE, set before the load ended and absent from the file, survives the loaded items
		// being adopted.
		assertEquals(CacheItem.Status.QUEUED, api.getItem(THREE).status);
	}

	@Test
	public void savedFileLoadsBackAndUnchangedCacheIsNotSaved() throws Exception {
		Host host = new Host();
		File file = host.writeCacheFile("save.cache", ONE + "\t/storage/001.mp3\t1");
		host.open("save.cache");
		AudioCacheApi api = host.bind();
		// Pinning TWO sets its downloaded flag, which is what the file keeps; status is not
		// written.
		api.setItemPinned(TWO, true);
		api.setItemStatus(TWO, CacheItem.Status.READY);

		Intent save = new Intent(host.app, AudioCacheService.class).setAction(AudioCacheService.ACTION_SAVE_CACHE);
		host.controller.withIntent(save).startCommand(0, 2);
		assertEquals("save.cache", host.await(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		AudioCacheMap loaded = AudioCacheMap.read(file);
		assertEquals("/storage/001.mp3", loaded.getPath(ONE));
		assertTrue(loaded.isCached(ONE));
		assertTrue(loaded.isCached(TWO));

		Intent ifChanged = new Intent(save).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
		host.controller.withIntent(ifChanged).startCommand(0, 3);
		// Nothing changed since the save, so no worker is started.
		assertNull(shadowOf(host.app).getNextStartedService());
		// A short pause keeps the change below apart in time from the save just made.
		Thread.sleep(2);
		api.setItemStatus(ONE, CacheItem.Status.QUEUED);
		host.controller.withIntent(ifChanged).startCommand(0, 4);
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void fileThatIsMissingOrUnreadableEndsInError() throws Exception {
		Host host = new Host();
		host.service.setCurrentFile("missing.cache", false);
		// A name with no file ends in ERROR rather than LOADED.
		assertEquals("", host.await(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));

		// A line without two tabs fails the field count in AudioCacheMap.read, so the loader
		// answers ERROR.
		host.writeCacheFile("broken.cache", "not a cache line");
		Intent load = new Intent(host.app, AudioCacheService.class).setAction(AudioCacheService.ACTION_LOAD_CACHE)
			.putExtra(AudioCacheService.EXTRA_FILENAME, "broken.cache");
		host.controller.withIntent(load).startCommand(0, 2);
		host.await(AudioCacheService.BROADCAST_ERROR, 2);
		assertTrue(host.received(AudioCacheService.BROADCAST_LOADED).isEmpty());
	}

	@Test
	public void mergeAndDeleteRetiresAnotherFile() throws Exception {
		Host host = new Host();
		host.writeCacheFile("current.cache", ONE + "\t/storage/001.mp3\t1");
		host.open("current.cache");
		File old = host.writeCacheFile("old.cache", TWO + "\t/storage/002.mp3\t1");

		// The loader is started directly, and MERGE_AND_DELETE travels on in its answer for the
		// service to act on.
		host.app.startService(new Intent(host.app, AudioCacheLoader.class)
			.putExtra(AudioCacheService.EXTRA_FILENAME, "old.cache")
			.putExtra("alberia.juzzamma.extra.MERGE_AND_DELETE", true));
		host.app.startService(new Intent(host.app, AudioCacheLoader.class)
			.putExtra(AudioCacheService.EXTRA_FILENAME, "gone.cache")
			.putExtra("alberia.juzzamma.extra.MERGE_AND_DELETE", true));

		// The count of 2 includes the LOADED from opening current.cache.
		assertEquals("old.cache", host.await(AudioCacheService.BROADCAST_LOADED, 2).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		AudioCacheApi api = host.bind();
		assertTrue(api.isCached(ONE));
		// ONE stays from the current map and TWO comes in from old.cache.
		assertEquals("/storage/002.mp3", api.getCachePath(TWO));
		// The merged file is deleted, and the missing one is recorded as not found.
		Host.await(() -> !old.exists() && AudioCacheService.isNotFound(host.app, "gone.cache"));
		assertTrue(AudioCacheService.isNotFound(host.app, "old.cache"));
		assertFalse(AudioCacheService.isNotFound(host.app, "current.cache"));
	}

	@Test
	public void destroySavesAChangedCache() throws Exception {
		// The Host is given the saver's SAVED action so the test can await it below.
		Host host = new Host("alberia.juzzamma.AudioCacheSaver.broadcast.SAVED");
		File file = host.writeCacheFile("destroy.cache", ONE + "\t/storage/001.mp3\t1");
		host.open("destroy.cache");
		AudioCacheApi api = host.bind();
		api.setItemPinned(TWO, true);
		api.setItemStatus(TWO, CacheItem.Status.READY);

		// Destroying the service with unsaved changes starts a save.
		host.controller.destroy();
		host.await("alberia.juzzamma.AudioCacheSaver.broadcast.SAVED");
		assertTrue(AudioCacheMap.read(file).isCached(TWO));
	}
}
