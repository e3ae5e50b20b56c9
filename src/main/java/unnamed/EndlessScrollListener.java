/*
 * Drives paging for a RecyclerView: each scroll checks how near the end the last visible row is
 * and calls the subclass's onLoadMore at most once until resetState clears the loading flag.
 */
package unnamed;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore once the last visible row comes within visibleThreshold rows of the end of the
 * list; resetState arms it again, once the rows asked for have come.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
	private final int visibleThreshold;
	/**
	 * Stays true from the moment onLoadMore is called until resetState, so repeated scroll events
	 * cannot ask for the same page twice.
	 */
	private boolean loading = false;

	public EndlessScrollListener(int visibleThreshold) {
		this.visibleThreshold = visibleThreshold;
	}

	public abstract void onLoadMore();

	public void resetState() {
		loading = false;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		// Only a LinearLayoutManager (or subclass) works here; any other layout manager makes the
		// cast throw.
		LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
		// With 50 rows and a threshold of 5, this fires once the last visible position reaches 45.
		if (!loading && manager.findLastVisibleItemPosition() + visibleThreshold >= manager.getItemCount()) {
			loading = true;
			onLoadMore();
		}
	}
}
