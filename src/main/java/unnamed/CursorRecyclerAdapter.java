/*
 * Adapts a cursor to RecyclerView. swapCursor replaces the cursor and caches the _id column index,
 * getItemId reads that column for stable ids, and onBindViewHolder moves the cursor to the row
 * before calling the typed bindViewHolder hook. The adapter never closes cursors; whoever swaps
 * one in must close the one returned.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over the rows of a cursor. Item ids are the rows' _id, and stable, so
 * selections and drags follow rows across reloads.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	protected Context context;
	private Cursor cursor = null;
	private int idColumn = -1;

	public CursorRecyclerAdapter(Context context) {
		this.context = context;
		setHasStableIds(true);
	}

	public Cursor getCursor() {
		return cursor;
	}

	/**
	 * Returns the previous cursor without closing it.
	 */
	public Cursor swapCursor(Cursor newCursor) {
		// Passing the current cursor again does nothing and returns null, so the caller does not
		// close the cursor still in use.
		if (newCursor == cursor)
			return null;
		Cursor oldCursor = cursor;
		cursor = newCursor;
		// The _id index is looked up once per cursor; a cursor without _id throws here instead of
		// when rows are bound.
		idColumn = (newCursor != null) ? newCursor.getColumnIndexOrThrow(BaseColumns._ID) : -1;
		notifyDataSetChanged();
		return oldCursor;
	}

	@Override
	public int getItemCount() {
		return (cursor != null) ? cursor.getCount() : 0;
	}

	@Override
	public long getItemId(int position) {
		if (cursor != null && cursor.moveToPosition(position))
			return cursor.getLong(idColumn);
		// NO_ID is returned when there is no cursor or no row at that position.
		return RecyclerView.NO_ID;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cursor is positioned first, so bindViewHolder reads exactly this row. Binding needs
		// a cursor, which is true whenever getItemCount is above 0.
		if (!cursor.moveToPosition(position))
			throw new IllegalStateException("no row at position " + position);
		bindViewHolder((VH) holder, cursor);
	}

	/**
	 * Binds the holder to the row the cursor stands on. Subclasses extend it and call super first.
	 */
	public void bindViewHolder(VH holder, Cursor cursor) {
		onBindViewHolder(holder, cursor);
	}

	/**
	 * The hook bindViewHolder runs for every row.
	 */
	public void onBindViewHolder(VH holder, Cursor cursor) {
	}
}
