/*
 * Row holders come from one of two layouts, chosen by AllPlay availability, with clicks wired to
 * the ripple view. In selection mode bindViewHolder swaps the icon for a checkbox and fades the
 * checkbox in when the mode has just changed.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Provides an item layout and the selection display to adapters
 * of selectable items.
 */
public abstract class SelectableAdapter extends BaseItemAdapter<SelectableAdapter.SelectableViewHolder> {
    public SelectableAdapter(Context context, ItemListener listener) {
        super(context, listener);
    }

    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        int selectorLayoutResId = R.layout.list_item;
        if (AllPlayAvailability.isAvailable(context)) {
            selectorLayoutResId = R.layout.list_item_allplay;
        }
        View layout = layoutInflater.inflate(selectorLayoutResId, parent, false);
        SelectableViewHolder holder = new SelectableViewHolder(layout);
        setupClickListeners(holder, holder.rippleView);
        return holder;
    }

    @Override
    public void bindViewHolder(SelectableViewHolder holder, Cursor cursor) {
        super.bindViewHolder(holder, cursor);

        // Rows whose layout lacks an icon or a checkbox get only the base binding.
        if (holder.iconView == null || holder.checkBox == null)
            return;

        // Rows bound within 250 ms of lastChangeTime count as part of the mode change: their
        // checkbox starts transparent and fades in over 100 ms, while rows bound later show it at
        // once.
        boolean justNowChanged = (System.currentTimeMillis() - lastChangeTime) < 250;

        if (selectionMode) {
            holder.iconView.setVisibility(View.GONE);
            if (justNowChanged) holder.checkBox.setAlpha(0.0f);
            holder.checkBox.setVisibility(View.VISIBLE);
            if (justNowChanged) holder.checkBox.animate().alpha(1.0f).setDuration(100);
            // The checked state comes from selectedIds by item id, so it follows the item, not the
            // recycled holder.
            holder.checkBox.setChecked(selectedIds.contains(holder.getItemId()));

        } else {
            holder.iconView.setVisibility(longClickDisabled
                    ? View.GONE
                    : View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
            // Unchecking here keeps a recycled holder from showing an old check when selection
            // mode returns.
            holder.checkBox.setChecked(false);
        }
    }

    static public class SelectableViewHolder extends ItemViewHolder {
        private final View rippleView;

        public SelectableViewHolder(View view) {
            super(view);
            rippleView = view.findViewById(R.id.ripple_view);
        }

        /**
         * Sets the color of the ripple drawn on the item background.
         *
         * @param rippleColor the ripple color
         */
        public void setRippleColor(final int rippleColor) {
            // RippleDrawable exists from API 21 on. mutate keeps the color change from reaching
            // other views that share the drawable's state, and the one-state list applies the
            // color to enabled rows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Drawable drawable = rippleView.getBackground();
                if (drawable instanceof RippleDrawable) {
                    drawable.mutate();
                    RippleDrawable rippleDrawable = (RippleDrawable) drawable;
                    rippleDrawable.setColor(new ColorStateList(
                            new int[][]{{android.R.attr.state_enabled}}, new int[]{rippleColor}));
                }
            }
        }
    }
}
