/*
 * Shows album rows from a media cursor as grid cells with a title, the artist plus a track count,
 * and artwork. swapCursorWithSort caches the column indices, and bindViewHolder reads every row
 * through them, so a cursor must be swapped in before any row binds. Artwork comes from the shared
 * ArtworkCache: right away when it is cached, otherwise through an asynchronous load whose
 * callback checks that the holder still shows the same row.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

public class AlbumGridAdapter extends AnimatedCursorAdapter {

    /**
     * These indices stay -1 until a cursor is swapped in, and getColumnIndex also gives -1 for a
     * column the cursor lacks.
     */
    private int albumNameColumn = -1;
    private int artistNameColumn = -1;
    private int mediaCountColumn = -1;
    private int artworkPathColumn = -1;
    private String unknownArtistName = null;
    private String unknownAlbumName = null;
    private Drawable defaultArtwork = null;

    public AlbumGridAdapter(Context context, ItemListener listener) {
        super(context, listener, true);
        unknownAlbumName = context.getString(R.string.media_unknown_album);
        unknownArtistName = context.getString(R.string.media_unknown_artist);
        defaultArtwork = ArtworkCache.getInstance().getDefaultAlbumArtwork();
    }

    @Override
    protected String[] getSortableColumns() {
        return MediaListFragment.SORTABLE_COLUMNS;
    }

    @Override
    public Cursor swapCursorWithSort(Cursor cursor, String sorting) {
        // Indices are looked up once per cursor instead of on every bind, and a null cursor keeps
        // the previous indices. The source-type and pinned indices are inherited fields that are
        // filled in here for the base class.
        if (cursor != null) {
            albumNameColumn = cursor.getColumnIndex("AlbumName");
            artistNameColumn = cursor.getColumnIndex("ArtistName");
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

        String title = cursor.getString(albumNameColumn);
        // The stored marker "<unknown>" is replaced by the localized unknown-album text.
        if ("<unknown>".equals(title)) {
            title = unknownAlbumName;
        }
        String artist = cursor.getString(artistNameColumn);
        if ("<unknown>".equals(artist)) {
            artist = unknownArtistName;
        }

        int mediaCount = cursor.getInt(mediaCountColumn);
        String mediaQuantity = context.getResources().getQuantityString(R.plurals.numSongs, mediaCount);
        holder.title.setText(title);
        // If the plural resource formats a count of 3 as "3 songs", the subtitle reads "Artist (3
        // songs)".
        holder.subtitle.setText(String.format("%s (%s)", artist, String.format(mediaQuantity, mediaCount)));
        String artworkPath = cursor.getString(artworkPathColumn);
        if (artworkPath != null) {
            String artworkUri = "file://" + artworkPath;
            RefCountedBitmapDrawable refCountedBitmap =
                    ArtworkCache.getInstance().get(artworkUri, 0);
            if (refCountedBitmap != null) {
                setThumbnail(holder, refCountedBitmap);
            }
            else {
                // The position at bind time is captured so the callback can tell whether this
                // reused holder has since been bound to another row.
                final int position = holder.getPosition();
                holder.imageLoader = ArtworkCache.getInstance().load(artworkUri, 0, new ArtworkLoadCallback() {
                    @Override
                    public void onLoaded(RefCountedBitmapDrawable refCountedBitmap) {
                        if (refCountedBitmap == null) {
                            // a holder rebound to another row meanwhile is left alone
                            if (holder.getPosition() == position)
                                setThumbnail(holder, defaultArtwork);
                        }
                        else if (holder.getPosition() != position) {
                            // The holder has moved on, so the delivered drawable's in-use count is
                            // dropped, which lets its bitmap return to the pool once nothing else
                            // holds it.
                            refCountedBitmap.setInUse(false);
                        }
                        else {
                            // Only artwork that arrives asynchronously fades in, from alpha 0 to 1
                            // over 100 ms, while cache hits appear at once.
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
