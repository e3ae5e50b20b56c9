/*
 * Turns lengths in seconds or milliseconds into elapsed-time text through DateUtils, passes titles
 * through unchanged, and writes byte counts as KB or MB text.
 */
package unnamed;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Locale;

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
		// Milliseconds are cut to whole seconds before formatting, so 999 ms counts as 0 seconds
		// and 1999 ms as 1.
		return DateUtils.formatElapsedTime(inSeconds ? duration : duration / 1000);
	}

	/**
	 * A file size in KB or MB (one decimal), e.g. 1572864 gives "1.5 MB"; null for no size.
	 */
	public static String formatFileSize(long bytes) {
		// Zero and negative sizes both give null.
		if (bytes <= 0)
			return null;
		// Below one MB the size is whole KB, rounded down but at least 1, so 500 and 2047 bytes
		// both give "1 KB"; Locale.US keeps the decimal point a dot in the MB case.
		if (bytes < 1024 * 1024)
			return String.format(Locale.US, "%d KB", Math.max(1, bytes / 1024));
		return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
	}
}
