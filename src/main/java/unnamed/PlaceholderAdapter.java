/*
 * Places one extra text row among a wrapped adapter's rows without copying them: each position is
 * mapped through placeholderPosition and wrappedPosition, and every call except those for the text
 * row goes to the wrapped adapter. The observer forwards the wrapped adapter's changes. Whenever a
 * text row can exist it redraws everything instead of shifting ranges, because inserts and
 * removals can move, add or drop that row. Setters only store values and notify nothing, so views
 * already created keep their old paddings until they are made again.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wraps a list's adapter: the rows, their view types and stable ids are the wrapped adapter's (the
 * delegate), and its changes reach the list. One more row shows the text in its title. Given a
 * layout (setLayoutRes), it is a row of that layout while the wrapped adapter has no rows. With
 * layout type 1 it is a section header over the rows, or, given an item count, the row after the
 * first that many rows, which are all that show (a list locked to its first rows). Paddings and
 * spacings are in dp, added to the layout's own; the interval is the spacing above and below the
 * row. In a grid the row takes spanCount columns.
 */
@SuppressWarnings("unchecked")
public class PlaceholderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * The text row's view type; the wrapped adapter's own types must differ from it.
	 */
	private static final int PLACEHOLDER_TYPE = -1;

	private final Context context;
	private final String text;
	/**
	 * 0 means no layout: the text row then shows only in layout type 1, drawn with the header
	 * layout.
	 */
	private int layoutRes = 0;
	private int layoutType = 0;
	/**
	 * 0 means no limit on the rows shown.
	 */
	private int itemCount = 0;
	/**
	 * Columns the text row takes in a grid, capped at the grid's own span count.
	 */
	private int spanCount = 1;
	private int topPadding = 0;
	private int bottomPadding = 0;
	private int verticalSpacing = 0;
	private int horizontalSpacing = 0;
	private RecyclerView.Adapter adapter = null;

	private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount) {
			// With addsRow false the text row never shows, so positions match the wrapped
			// adapter's one to one and ranges can pass straight through; the same holds in the
			// three methods below.
			if (addsRow())
				notifyDataSetChanged();
			else
				notifyItemRangeChanged(positionStart, itemCount);
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
			if (addsRow())
				notifyDataSetChanged();
			else
				notifyItemRangeChanged(positionStart, itemCount, payload);
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			if (addsRow())
				notifyDataSetChanged();
			else
				notifyItemRangeInserted(positionStart, itemCount);
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			if (addsRow())
				notifyDataSetChanged();
			else
				notifyItemRangeRemoved(positionStart, itemCount);
		}

		@Override
		public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
			// Moves always redraw everything, whatever the layout.
			notifyDataSetChanged();
		}
	};

	public PlaceholderAdapter(Context context, String text) {
		this.context = context;
		this.text = text;
	}

	public void setLayoutRes(int layoutRes) {
		this.layoutRes = layoutRes;
	}

	public void setTopPadding(int topPadding) {
		this.topPadding = topPadding;
	}

	public void setBottomPadding(int bottomPadding) {
		this.bottomPadding = bottomPadding;
	}

	public void setVerticalSpacing(int verticalSpacing) {
		this.verticalSpacing = verticalSpacing;
	}

	public void setHorizontalSpacing(int horizontalSpacing) {
		this.horizontalSpacing = horizontalSpacing;
	}

	public void setLayoutType(int layoutType) {
		this.layoutType = layoutType;
	}

	public void setLayoutMode(int layoutMode) {
		// Writes the same field as setLayoutType.
		this.layoutType = layoutMode;
	}

	public void setItemCount(int count) {
		this.itemCount = count;
	}

	public void setSpanCount(int count) {
		this.spanCount = count;
	}

	public void setInterval(int interval) {
		// Writes the same field as setVerticalSpacing.
		this.verticalSpacing = interval;
	}

	public void setDelegate(RecyclerView.Adapter adapter) {
		setWrappedAdapter(adapter);
	}

	/**
	 * Null lets the wrapped adapter go.
	 */
	public void setWrappedAdapter(RecyclerView.Adapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterAdapterDataObserver(observer);
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerAdapterDataObserver(observer);
			// RecyclerView throws if stable ids change once observers are registered, so the
			// wrapped adapter's setting is copied only before this adapter is attached.
			if (!hasObservers())
				setHasStableIds(adapter.hasStableIds());
		}
		notifyDataSetChanged();
	}

	private boolean addsRow() {
		// True when a text row can show at all; the observer uses it to choose a full redraw.
		return layoutRes != 0 || layoutType == 1;
	}

	/**
	 * Where the text row stands, or -1 while it does not show.
	 */
	private int placeholderPosition() {
		// Example in layout type 1 with itemCount 20: 25 wrapped rows put the text at 20, and 20
		// rows give -1 because nothing is cut off. With itemCount 0, any rows put it at 0 as a
		// header. In other layout types it shows at 0 only when a layout is set and the list is
		// empty.
		int count = adapter != null ? adapter.getItemCount() : 0;
		if (layoutType != 1)
			return layoutRes != 0 && count == 0 ? 0 : -1;
		if (itemCount > 0)
			return count > itemCount ? itemCount : -1;
		return count > 0 ? 0 : -1;
	}

	/**
	 * The wrapped adapter's position of a row that is not the text row.
	 */
	private int wrappedPosition(int position) {
		int placeholder = placeholderPosition();
		// Rows after the text row sit one lower in the wrapped adapter: with the text at 0,
		// position 3 is wrapped position 2.
		return placeholder >= 0 && position > placeholder ? position - 1 : position;
	}

	@Override
	public int getItemCount() {
		int count = adapter != null ? adapter.getItemCount() : 0;
		if (itemCount > 0)
			count = Math.min(count, itemCount);
		return placeholderPosition() >= 0 ? count + 1 : count;
	}

	@Override
	public long getItemId(int position) {
		// The text row has no id, so it never collides with the wrapped adapter's stable ids.
		return position == placeholderPosition() ? RecyclerView.NO_ID : adapter.getItemId(wrappedPosition(position));
	}

	@Override
	public int getItemViewType(int position) {
		return position == placeholderPosition() ? PLACEHOLDER_TYPE : adapter.getItemViewType(wrappedPosition(position));
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
			final GridLayoutManager grid = (GridLayoutManager) recyclerView.getLayoutManager();
			grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// In a grid of 3 the text row takes 1 column by default and the full width
					// after setSpanCount(3); every other row takes 1.
					return position == placeholderPosition() ? Math.min(spanCount, grid.getSpanCount()) : 1;
				}
			});
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType != PLACEHOLDER_TYPE)
			return adapter.onCreateViewHolder(parent, viewType);
		// Both the given layout and the header layout need a TextView with the id title, since the
		// text is set on it below.
		View view = LayoutInflater.from(context).inflate(layoutRes != 0 ? layoutRes : R.layout.row_music_header, parent, false);
		// With topPadding 4 and verticalSpacing 8 at density 2, the top padding grows by (4 + 8) ×
		// 2 = 24 px.
		float density = context.getResources().getDisplayMetrics().density;
		view.setPadding(view.getPaddingLeft() + (int) (horizontalSpacing * density), view.getPaddingTop() + (int) ((topPadding + verticalSpacing) * density),
				view.getPaddingRight() + (int) (horizontalSpacing * density), view.getPaddingBottom() + (int) ((bottomPadding + verticalSpacing) * density));
		((TextView) view.findViewById(R.id.title)).setText(text);
		// ViewHolder is abstract, so an empty subclass wraps the view.
		return new RecyclerView.ViewHolder(view) {
		};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The text row needs no binding; its text was set when the view was created.
		if (position != placeholderPosition())
			adapter.onBindViewHolder(holder, wrappedPosition(position));
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		// Holders of the text row were made here, not by the wrapped adapter, so they are kept
		// away from it.
		if (adapter != null && holder.getItemViewType() != PLACEHOLDER_TYPE)
			adapter.onViewRecycled(holder);
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		if (adapter != null && holder.getItemViewType() != PLACEHOLDER_TYPE)
			adapter.onViewDetachedFromWindow(holder);
	}
}
