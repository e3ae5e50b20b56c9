package unnamed;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Text for titles and durations.
 */
public class DurationFormatter {
	/**
	 * Titles are shown as given.
	 */
	public static CharSequence format(Context context, CharSequence title) {
		return title;
	}

	/**
	 * For example 215 seconds gives "3:35".
	 */
	public static String format(Context context, long seconds) {
		return DateUtils.formatElapsedTime(seconds);
	}

	/**
	 * A length in seconds, or in milliseconds when inSeconds is false: 215000 ms gives "3:35".
	 */
	public static String format(long duration, boolean inSeconds) {
		return DateUtils.formatElapsedTime(inSeconds ? duration : duration / 1000);
	}
}
