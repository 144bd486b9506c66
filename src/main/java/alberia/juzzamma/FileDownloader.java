/*
 * Each request answers DOWNLOADING first, then one ending answer, with PROGRESS in between while
 * bytes arrive. onDestroy raises stopped while the copy loop reads it between chunks, which is how
 * a stop mid-transfer becomes CANCELLED.
 */
package alberia.juzzamma;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, one request at a time, and answers
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR (with EXTRA_ERROR_MESSAGE) or CANCELLED when the
 * service is stopped mid-transfer. Every answer carries all the extras of its request. A failed
 * or cancelled download leaves no partial file.
 */
public class FileDownloader extends AudioCacheWorker {

	// At most one PROGRESS answer in this many milliseconds
	private static final long PROGRESS_INTERVAL = 500;

	/**
	 * Volatile because onDestroy writes it on the main thread while the worker thread of
	 * onHandleIntent reads it.
	 */
	private volatile boolean stopped;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent request) {
		send(answer("DOWNLOADING", request));
		File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// Checked before the try, so an existing file refused here is never deleted by the error
		// path.
		if (file.exists() && !request.getBooleanExtra("alberia.juzzamma.extra.OVERWRITE", false)) {
			sendError(request, "File already exists: " + file);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			String accept = request.getStringExtra("alberia.juzzamma.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any code outside 200 to 299 fails: 404 gives 4 here and an ERROR carrying the status
			// line.
			if (code / 100 != 2) {
				sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra("alberia.juzzamma.extra.UNACCEPTABLE_MIME_TYPES");
			// The type is cut at the semicolon and lowercased before lookup: text/html;
			// charset=utf-8 is matched as text/html, so the list must hold lowercase bare types.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				sendError(request, "Unacceptable content type: " + type);
				return;
			}
			// total is -1 when the server sends no length, and the byte count check below is then
			// skipped.
			long total = connection.getContentLengthLong(), done = 0, lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[16384];
				for (int count; !stopped && (count = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, count);
					done += count;
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first chunk always sends PROGRESS; with a
					// chunk every 200 ms after that, the next answers go at 600, 1200 and so on.
					if (now - lastProgress >= PROGRESS_INTERVAL) {
						lastProgress = now;
						send(answer("PROGRESS", request)
							.putExtra("alberia.juzzamma.extra.PROGRESS_BYTES", done)
							.putExtra("alberia.juzzamma.extra.TOTAL_BYTES", total));
					}
				}
			}
			// The streams are closed by this point, so the partial file can be deleted.
			if (stopped) {
				file.delete();
				send(answer("CANCELLED", request));
			} else if (total >= 0 && done != total) {
				// Example: 60000 of 100000 bytes before the connection closes throws here, so the
				// catch deletes the file and answers ERROR.
				throw new IOException("Received " + done + " of " + total + " bytes");
			} else send(answer("DOWNLOADED", request));
		} catch (IOException e) {
			file.delete();
			sendError(request, e.toString());
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private void sendError(Intent request, String message) {
		send(answer("ERROR", request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
	}
}
