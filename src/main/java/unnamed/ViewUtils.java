/*
 * Small static helpers that read or change a view's layout params, measure it or sum its offsets;
 * each change is applied by setting the params back, which requests a new layout.
 */
package unnamed;

import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout parameter helpers.
 */
public class ViewUtils {
	public static void setElevation(View view, float elevation) {
		ViewCompat.setElevation(view, elevation);
	}

	public static void setHeight(View view, int height) {
		// Throws NullPointerException when the view has no layout params yet.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = height;
		view.setLayoutParams(params);
	}

	/**
	 * The height the view wants at the width it has.
	 */
	public static int measureHeight(View view) {
		// Before the first layout getWidth is 0, so the height is then measured at zero width.
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
		return view.getMeasuredHeight();
	}

	public static void setLayoutWidth(View view, int width) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		view.setLayoutParams(params);
	}

	/**
	 * The width set in the layout, or, when that is none (0, wrap or match), the width the view
	 * wants.
	 */
	public static int getLayoutWidth(View view) {
		// Only a positive value is a real size; 0 and the negative MATCH_PARENT and WRAP_CONTENT
		// fall through to measuring.
		int width = view.getLayoutParams().width;
		if (width > 0)
			return width;
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return view.getMeasuredWidth();
	}

	public static int getRightMargin(View view) {
		// Needs MarginLayoutParams; other params throw ClassCastException.
		return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin;
	}

	public static void setRightMargin(View view, int margin) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		params.rightMargin = margin;
		view.setLayoutParams(params);
	}

	/**
	 * The view's x within its list row: the sum of its and its parents' left edges up to the row.
	 */
	public static int getViewX(View view) {
		int x = 0;
		// Includes the row child's own left and stops there; e.g. left edges 8 and 16 inside a row
		// give 24.
		for (View v = view; v != null && !(v.getParent() instanceof android.support.v7.widget.RecyclerView); v = (View) v.getParent())
			x += v.getLeft();
		return x;
	}

	/**
	 * The width of the text in the paint, in pixels.
	 */
	public static int measureText(String text, Paint paint) {
		// The float width is truncated, so 12.7 becomes 12.
		return (int) paint.measureText(text);
	}
}
