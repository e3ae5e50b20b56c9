/*
 * Lets rows be dragged to a new place, but only from the adapter's drag handle. A down touch on a
 * handle records the start position and starts an ItemTouchHelper drag. While dragging,
 * onChildDraw turns the offset into a target row, kept within the adapter's move range. When the
 * row is dropped, clearView calls moveItem once if the positions differ and the adapter allows it.
 * wrap must be given the adapter before attachTo, and release undoes both.
 */
package unnamed;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag-to-reorder for a list whose adapter is a ViewHolderBinder, on the support ItemTouchHelper.
 * A drag starts when a row is touched on its handle; the row follows the finger over the others,
 * and when it is let go the adapter's moveItem is called once with the start and end positions.
 */
public class DragReorderHelper {
	private RecyclerView.Adapter adapter = null;
	private RecyclerView recyclerView = null;
	private ItemTouchHelper touchHelper = null;
	/**
	 * fromPosition and toPosition are -1 when no drag is running; they are set on a handle touch
	 * and cleared when the row is dropped.
	 */
	private int fromPosition = -1;
	private int toPosition = -1;

	@SuppressWarnings("unchecked")
	private ViewHolderBinder<RecyclerView.ViewHolder> reorderable() {
		// The adapter passed to wrap must implement ViewHolderBinder, or this cast fails on the
		// first touch.
		return (ViewHolderBinder<RecyclerView.ViewHolder>) adapter;
	}

	/**
	 * Returns the adapter to set on the list. The rows keep their places during a drag, so it is
	 * the given adapter itself.
	 */
	public RecyclerView.Adapter wrap(RecyclerView.Adapter adapter) {
		this.adapter = adapter;
		return adapter;
	}

	/**
	 * Both the touch helper and the handle listener go on the same list; wrap must have been
	 * called first, because the listener calls into the adapter.
	 */
	public void attachTo(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(recyclerView);
		recyclerView.addOnItemTouchListener(handleListener);
	}

	/**
	 * Calling this twice is harmless: the list-side cleanup runs only while attached, and the
	 * adapter is cleared each time.
	 */
	public void release() {
		if (recyclerView != null) {
			recyclerView.removeOnItemTouchListener(handleListener);
			touchHelper.attachToRecyclerView(null);
			recyclerView = null;
		}
		adapter = null;
	}

	private final RecyclerView.OnItemTouchListener handleListener = new RecyclerView.SimpleOnItemTouchListener() {
		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
			// Only the first touch of a gesture is checked. Returning false leaves the touch to
			// the list, and once startDrag has run, ItemTouchHelper moves the row.
			if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
				View row = rv.findChildViewUnder(e.getX(), e.getY());
				RecyclerView.ViewHolder holder = (row != null) ? rv.getChildViewHolder(row) : null;
				int position = (holder != null) ? holder.getAdapterPosition() : RecyclerView.NO_POSITION;
				if (position != RecyclerView.NO_POSITION
						&& reorderable().isDragHandleHit(holder, position, (int) (e.getX() - row.getLeft()), (int) (e.getY() - row.getTop()))) {
					fromPosition = position;
					toPosition = position;
					touchHelper.startDrag(holder);
				}
			}
			return false;
		}
	};

	private final ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
		@Override
		public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder holder) {
			// Rows move only up or down; swipes are disabled.
			return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
		}

		@Override
		public boolean isLongPressDragEnabled() {
			// Long-press dragging is off, so a drag starts only from the handle.
			return false;
		}

		@Override
		public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
			// Returning false keeps the adapter unchanged while the row is dragged; the move
			// happens once, in clearView.
			return false;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
		}

		/**
		 * The target is the row the dragged one is over, counted from how far it has moved.
		 */
		@Override
		public void onChildDraw(Canvas c, RecyclerView rv, RecyclerView.ViewHolder holder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
			super.onChildDraw(c, rv, holder, dX, dY, actionState, isCurrentlyActive);
			int height = holder.itemView.getHeight();
			if (isCurrentlyActive && fromPosition != -1 && height > 0) {
				// For example, from row 3 with 60-pixel rows and dY -130, -130/60 rounds to -2, so
				// the target is row 1, then clamped to the move range.
				int target = fromPosition + Math.round(dY / height);
				RowHolder range = reorderable().getMoveRange(holder, fromPosition);
				int first = (range != null) ? range.start : 0;
				// With no range, the whole list is allowed, from row 0 to the last row.
				int last = (range != null) ? range.end : adapter.getItemCount() - 1;
				toPosition = Math.max(first, Math.min(last, target));
			}
		}

		@Override
		public void clearView(RecyclerView rv, RecyclerView.ViewHolder holder) {
			super.clearView(rv, holder);
			// The positions are copied and reset before moveItem runs, so the next drag starts
			// with no leftover values.
			int from = fromPosition;
			int to = toPosition;
			fromPosition = -1;
			toPosition = -1;
			// Nothing moves when the row is dropped where it started, when no drag was recorded,
			// or when canMoveItem refuses.
			if (from != -1 && to != from && reorderable().canMoveItem(from, to))
				reorderable().moveItem(from, to);
		}
	};
}
