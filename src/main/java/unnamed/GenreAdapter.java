/*
 * Binds genre rows: the name as title, with the literal "<unknown>" replaced by a localized label,
 * and a subtitle of album and song counts in plural-aware wording.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.doubleTwist.providers.NGMediaStore;

public class GenreAdapter extends AnimatedCursorAdapter {
    public GenreAdapter(Context context, BaseItemAdapter.ItemListener listener) {
        super(context, listener);
        unknownLabel = context.getString(R.string.unknown);
    }

    /**
     * Field initializers run before the constructor body, so this null does not overwrite the
     * label set there.
     */
    private String unknownLabel = null;

    @Override
    protected String[] getSortableColumns() {
        return projection;
    }

    // sort orders whose column gets added to the query projection
    public static final String[] projection = {NGMediaStore.Genre.DEFAULT_SORT_ORDER};

    private int nameColumn = -1;
    private int mediaCountColumn = -1;
    private int albumCountColumn = -1;

    /**
     * Caches column indices once per new cursor, with -1 for a missing column; a null cursor keeps
     * the old indices. The indices are set before the base class receives the cursor.
     */
    @Override
    public Cursor swapCursorWithSort(Cursor cursor, String sortMethod) {
        if (cursor != null) {
            nameColumn = cursor.getColumnIndex("GenreName");
            mediaCountColumn = cursor.getColumnIndex("MediaCount");
            albumCountColumn = cursor.getColumnIndex("AlbumCount");
            sourceTypeColumnIndex = cursor.getColumnIndex("MaxSourceType");
            pinnedColumnIndex = cursor.getColumnIndex("Pinned");
        }
        return super.swapCursorWithSort(cursor, sortMethod);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, Cursor cursor) {
        super.bindViewHolder(holder, cursor);
        String name = cursor.getString(nameColumn);
        if ("<unknown>".equals(name)) {
            name = unknownLabel;
        }

        int albumCount = cursor.getInt(albumCountColumn);
        // Each count picks its wording from the plural resource by quantity and also fills the
        // number into the text.
        String albumCountString = context.getResources().getQuantityString(
                R.plurals.numAlbums, albumCount, albumCount);

        int mediaCount = cursor.getInt(mediaCountColumn);
        String mediaCountString = context.getResources().getQuantityString(
                R.plurals.numSongs, mediaCount, mediaCount);

        holder.title.setText(name);
        holder.subtitle.setText(String.format("%s (%s)", albumCountString, mediaCountString));
    }

}
