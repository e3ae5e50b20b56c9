/*
 * Gives every grid tile the same inset on all sides.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing around the tiles of a grid.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
	private final int spacing;

	public SpacingItemDecoration(Context context, int spacing) {
		this.spacing = spacing;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// Half goes on each side, so tiles sit spacing apart; an odd value rounds down, e.g. 5
		// gives gaps of 4.
		outRect.set(spacing / 2, spacing / 2, spacing / 2, spacing / 2);
	}
}
