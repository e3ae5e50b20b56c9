package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wraps a list's adapter and passes everything through: the rows, their view types and stable ids
 * are the wrapped adapter's, and its changes reach the list. Given a layout (setLayoutRes), one
 * placeholder row of it shows the text in its title while the wrapped adapter has no rows.
 * Paddings and spacings are in dp. The podcast lists' placeholder setters (layout type, count,
 * span, interval) place no rows here.
 */
@SuppressWarnings("unchecked")
public class PlaceholderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final int PLACEHOLDER_TYPE = -1;

	private final Context context;
	private final String text;
	private int layoutRes = 0;
	private int topPadding = 0;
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
			if (layoutRes != 0)
				notifyDataSetChanged();
			else
				notifyItemRangeChanged(positionStart, itemCount);
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
			if (layoutRes != 0)
				notifyDataSetChanged();
			else
				notifyItemRangeChanged(positionStart, itemCount, payload);
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			if (layoutRes != 0)
				notifyDataSetChanged();
			else
				notifyItemRangeInserted(positionStart, itemCount);
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			if (layoutRes != 0)
				notifyDataSetChanged();
			else
				notifyItemRangeRemoved(positionStart, itemCount);
		}

		@Override
		public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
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

	public void setVerticalSpacing(int verticalSpacing) {
		this.verticalSpacing = verticalSpacing;
	}

	public void setHorizontalSpacing(int horizontalSpacing) {
		this.horizontalSpacing = horizontalSpacing;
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

	private boolean showsPlaceholder() {
		return layoutRes != 0 && (adapter == null || adapter.getItemCount() == 0);
	}

	@Override
	public int getItemCount() {
		return showsPlaceholder() ? 1 : adapter != null ? adapter.getItemCount() : 0;
	}

	@Override
	public long getItemId(int position) {
		return showsPlaceholder() ? RecyclerView.NO_ID : adapter.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		return showsPlaceholder() ? PLACEHOLDER_TYPE : adapter.getItemViewType(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType != PLACEHOLDER_TYPE)
			return adapter.onCreateViewHolder(parent, viewType);
		View view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
		float density = context.getResources().getDisplayMetrics().density;
		view.setPadding((int) (horizontalSpacing * density), (int) ((topPadding + verticalSpacing) * density),
				(int) (horizontalSpacing * density), (int) (verticalSpacing * density));
		((TextView) view.findViewById(R.id.title)).setText(text);
		return new RecyclerView.ViewHolder(view) {
		};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (!showsPlaceholder())
			adapter.onBindViewHolder(holder, position);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		if (adapter != null && holder.getItemViewType() != PLACEHOLDER_TYPE)
			adapter.onViewRecycled(holder);
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		if (adapter != null && holder.getItemViewType() != PLACEHOLDER_TYPE)
			adapter.onViewDetachedFromWindow(holder);
	}
}
