/*
 * Binds artist rows from a cursor into selectable list items with a name, an album or song count,
 * artwork and colors taken from the artwork. swapCursorWithSort caches column indices, including
 * the vibrant color, before bindViewHolder uses them for each row. The color sets the ripple and,
 * unless colored text is turned off, the title and subtitle colors. Artwork follows the
 * cache-or-async-load path, and late results are applied only while the holder still shows its
 * original row.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class ArtistListAdapter extends SelectableAdapter {

    /**
     * All indices start at -1 and stay -1 for a column the swapped cursor lacks.
     */
    private int artistNameColumn = -1;
    private int albumCountColumn = -1;
    private int mediaCountColumn = -1;
    private int artworkPathColumn = -1;
    private int artworkColorColumn = -1;
    private String unknownArtistName = null;
    private Drawable defaultArtwork = null;

    public ArtistListAdapter(Context context, ItemListener listener) {
        super(context, listener);
        unknownArtistName = context.getString(R.string.media_unknown_artist);
        defaultArtwork = ArtworkCache.getInstance().getDefaultArtistArtwork();
    }

    @Override
    protected String[] getSortableColumns() {
        return ArtistsBaseFragment.DEFAULT_PROJECTION;
    }

    @Override
    public Cursor swapCursorWithSort(Cursor cursor, String sorting) {
        // The indices are refreshed for each non-null cursor, and a null cursor keeps the old
        // ones. The inherited source-type and pinned indices are set here for the base class.
        if (cursor != null) {
            artistNameColumn = cursor.getColumnIndex("ArtistName");
            albumCountColumn = cursor.getColumnIndex("AlbumCount");
            mediaCountColumn = cursor.getColumnIndex("MediaCount");
            artworkPathColumn = cursor.getColumnIndex("ArtworkLocalPath");
            artworkColorColumn = cursor.getColumnIndex("ArtworkVibrantColor");
            sourceTypeColumnIndex = cursor.getColumnIndex("MaxSourceType");
            pinnedColumnIndex = cursor.getColumnIndex("Pinned");
        }
        return super.swapCursorWithSort(cursor, sorting);
    }

    @Override
    public void bindViewHolder(final SelectableViewHolder holder, Cursor cursor) {
        super.bindViewHolder(holder, cursor);

        String title = cursor.getString(artistNameColumn);
        if ("<unknown>".equals(title)) {
            title = unknownArtistName;
        }
        String subtitle = null;
        // AlbumCount is projected only for album artists and MediaCount otherwise, so the index
        // that exists decides the subtitle, which is null if neither does.
        if (albumCountColumn != -1) {
            int albumCount = cursor.getInt(albumCountColumn);
            subtitle = String.format(context.getResources().getQuantityString(R.plurals.numAlbums, albumCount), albumCount);
        }
        else if (mediaCountColumn != -1) {
            int mediaCount = cursor.getInt(mediaCountColumn);
            subtitle = String.format(context.getResources().getQuantityString(R.plurals.numSongs, mediaCount), mediaCount);
        }
        holder.title.setText(title);
        holder.subtitle.setText(subtitle);

        // A null vibrant color falls back to black, and black later also stands for having no
        // artwork color.
        int artworkColor = Color.BLACK;
        if (!cursor.isNull(artworkColorColumn)) {
            artworkColor = cursor.getInt(artworkColorColumn);
        }
        holder.setRippleColor(artworkColor);

        // The colored-text preference is read through the application context of the item view.
        Context appContext = holder.itemView.getContext().getApplicationContext();
        if (!AllPlayAvailability.isColoredTextDisabled(appContext)) {
            int titleColor = Color.BLACK;
            // With a real artwork color, the title gets a contrasting text color and the subtitle
            // is painted in the artwork color itself, e.g. a dark vibrant color would pair with
            // whatever contrast color ColorUtils picks.
            if (artworkColor != Color.BLACK) {
                titleColor = ColorUtils.getContrastingTextColor(artworkColor);
            }
            holder.title.setTextColor(titleColor);
            holder.subtitle.setTextColor(artworkColor);
        }

        String artworkPath = cursor.getString(artworkPathColumn);
        if (artworkPath != null) {
            String artworkUri = "file://" + artworkPath;
            RefCountedBitmapDrawable refCountedBitmap =
                    ArtworkCache.getInstance().get(artworkUri, 0);
            if (refCountedBitmap != null) {
                setThumbnail(holder, refCountedBitmap);
            }
            else {
                // The bind-time position lets the callback notice that the holder was recycled for
                // another row while loading.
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
                            // A result for a row that is no longer shown gives up its in-use
                            // count, so the bitmap can go back to the pool.
                            refCountedBitmap.setInUse(false);
                        }
                        else {
                            // Asynchronously loaded artwork fades in from alpha 0 to 1 over 100
                            // ms, while cached artwork does not animate.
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
