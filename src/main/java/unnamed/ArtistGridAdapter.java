/*
 * Shows artist rows from a cursor as grid cells with a name, a count subtitle and artwork.
 * swapCursorWithSort caches column indices for each new cursor, and bindViewHolder reads rows
 * through those indices. Artwork is taken from ArtworkCache when cached, otherwise it is loaded
 * asynchronously and applied only if the holder still shows the row it was bound for.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

public class ArtistGridAdapter extends AnimatedCursorAdapter {

    /**
     * Each index is -1 until a cursor arrives, or when the cursor has no such column.
     */
    private int artistNameColumn = -1;
    private int albumCountColumn = -1;
    private int mediaCountColumn = -1;
    private int artworkPathColumn = -1;
    private String unknownArtistName = null;
    private Drawable defaultArtwork = null;

    public ArtistGridAdapter(Context context, ItemListener listener) {
        super(context, listener, true);
        unknownArtistName = context.getString(R.string.media_unknown_artist);
        defaultArtwork = ArtworkCache.getInstance().getDefaultArtistGridArtwork();
    }

    @Override
    protected String[] getSortableColumns() {
        return ArtistsBaseFragment.DEFAULT_PROJECTION;
    }

    @Override
    public Cursor swapCursorWithSort(Cursor cursor, String sorting) {
        // A null cursor leaves the previous indices unchanged. The source-type and pinned fields
        // are inherited and are set here for the base class.
        if (cursor != null) {
            artistNameColumn = cursor.getColumnIndex("ArtistName");
            albumCountColumn = cursor.getColumnIndex("AlbumCount");
            mediaCountColumn = cursor.getColumnIndex("MediaCount");
            artworkPathColumn = cursor.getColumnIndex("ArtworkLocalPath");
            sourceTypeColumnIndex = cursor.getColumnIndex("MaxSourceType");
            pinnedColumnIndex = cursor.getColumnIndex("Pinned");
        }
        return super.swapCursorWithSort(cursor, sorting);
    }

    @Override
    public void bindViewHolder(final ViewHolder holder, Cursor cursor) {
        super.bindViewHolder(holder, cursor);

        final String artworkPath = cursor.getString(artworkPathColumn);
        final String title = cursor.getString(artistNameColumn);

        String subtitle = null;
        // The artist loader projects AlbumCount only in album-artist mode and MediaCount
        // otherwise, so whichever index exists picks the subtitle, and with neither the subtitle
        // stays null.
        if (albumCountColumn != -1) {
            int albumCount = cursor.getInt(albumCountColumn);
            subtitle = String.format(context.getResources().getQuantityString(R.plurals.numAlbums, albumCount), albumCount);
        }
        else if (mediaCountColumn != -1) {
            int mediaCount = cursor.getInt(mediaCountColumn);
            subtitle = String.format(context.getResources().getQuantityString(R.plurals.numSongs, mediaCount), mediaCount);
        }
        holder.title.setText("<unknown>".equals(title) ? unknownArtistName : title);
        holder.subtitle.setText(subtitle);

        if (artworkPath != null) {
            String artworkUri = "file://" + artworkPath;
            RefCountedBitmapDrawable refCountedBitmap =
                    ArtworkCache.getInstance().get(artworkUri, 0);
            if (refCountedBitmap != null) {
                setThumbnail(holder, refCountedBitmap);
            }
            else {
                // The position is captured so the callback can detect that the holder was rebound
                // to another row before loading finished.
                final int position = holder.getPosition();
                ArtworkCache.getInstance().load(artworkUri, 0, new ArtworkLoadCallback() {
                    @Override
                    public void onLoaded(RefCountedBitmapDrawable refCountedBitmap) {
                        if (refCountedBitmap == null) {
                            // a holder rebound to another row meanwhile is left alone
                            if (holder.getPosition() == position)
                                setThumbnail(holder, defaultArtwork);
                        }
                        else if (holder.getPosition() != position) {
                            // The bitmap arrived for a row no longer shown, so its in-use count is
                            // released instead of being displayed.
                            refCountedBitmap.setInUse(false);
                        }
                        else {
                            // Freshly loaded artwork fades from alpha 0 to 1 over 100 ms, while
                            // cached artwork shows immediately.
                            holder.thumbnail.setAlpha(0.f);
                            setThumbnail(holder, refCountedBitmap);
                            holder.thumbnail.animate().alpha(1.f).setDuration(100);
                        }
                    }
                });
            }
        }
        else {
            setThumbnail(holder, defaultArtwork);
        }
    }
}
