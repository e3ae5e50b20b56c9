/*
 * Binds podcast rows from a cursor to list items with artwork, a subscribe toggle or episode
 * counts, and an optional trailing progress footer. The showCnt flag chosen at construction sets
 * the mode. With counts, the cursor must also carry the new, episode and unlistened count columns,
 * the subtitle shows episode totals, and an icon replaces the toggle. Without counts, the subtitle
 * shows the author, and the toggle subscribes or asks to confirm unsubscribing through the hosting
 * activity. swapCursorWithSort caches column indexes that bindViewHolder then reads. The footer is
 * one extra position after the cursor rows, with view type 1 and a fixed id.
 */
package unnamed;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.doubleTwist.widget.CheckableImageView;

public class PodcastCursorAdapter extends BaseItemAdapter<PodcastCursorAdapter.PodcastViewHolder> {
    /**
     * Column indexes cached by swapCursorWithSort; they stay -1 until a non-null cursor arrives,
     * and the count columns stay -1 unless counts are shown.
     */
    private int titleColumn = -1;
    private int authorColumn = -1;
    private int descriptionColumn = -1;
    private int artworkPathColumn = -1;
    private int subscriptionCountColumn = -1;
    private int newCountColumn = -1;
    private int episodeCountColumn = -1;
    private int unlistenedCountColumn = -1;
    private Drawable placeholderArtwork = null;
    /**
     * Fixed at construction; it decides both which columns the cursor must have and whether rows
     * show counts or a subscribe toggle.
     */
    private boolean showCounts = false;
    /**
     * When true, one position follows the cursor rows for the progress footer; it is changed only
     * through setShowFooter.
     */
    private boolean showFooter = false;

    public static class PodcastViewHolder extends BaseItemAdapter.ItemViewHolder {
        private final TextView newCountView;
        private final CheckableImageView subscribeToggle;
        /**
         * Description read during binding, kept on the holder so a tap can pass it to the details
         * screen without reading the cursor again.
         */
        private String description;

        public PodcastViewHolder(final View rootView) {
            super(rootView);

            newCountView = (TextView)rootView.findViewById(R.id.count);
            subscribeToggle = (CheckableImageView)rootView.findViewById(R.id.checkBox2);
        }
    }

    @Override
    public Cursor swapCursorWithSort(Cursor newCursor, String sort) {
        if (newCursor != null) {
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so a
            // cursor with the wrong shape fails here. A null cursor leaves the previous indexes in
            // place.
            titleColumn = newCursor.getColumnIndexOrThrow("FullTitle");
            authorColumn = newCursor.getColumnIndexOrThrow("Author");
            descriptionColumn = newCursor.getColumnIndexOrThrow("Description");
            artworkPathColumn = newCursor.getColumnIndexOrThrow("ArtworkPath");
            subscriptionCountColumn = newCursor.getColumnIndexOrThrow("SubscriptionCount");

            // The count columns are required only in counts mode; the fragment's subscriptions
            // query, the only one that turns counts on, adds them.
            if (showCounts) {
                newCountColumn = newCursor.getColumnIndexOrThrow("NewCount");
                episodeCountColumn = newCursor.getColumnIndexOrThrow("EpisodeCount");
                unlistenedCountColumn = newCursor.getColumnIndexOrThrow("UnlistenedCount");
            }
        }

        return super.swapCursorWithSort(newCursor, sort);
    }

    public PodcastCursorAdapter(final Context context, final ItemListener l, final boolean showCnt) {
        super(context, l);

        showCounts = showCnt;
        // The default artwork is fetched once and reused for rows that have no artwork path or
        // whose artwork fails to load.
        placeholderArtwork = ArtworkCache.getInstance().getDefaultArtwork();
    }

    public PodcastViewHolder createItemViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // view type 1 is the progress footer
        final View rootView = inflater.inflate(viewType == 1 ?
                R.layout.impl_progress_footer : R.layout.impl_image_list_item_with_subscribe, parent, false);
        final PodcastViewHolder holder = new PodcastViewHolder(rootView);

        // Footer rows get no listeners; only item rows react to taps.
        if (viewType != 1) {
            setupClickListeners(holder, rootView);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening details needs the listener to be the podcast list fragment,
                    // otherwise the tap does nothing. holder.flags lets the details screen tell
                    // whether the podcast is subscribed.
                    if (!(listener instanceof PodcastListFragment))
                        return;
                    ((PodcastListFragment)listener).openPodcastDetails(holder.getItemId(),
                            holder.title.getText().toString(), holder.thumbnailKey,
                            holder.description, holder.flags, holder.thumbnail);
                }
            });

            // The toggle handles taps only without counts; in counts mode it is hidden and the
            // icon is shown instead.
            if (!showCounts) {
                holder.subscribeToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!(listener instanceof Fragment))
                            return;
                        Fragment fragment = (Fragment)listener;
                        // The null check covers a fragment that is no longer attached to an
                        // activity.
                        PodcastBaseActivity activity = (PodcastBaseActivity)fragment.getActivity();
                        if (activity == null)
                            return;

                        final long id = holder.getItemId();
                        // A checked state subscribes to the podcast. An unchecked state is
                        // set back to checked, so the row still shows as subscribed while
                        // confirmUnsubscribe runs.
                        if (holder.subscribeToggle.isChecked()) {
                            activity.subscribe(id);
                        }
                        else {
                            holder.subscribeToggle.setChecked(true);
                            activity.confirmUnsubscribe(id, holder.title.getText().toString());
                        }
                    }
                });
            }
            else {
                holder.subscribeToggle.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.VISIBLE);
            }
        }

        return holder;
    }

    public void bindItem(final PodcastViewHolder holder, final int position) {
        // The footer position equals the cursor row count; with 20 rows the footer sits at
        // position 20 and nothing is bound to it.
        if (showFooter && (super.getItemCount() == position))
            return;
        super.onBindViewHolder(holder, position);
    }

    @Override
    public void bindViewHolder(PodcastViewHolder holder, final Cursor cursor) {
        super.bindViewHolder(holder, cursor);
        final Context context = holder.itemView.getContext().getApplicationContext();
        // Flags are rebuilt on each bind, with 0x2000 when unlistened episodes exist and 0x1000
        // when the subscription count is positive, so a recycled holder never keeps the previous
        // row's bits.
        holder.flags = 0;
        holder.title.setText(cursor.getString(titleColumn));

        if (showCounts) {
            final int episodeCount = cursor.getInt(episodeCountColumn);
            final int unlistenedCount = cursor.getInt(unlistenedCountColumn);
            if (unlistenedCount > 0)
                holder.flags |= 0x2000;

            final Resources res = context.getResources();
            // For example, 12 episodes with 3 unlistened gives the episodes plural text followed
            // by the unlistened plural text in parentheses; with 0 unlistened only the first part
            // shows.
            String subtitle = res.getQuantityString(R.plurals.episodes, episodeCount, episodeCount);
            if (unlistenedCount > 0) {
                subtitle = String.format("%s (%s)", subtitle, res.getQuantityString(
                        R.plurals.unlistened_episodes, unlistenedCount, unlistenedCount));
            }

            holder.subtitle.setText(subtitle);

            final int newEpisodeCount = cursor.getInt(newCountColumn);
            // The badge is hidden when the count is zero, so only rows with new episodes show a
            // number.
            holder.newCountView.setVisibility(newEpisodeCount > 0 ? View.VISIBLE : View.GONE);
            if (newEpisodeCount > 0)
                holder.newCountView.setText(String.valueOf(newEpisodeCount));
        }
        else {
            holder.subtitle.setText(cursor.getString(authorColumn));
        }

        boolean subscribed = cursor.getInt(subscriptionCountColumn) > 0;
        if (subscribed)
            holder.flags |= 0x1000;
        // Each bind resets the toggle from the cursor, replacing any state left by an earlier tap.
        holder.subscribeToggle.setChecked(subscribed);
        holder.description = cursor.getString(descriptionColumn);

        final String artworkPath = cursor.getString(artworkPathColumn);
        if (artworkPath == null) {
            setThumbnail(holder, placeholderArtwork);
        }
        else {
            // The path is turned into a file URI that serves as the artwork cache key; a cache hit
            // is shown at once without loading.
            final String artworkUri = "file://" + artworkPath;
            final RefCountedBitmapDrawable artDrawable = ArtworkCache.getInstance().get(artworkUri, 0);
            if (artDrawable != null) {
                setThumbnail(holder, artDrawable);
            }
            else {
                // The position at bind time is kept so the callback can tell whether the holder
                // was rebound to another row before the load finished.
                final int position = holder.getPosition();
                holder.imageLoader = ArtworkCache.getInstance().load(artworkUri, 0, new ArtworkLoadCallback() {
                    @Override
                    public void onLoaded(final RefCountedBitmapDrawable val) {
                        if (val == null) {
                            // a holder rebound to another row meanwhile is left alone
                            if (holder.getPosition() == position)
                                setThumbnail(holder, placeholderArtwork);
                        }
                        else {
                            if (holder.getPosition() != position) {
                                // A loaded drawable that will not be shown is marked not in use
                                // instead of being displayed.
                                val.setInUse(false);
                            }
                            else {
                                // Starting at alpha 0 and animating to 1 over 100 ms fades the
                                // artwork in once it arrives.
                                holder.thumbnail.setAlpha(0.0f);
                                setThumbnail(holder, val);
                                holder.thumbnail.animate().alpha(1.0f).setDuration(100);
                            }
                        }
                    }
                });
            }
        }
    }

    public void setShowFooter(final boolean show, final boolean update) {
        // Repeated calls with the same value return here, so RecyclerView never gets a duplicate
        // insert or remove.
        if (showFooter == show)
            return;

        showFooter = show;
        // With update false the count changes without notifying RecyclerView; the fragment does
        // this while it handles a new cursor.
        if (!update)
            return;

        // The cursor row count is also the footer's index, because the footer comes right after
        // the last row.
        final int ndx = super.getItemCount(); // adapter will have an extra item at end
        if (!showFooter)
            notifyItemRemoved(ndx); // delete footer
        else
            notifyItemInserted(ndx); // insert footer
    }

    /**
     * raw true gives the cursor rows only and false includes the footer; the fragment uses the raw
     * count as the offset of the next page.
     */
    public int getDataCount(final boolean raw) {
        return raw ? super.getItemCount() : getItemCount();
    }

    @Override
    public int getItemCount() {
        return super.getItemCount() + (showFooter ? 1 : 0);
    }

    @Override
    public long getItemId(final int position) {
        if (showFooter && (super.getItemCount() == position))
            return Integer.MAX_VALUE;
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is type 1 and every cursor row type 0, matching the layouts chosen in
        // createItemViewHolder.
        if (showFooter && (super.getItemCount() == position))
            return 1;
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PodcastCursorAdapter.PodcastViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}
