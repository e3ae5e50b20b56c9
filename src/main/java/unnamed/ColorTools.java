/*
 * Holds a helper that changes only a colour's alpha, leaving red, green and blue as they are.
 */
package unnamed;

import android.graphics.Color;

public final class ColorTools {
    /**
     * Scales the colour's alpha by factor, e.g. an opaque colour and 0.10f give alpha 26.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
