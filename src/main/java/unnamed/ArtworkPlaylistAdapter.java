/*
 * Binds playlist rows that show a name and an artwork thumbnail, with the subtitle hidden.
 * swapCursorWithSort records the column indices that bindViewHolder reads, so a cursor must be
 * swapped in before any row is bound. Artwork comes from the shared ArtworkCache. A cached
 * drawable is shown at once. Otherwise an asynchronous load starts, and its callback applies the
 * result only if the holder is still at the position it had when the load began.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public class ArtworkPlaylistAdapter extends SelectableAdapter {

    /**
     * Shown when a row has no artwork path or its load fails; fetched once from the cache in the
     * constructor.
     */
    private Drawable defaultArtwork = null;
    /**
     * Stays at -1 until the first non-null cursor is swapped in, after which it holds that
     * cursor's Name index.
     */
    private int nameColumn = -1;
    private int artworkColumn = -1;

    public ArtworkPlaylistAdapter(Context context, final BaseItemAdapter.ItemListener itemListener) {
        super(context, itemListener);

        defaultArtwork = ArtworkCache.getInstance().getDefaultArtwork();
    }

    @Override
    public Cursor swapCursorWithSort(Cursor cursor, String sort) {
        // Column indices are refreshed only for a non-null cursor. A null swap keeps the previous
        // indices. pinnedColumnIndex is pointed at Pinned.
        if (cursor != null) {
            nameColumn = cursor.getColumnIndex("Name");
            artworkColumn = cursor.getColumnIndex("ArtworkLocalPath");
            pinnedColumnIndex = cursor.getColumnIndex("Pinned");
        }

        return super.swapCursorWithSort(cursor, sort);
    }

    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SelectableViewHolder holder = super.onCreateViewHolder(parent, viewType);
        // Each created holder has its subtitle hidden, since these rows show only the title and
        // artwork.
        holder.subtitle.setVisibility(View.GONE);
        return holder;
    }

    @Override
    public void bindViewHolder(final SelectableViewHolder holder, Cursor cursor) {
        super.bindViewHolder(holder, cursor);

        String name = cursor.getString(nameColumn);

        holder.title.setText(name);

        String artworkPath = cursor.getString(artworkColumn);

        // A null path means the playlist has no artwork; the else branch shows the default
        // drawable without any load.
        if (artworkPath != null) {
            // The ripple is white over real artwork and black over the default drawable.
            holder.setRippleColor(Color.WHITE);

            // The cache is keyed by URI, so the local path becomes a file URI, and the same key is
            // used for get and load.
            final String artworkUri = "file://" + artworkPath;
            RefCountedBitmapDrawable bd =
                    ArtworkCache.getInstance().get(artworkUri, 0);
            if (bd != null) {
                setThumbnail(holder, bd);
                // On a cache hit no load is started.
                return;
            }

            // The position is captured now so the callback can tell whether the holder was rebound
            // to another row before the load finished.
            final int position = holder.getPosition();

            ArtworkLoadCallback loadCallback = new ArtworkLoadCallback() {
                @Override
                public void onLoaded(RefCountedBitmapDrawable result) {
                    if (result == null) {
                        // a failed load leaves a holder recycled for another row alone
                        if (holder.getPosition() == position)
                            setThumbnail(holder, defaultArtwork);
                    } else if (holder.getPosition() != position) {
                        // the holder was recycled for another row meanwhile
                        result.setInUse(false);
                    } else {
                        setThumbnail(holder, result);
                    }
                }
            };

            // The value returned by load is not kept; the result arrives only through
            // loadCallback.
            ArtworkCache.getInstance().load(artworkUri, 0, loadCallback);
        } else {
            holder.setRippleColor(Color.BLACK);
            setThumbnail(holder, defaultArtwork);
        }
    }
}
