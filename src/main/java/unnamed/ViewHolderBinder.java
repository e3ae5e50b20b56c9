/*
 * Lets an adapter tell the drag helper where a row may go, where its handle is and when a drop
 * lands.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

/**
 * An adapter whose rows DragReorderHelper lets the user drag to a new place.
 */
public interface ViewHolderBinder<VH extends RecyclerView.ViewHolder> {
	/**
	 * The rows the row at position may be moved among, or null for the whole list.
	 */
	RowHolder getMoveRange(VH holder, int position);

	/**
	 * Whether a touch at x, y within the row's view is on its drag handle.
	 */
	boolean isDragHandleHit(VH holder, int position, int x, int y);

	/**
	 * Whether a move from fromPosition to toPosition is allowed.
	 */
	boolean canMoveItem(int fromPosition, int toPosition);

	/**
	 * Called once when a dragged row is let go.
	 */
	void moveItem(int fromPosition, int toPosition);
}
