/*
 * Tints an image view with one colour, keeping the image's shape through SRC_IN.
 */
package unnamed;

import android.graphics.PorterDuff;
import android.widget.ImageView;

public class ButtonTinter {
	/**
	 * Colours the image; a missing view is left alone.
	 */
	public static void tint(ImageView view, int color) {
		if (view != null)
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
}
