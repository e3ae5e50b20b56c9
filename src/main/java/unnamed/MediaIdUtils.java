/*
 * Gives the current wall-clock time for stamping library rows as added or modified.
 */
package unnamed;

public class MediaIdUtils {
	/**
	 * Now, in the milliseconds the library's DateAdded and DateModified columns hold.
	 */
	public static long getDateModified() {
		return System.currentTimeMillis();
	}
}
