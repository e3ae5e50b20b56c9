package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wraps a list's adapter: while that has no rows, one placeholder row of the given layout shows
 * the text in its title; once rows come, they show instead. Paddings and spacings are in dp.
 */
public class PlaceholderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final int PLACEHOLDER_TYPE = -1;

	private final Context context;
	private final String text;
	private int layoutRes;
	private int topPadding = 0;
	private int verticalSpacing = 0;
	private int horizontalSpacing = 0;
	private RecyclerView.Adapter wrappedAdapter = null;

	private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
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

	public void setWrappedAdapter(RecyclerView.Adapter adapter) {
		if (wrappedAdapter != null)
			wrappedAdapter.unregisterAdapterDataObserver(observer);
		wrappedAdapter = adapter;
		if (adapter != null)
			adapter.registerAdapterDataObserver(observer);
		notifyDataSetChanged();
	}

	private boolean showsPlaceholder() {
		return wrappedAdapter == null || wrappedAdapter.getItemCount() == 0;
	}

	@Override
	public int getItemCount() {
		return showsPlaceholder() ? 1 : wrappedAdapter.getItemCount();
	}

	@Override
	public int getItemViewType(int position) {
		return showsPlaceholder() ? PLACEHOLDER_TYPE : wrappedAdapter.getItemViewType(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType != PLACEHOLDER_TYPE)
			return wrappedAdapter.onCreateViewHolder(parent, viewType);
		View view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
		float density = context.getResources().getDisplayMetrics().density;
		view.setPadding((int) (horizontalSpacing * density), (int) ((topPadding + verticalSpacing) * density),
				(int) (horizontalSpacing * density), (int) (verticalSpacing * density));
		((TextView) view.findViewById(R.id.title)).setText(text);
		return new RecyclerView.ViewHolder(view) {
		};
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (!showsPlaceholder())
			wrappedAdapter.onBindViewHolder(holder, position);
	}
}
