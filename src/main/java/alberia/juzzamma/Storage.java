/*
 * One static check over Environment's storage state; the private constructor keeps the class from
 * being instantiated.
 */
package alberia.juzzamma;

import android.os.Environment;

// External storage, where downloaded audio is kept
public final class Storage {

	private Storage() {}

	// Whether external storage is mounted for reading and writing
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
