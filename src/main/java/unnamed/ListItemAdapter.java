/*
 * Base for RecyclerView adapters that keep their rows in a private list; subclasses supply view
 * holders and binding and read rows through getItem.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list of items; setItems(null) empties it.
 */
public abstract class ListItemAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final List<T> items = new ArrayList<>();

    public T getItem(final int position) {
        // A position outside 0 to getItemCount() - 1 throws IndexOutOfBoundsException.
        return items.get(position);
    }

    /**
     * The rows are copied into the adapter's own list, so later changes to newItems show only
     * after another setItems; every call redraws all rows.
     */
    public void setItems(final List<T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        setItems(null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
