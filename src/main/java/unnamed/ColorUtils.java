/*
 * Picks black or white text from the background's luminance; values above 0.5 give black.
 */
package unnamed;

import android.graphics.Color;

public class ColorUtils {
	/**
	 * Black on light colours, white on dark ones.
	 */
	public static int getContrastingTextColor(int background) {
		return android.support.v4.graphics.ColorUtils.calculateLuminance(background) > 0.5 ? Color.BLACK : Color.WHITE;
	}
}
