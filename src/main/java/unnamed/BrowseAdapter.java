/*
 * Adapts browse items from the radio helper into RecyclerView rows, where header items and regular
 * items use two different layouts. getItemViewType returns the layout resource itself, so
 * onCreateViewHolder can inflate it directly. Only regular rows get a click handler, and it
 * reports the bound item to the listener given at construction. Binding stores the item on the
 * holder, so a click always reads the item the row currently shows. Stable ids come from hashing
 * the guide id, or the text when no guide id is set.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.doubleTwist.helpers.RadioTimeHelper;
import com.squareup.picasso.Picasso;

public class BrowseAdapter extends ListItemAdapter<RadioTimeHelper.BrowseItem, BrowseAdapter.BrowseViewHolder> {

    /**
     * Callback for taps on non-header rows; it receives the item bound to the tapped holder at the
     * time of the tap.
     */
    public interface BrowseItemListener {
        void onBrowseItemSelected(final RadioTimeHelper.BrowseItem item);
    }

    private BrowseItemListener listener = null;

    public static class BrowseViewHolder extends RecyclerView.ViewHolder {
        protected final TextView titleView;
        protected final TextView subtitleView;
        protected final TextView formatView;
        protected final ImageView imageView;
        /**
         * Set on every bind, so a recycled holder's click reports its current item rather than the
         * one it first showed.
         */
        protected RadioTimeHelper.BrowseItem item;

        public BrowseViewHolder(final View rootView) {
            super(rootView);
            titleView = (TextView)rootView.findViewById(R.id.title);
            subtitleView = (TextView)rootView.findViewById(R.id.subtitle);
            formatView = (TextView)rootView.findViewById(R.id.format);
            imageView = (ImageView)rootView.findViewById(R.id.thumbnail);
        }
    }

    public BrowseAdapter(final BrowseItemListener l) {
        super();
        listener = l;
        // Stable ids let RecyclerView match rows across data changes; they are computed by
        // getItemId below.
        setHasStableIds(true);
    }

    public BrowseViewHolder createBrowseViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // the view type is the layout resource to inflate
        final View rootView = inflater.inflate(viewType, parent, false);
        final BrowseViewHolder holder = new BrowseViewHolder(rootView);

        // Header rows get no click listener, so tapping a header never reaches the listener.
        if (viewType == R.layout.row_music) {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onBrowseItemSelected(holder.item);
                }
            });
        }
        return holder;
    }

    public void bindBrowseItem(final BrowseViewHolder holder, final int position) {
        final Context context = holder.itemView.getContext().getApplicationContext();
        final RadioTimeHelper.BrowseItem item = getItem(position);
        holder.item = item;
        // Headers return early: only the title is set, and the format, subtitle and image views
        // are not touched.
        if (item.isHeader) {
            holder.titleView.setText(DurationFormatter.format(context, item.text));
            return;
        }

        holder.titleView.setText(item.text);

        final String format = item.getFormat();
        if (format != null) {
            holder.formatView.setVisibility(View.VISIBLE);
            holder.formatView.setText(format);
        }
        else {
            holder.formatView.setVisibility(View.GONE);
        }

        final String subtext = item.getSubtext();
        // Visibility is toggled on the subtitle's parent, so the whole container hides when the
        // subtext is null or empty.
        final View subtitleHolderView = (View)holder.subtitleView.getParent();
        if (TextUtils.isEmpty(subtext)) {
            subtitleHolderView.setVisibility(View.GONE);
        }
        else {
            subtitleHolderView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(subtext);
        }

        if (item.image == null) {
            holder.imageView.setVisibility(View.GONE);
            // Clearing the drawable as well as hiding it keeps a recycled holder from showing the
            // previous row's image.
            holder.imageView.setImageDrawable(null);
        }
        else {
            // The image is resized to a square whose side is the image view's layout width, then
            // center-cropped to fill it.
            final int size = ViewUtils.getLayoutWidth(holder.imageView);
            holder.imageView.setVisibility(View.VISIBLE);
            Picasso.with(context).load(item.image).resize(size, size).centerCrop().into(holder.imageView);
        }
    }

    @Override
    public long getItemId(final int position) {
        final RadioTimeHelper.BrowseItem item = getItem(position);
        // A null or empty guide_id falls back to the text; the String hash is widened to long, so
        // ids fall within the int range.
        final String id = TextUtils.isEmpty(item.guide_id) ? item.text : item.guide_id;
        return id.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        final RadioTimeHelper.BrowseItem item = getItem(position);
        // layout resources for the header and item rows double as view types
        return item.isHeader ? R.layout.row_music_header : R.layout.row_music;
    }

    @Override
    public void onBindViewHolder(BrowseViewHolder holder, int position) {
        bindBrowseItem(holder, position);
    }

    @Override
    public BrowseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBrowseViewHolder(parent, viewType);
    }
}
