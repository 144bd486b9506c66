/*
 * Exercises AudioCacheMap under Robolectric, which supplies Environment and Uri, with a
 * DeleteListener that logs each report as key, path and result. Background deletes are awaited by
 * condition rather than checked at once.
 */
package alberia.juzzamma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	private final List<String> deletes = new ArrayList<String>();
	private final AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String key, String path, boolean deleted) {
			deletes.add(key + " " + path + " " + deleted);
		}
	});

	@Test
	public void unknownKeyGivesAnEmptyItemAndStatusChangesAreTold() {
		CacheItem item = map.getItem("http://example.test/a.mp3");
		assertEquals(CacheItem.Status.READY, item.status);
		assertEquals("", map.getPath("http://example.test/a.mp3"));
		assertFalse(map.isCached("http://example.test/a.mp3"));

		final List<String> told = new ArrayList<String>();
		map.statusListener = new AudioCacheApi.Listener() {
			@Override
			public void onStatusChanged(String key, CacheItem.Status status) {
				told.add(key + " " + status);
			}
		};
		map.setStatus("http://example.test/a.mp3", CacheItem.Status.ERROR);
		assertEquals("[http://example.test/a.mp3 ERROR]", told.toString());
	}

	@Test
	public void generatedPathIsNamedAfterTheUriAndNotTaken() throws Exception {
		File directory = new File(map.getDirectory());
		// assertTrue on mkdirs needs the folder not to exist when the test starts.
		assertTrue(directory.mkdirs());
		String key = "http://example.test/surah/001.mp3?quality=high";
		assertEquals(new File(directory, "001.mp3").getPath(), map.generatePath(key));

		// A file is there already, and another item uses the next name
		Files.write(new File(directory, "001.mp3").toPath(), new byte[] { 1 });
		map.setPath("http://other.test/001.mp3", new File(directory, "001-1.mp3").getPath());
		// 001.mp3 is taken by a file and 001-1.mp3 by another key's path, so counting goes on to
		// 001-2.mp3.
		assertEquals(new File(directory, "001-2.mp3").getPath(), map.generatePath(key));
	}

	@Test
	public void fileLeftBehindBySetPathOrMergeIsDeletedAndReported() throws Exception {
		File first = new File(map.getDirectory(), "first.mp3");
		File second = new File(map.getDirectory(), "second.mp3");
		File kept = new File(map.getDirectory(), "kept.mp3");
		first.getParentFile().mkdirs();
		for (File file : new File[] { first, second, kept }) Files.write(file.toPath(), new byte[] { 1 });

		map.setPath("a", first.getPath());
		map.setPath("b", kept.getPath());
		map.setPath("c", kept.getPath());
		// Only this call yields a delete: first.mp3 loses its last item, while kept.mp3 is still
		// named by c when b leaves it.
		map.setPath("a", second.getPath());
		// kept.mp3 is still used by c
		map.setPath("b", "");
		// FileDeleteTask reports later on the main thread, so the test waits until one report is
		// in.
		Host.await(() -> deletes.size() == 1);
		assertEquals("[a " + first + " true]", deletes.toString());
		assertFalse(first.exists());
		assertTrue(kept.exists());

		// The other map's items win: a moves back to first.mp3, so second.mp3 is left behind
		AudioCacheMap newer = new AudioCacheMap(null);
		newer.setPath("a", first.getPath());
		newer.setDownloaded("a", true);
		// a takes newer's item, so its old path second.mp3 goes unused; c is not in newer and
		// keeps its item.
		map.merge(newer);
		Host.await(() -> deletes.size() == 2);
		assertEquals("a " + second + " true", deletes.get(1));
		assertEquals(first.getPath(), map.getPath("a"));
		// Cached because the merged item is newer's own, with its downloaded flag set.
		assertTrue(map.isCached("a"));
		assertEquals(kept.getPath(), map.getPath("c"));
	}
}
