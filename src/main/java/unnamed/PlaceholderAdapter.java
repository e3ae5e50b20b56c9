package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Wraps the adapter of a list that, in other editions, shows placeholder rows (saying the text
 * given) among its rows; the setters place those rows. Here it passes everything through: the
 * rows, their view types and stable ids are the wrapped adapter's, and its changes reach the list.
 */
@SuppressWarnings("unchecked")
public class PlaceholderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private RecyclerView.Adapter adapter = null;
	private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount) {
			notifyItemRangeChanged(positionStart, itemCount);
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
			notifyItemRangeChanged(positionStart, itemCount, payload);
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			notifyItemRangeInserted(positionStart, itemCount);
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			notifyItemRangeRemoved(positionStart, itemCount);
		}

		@Override
		public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
			notifyDataSetChanged();
		}
	};

	public PlaceholderAdapter(Context context, String text) {
	}

	public void setLayoutType(int viewType) {
	}

	public void setItemCount(int count) {
	}

	public void setSpanCount(int count) {
	}

	public void setInterval(int interval) {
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
			if (!hasObservers())
				setHasStableIds(adapter.hasStableIds());
		}
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return adapter != null ? adapter.getItemCount() : 0;
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		return adapter.getItemViewType(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return adapter.onCreateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		adapter.onBindViewHolder(holder, position);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		if (adapter != null)
			adapter.onViewRecycled(holder);
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		if (adapter != null)
			adapter.onViewDetachedFromWindow(holder);
	}
}
