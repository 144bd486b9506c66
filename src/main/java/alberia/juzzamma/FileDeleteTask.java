/*
 * Each execute deletes only the first path given; the callback, if any, gets the result after the
 * background step ends.
 */
package alberia.juzzamma;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onComplete(boolean success);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// File.delete returns false, for example, for a missing file or a folder that is not
		// empty, and the callback receives that as failure.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) callback.onComplete(success);
	}
}
