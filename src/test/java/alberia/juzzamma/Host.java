/*
 * Test harness that drives AudioCacheService under Robolectric and records the local broadcasts it
 * sends. The constructor clears static singletons, registers one receiver that appends each
 * matching broadcast to broadcasts, then creates and starts the service. Tests then act through
 * bind or open. The await methods idle the main looper and run any services started in the
 * meantime, until enough broadcasts of an action have arrived or ten seconds pass.
 */
package alberia.juzzamma;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android for the tests: starts AudioCacheService with ACTION_START, runs each service that
 * it starts as Android runs a started service, and records the local broadcasts that it sends.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioCacheService> controller;
	final AudioCacheService service;
	/**
	 * Written only by the receiver as the main looper delivers broadcasts, so it keeps arrival
	 * order; received and await read it.
	 */
	final List<Intent> broadcasts = new ArrayList<Intent>();

	Host(String... moreActions) throws ReflectiveOperationException {
		// Each test is a new process: no receivers or cache maps are left from an earlier one
		for (Field field : new Field[] { LocalBroadcastManager.class.getDeclaredField("mInstance"),
				AudioCacheService.class.getDeclaredField("audioCaches") }) {
			field.setAccessible(true);
			// The target is null because both fields are static; with mInstance cleared,
			// getInstance builds a fresh manager for this test's application.
			field.set(null, null);
		}
		// Set before the service is created, so any storage check it makes finds the storage
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		for (String word : new String[] { "DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "CANCELLED",
				"DELETED", "LOADED", "STATUS_CHANGE", "ERROR", "SAVED" }) {
			filter.addAction(AudioCacheService.ID + ".broadcast." + word);
		}
		for (String action : moreActions) filter.addAction(action);
		// A filter matches only when every category of the intent is in the filter, so this lets
		// broadcasts that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Uses flags 0 and start id 1, after create, in the order Android calls a started service.
		controller = Robolectric.buildService(AudioCacheService.class,
			new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_START)).create().startCommand(0, 1);
		service = controller.get();
	}

	AudioCacheApi bind() {
		return ((AudioCacheBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
	}

	// Starts each service that was started since the last call, in order, as Android starts one
	void runStarted() {
		// getNextStartedService removes each intent it returns, so services started during this
		// loop are also run before it ends.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			try {
				// Each intent gets a new service instance, whose class comes from the intent's
				// component name.
				Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
					.create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	List<Intent> received(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : broadcasts) if (intent.getAction().equals(action)) found.add(intent);
		return found;
	}

	// Runs the started services and the main looper until count broadcasts of the action have
	// come, and returns the last
	Intent await(String action, int count) {
		await(() -> {
			// Runs inside the condition, so services started by handlers during idle run before
			// the count is checked.
			runStarted();
			return received(action).size() >= count;
		});
		List<Intent> found = received(action);
		// With count 2 and three matches already received, this returns the third.
		return found.get(found.size() - 1);
	}

	Intent await(String action) {
		return await(action, 1);
	}

	// Runs the main looper until the condition holds
	static void await(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				// The short sleep lets background threads post their work to the looper before the
				// next idle.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("Timed out");
	}

	// Writes a cache file into the app's files folder, one "key, path, downloaded" line an item
	File writeCacheFile(String filename, String... lines) throws IOException {
		File file = app.getFileStreamPath(filename);
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (String line : lines) out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	// Makes filename the current file and runs its load to the end
	void open(String filename) {
		// Counting first keeps a LOADED from an earlier open from ending the wait; with one
		// already received, it waits for the second.
		int loaded = received(AudioCacheService.BROADCAST_LOADED).size();
		service.setCurrentFile(filename, false);
		await(AudioCacheService.BROADCAST_LOADED, loaded + 1);
	}
}
