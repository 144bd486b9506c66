/*
 * Runs downloads through AudioCacheService against a local HttpServer: /audio/ paths serve AUDIO
 * as audio/mpeg, /page.mp3 answers 200 as HTML with no body, other paths 404, and /slow/ trickles
 * the bytes out. Tests check item status, file contents, broadcasts, notifications and the
 * service's foreground state.
 */
package alberia.juzzamma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private static final byte[] AUDIO = new byte[100000];

	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		// Byte i is i*31 truncated to a byte, so any bytes out of place break assertArrayEquals.
		for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (i * 31);
		// Port 0 lets the system pick a free loopback port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean audio = path.startsWith("/audio/");
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Length -1 tells HttpServer there is no body, so /page.mp3 and the 404 answers send
			// headers only.
			exchange.sendResponseHeaders(audio || path.equals("/page.mp3") ? 200 : 404, audio ? AUDIO.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (audio) out.write(AUDIO);
			}
		});
		// Sends the audio a thousandth at a time, until the client drops
		server.createContext("/slow/", exchange -> {
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// 100 bytes every 5 ms makes 1000 writes over at least 5 seconds, long enough to
				// stop the client mid-transfer.
				for (int i = 0; i < AUDIO.length; i += 100, Thread.sleep(5)) {
					out.write(AUDIO, i, 100);
					out.flush();
				}
			} catch (IOException | InterruptedException e) {
				// Dropped
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void downloadsEndDownloadedThenTheCacheIsSavedAndForegroundStops() throws Exception {
		Host host = new Host("alberia.juzzamma.AudioCacheSaver.broadcast.SAVED");
		// Each PROGRESS reaches the service first, so this reads the notification it made
		final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		final List<String> progressTexts = new ArrayList<String>();
		IntentFilter progress = new IntentFilter("alberia.juzzamma.FileDownloader.broadcast.PROGRESS");
		progress.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
				progressTexts.add(notification.extras.getString(Notification.EXTRA_TEXT));
			}
		}, progress);
		// One item is in the cache already, with its file
		File cached = new File(host.app.getFilesDir(), "cached.mp3");
		Files.write(cached.toPath(), AUDIO);
		String cachedKey = base + "/audio/cached.mp3";
		// A cache line with flag 1 and the real file makes cachedKey cached before any download.
		host.writeCacheFile("downloads.cache", cachedKey + "\t" + cached + "\t1");
		host.open("downloads.cache");
		AudioCacheApi api = host.bind();

		// A cached key answers ALREADY_IN_CACHE with its path and never enters the foreground.
		assertTrue(api.download(cachedKey, false, false, null));
		assertEquals(cached.getPath(), host.await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertNull(shadowOf(host.service).getLastForegroundNotification());

		String first = base + "/audio/first.mp3", second = base + "/audio/second.mp3";
		// The immutable PendingIntent is what autoplay starts when first is done; its action is
		// checked below.
		PendingIntent play = PendingIntent.getActivity(host.app, 0, new Intent("alberia.juzzamma.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		assertTrue(api.download(first, false, true, play));
		assertTrue(api.queueDownload(second));
		assertEquals(CacheItem.Status.QUEUED, api.getItem(second).status);
		// Pending downloads keep the service in the foreground.
		assertFalse(shadowOf(host.service).isForegroundStopped());

		// Both DOWNLOADED broadcasts, in whichever order the two finish.
		host.await(AudioCacheService.BROADCAST_DOWNLOADED, 2);
		for (String key : new String[] { first, second }) {
			assertTrue(api.isCached(key));
			assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(key).status);
			assertArrayEquals(AUDIO, Files.readAllBytes(new File(api.getCachePath(key)).toPath()));
		}
		// The generated path is named after the URI's last segment.
		assertTrue(api.getCachePath(first).endsWith("/first.mp3"));
		// The notification showed the file name during PROGRESS.
		assertTrue(progressTexts.contains("first.mp3"));
		assertEquals("alberia.juzzamma.test.PLAY", shadowOf(host.app).getNextStartedActivity().getAction());
		// The saver runs once the downloads end and writes second as cached.
		host.await("alberia.juzzamma.AudioCacheSaver.broadcast.SAVED");
		assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("downloads.cache")).isCached(second));
		// The foreground ends when no download is left.
		assertTrue(shadowOf(host.service).isForegroundStopped());

		// The same item again is in the cache now
		assertTrue(api.download(first, false, false, null));
		// A count of 2 because the first ALREADY_IN_CACHE came from cachedKey; the foreground
		// stays stopped.
		host.await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, 2);
		assertTrue(shadowOf(host.service).isForegroundStopped());
	}

	@Test
	public void errorStatusAndHtmlAnswerEndInError() throws Exception {
		// /missing.mp3 answers 404 and /page.mp3 an HTML type; both end as ERROR items with no
		// file left.
		Host host = new Host();
		AudioCacheApi api = host.bind();
		String missing = base + "/missing.mp3", page = base + "/page.mp3";
		assertTrue(api.queueDownload(missing));
		assertTrue(api.queueDownload(page));

		host.await(AudioCacheService.BROADCAST_ERROR, 2);
		for (String key : new String[] { missing, page }) {
			assertEquals(CacheItem.Status.ERROR, api.getItem(key).status);
			assertFalse(new File(api.getCachePath(key)).exists());
		}
		// Failed downloads still end the foreground.
		assertTrue(shadowOf(host.service).isForegroundStopped());
	}

	@Test
	public void downloaderStoppedMidTransferCancelsAndLeavesNoFile() throws Exception {
		// The Host is given PROGRESS so the test can wait until the transfer is under way.
		Host host = new Host("alberia.juzzamma.FileDownloader.broadcast.PROGRESS");
		AudioCacheApi api = host.bind();
		String key = base + "/slow/audio.mp3";
		assertTrue(api.queueDownload(key));
		// The downloader is built from the intent the service started, so the test holds its
		// controller and can destroy it mid-transfer.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
			shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
		host.await("alberia.juzzamma.FileDownloader.broadcast.PROGRESS");

		// destroy raises stopped; the copy loop ends at its next chunk, deletes the partial file
		// and answers CANCELLED.
		downloader.destroy();
		// Polled, since the status changes only after the worker thread notices the stop.
		Host.await(() -> api.getItem(key).status == CacheItem.Status.CANCELLED);
		assertFalse(new File(api.getCachePath(key)).exists());
		assertTrue(shadowOf(host.service).isForegroundStopped());
	}

	@Test
	public void downloadEndingAfterTheFileChangedIsRecordedInItsOwnFile() throws Exception {
		Host host = new Host("alberia.juzzamma.FileDownloader.broadcast.ERROR");
		// A cache file with no lines, opened as the current one.
		host.writeCacheFile("first.cache");
		host.open("first.cache");
		AudioCacheApi api = host.bind();
		String key = base + "/audio/late.mp3";
		assertTrue(api.queueDownload(key));
		// The path is fixed when the download is queued.
		String path = api.getCachePath(key);
		// One that fails after the change still ends its count
		assertTrue(api.queueDownload(base + "/missing.mp3"));
		// Switches files while both downloads are pending.
		host.service.setCurrentFile("second.cache", false);

		assertEquals(key, host.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		host.await("alberia.juzzamma.FileDownloader.broadcast.ERROR");
		// first.cache records the download at the queued path, while the current map does not hold
		// the key.
		AudioCacheMap first = AudioCacheMap.read(host.app.getFileStreamPath("first.cache"));
		assertTrue(first.isCached(key));
		assertEquals(path, first.getPath(key));
		assertFalse(api.isLoaded(key));
		// The foreground ends only after the failed download is counted too.
		assertTrue(shadowOf(host.service).isForegroundStopped());
	}
}
