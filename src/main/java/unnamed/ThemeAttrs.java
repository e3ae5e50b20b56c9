/*
 * Looks up an attribute in a context's theme, with a fallback.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;

public final class ThemeAttrs {
    /**
     * Returns the value the context's theme gives attr, references followed, or defValue when the
     * theme does not set it.
     */
    public static int resolveThemeAttr(Context context, int attr, int defValue) {
        TypedValue value = new TypedValue();
        // true follows references to the final value; data is the raw int, such as a color's ARGB.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        return defValue;
    }
}
