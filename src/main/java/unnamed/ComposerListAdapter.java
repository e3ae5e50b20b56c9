/*
 * Binds composer rows from a cursor into list items that show the name plus album and song counts.
 * swapCursorWithSort looks up column positions each time a new cursor arrives, and bindViewHolder
 * reads rows by those cached positions, so every cursor must pass through swapCursorWithSort
 * before it is bound.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.doubleTwist.providers.NGMediaStore.ComposerColumns;

public class ComposerListAdapter extends AnimatedCursorAdapter {

    public ComposerListAdapter(Context context, ItemListener listener) {
        super(context, listener);
        unknownLabel = context.getString(R.string.unknownName);
    }

    /**
     * This list doubles as the set of sortable columns returned by getSortableColumns.
     */
    public static final String[] PROJECTION = new String[] {
        ComposerColumns.NAME,
    };

    @Override
    protected String[] getSortableColumns() {
        return PROJECTION;
    }

    private String unknownLabel = null;
    private int composerNameColumn = -1, mediaCountColumn = -1, albumCountColumn = -1;

    @Override
    public Cursor swapCursorWithSort(Cursor c, String sortString) {
        if (c != null) {
            // The indexes stay -1 until a cursor arrives, and also for any column the cursor
            // lacks.
            composerNameColumn = c.getColumnIndex("ComposerName");
            mediaCountColumn = c.getColumnIndex("MediaCount");
            albumCountColumn = c.getColumnIndex("AlbumCount");
            sourceTypeColumnIndex = c.getColumnIndex("MaxSourceType");
            pinnedColumnIndex = c.getColumnIndex("Pinned");
        }
        return super.swapCursorWithSort(c, sortString);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, Cursor cursor) {
        super.bindViewHolder(holder, cursor);

        String name = cursor.getString(composerNameColumn);
        if ("<unknown>".equals(name))
            // replace fake composer string with localized version
            name = unknownLabel;

        // Each count picks its plural form from the resources, and the two strings are combined as
        // "albums (songs)".
        int albums = cursor.getInt(albumCountColumn);
        String albumString = context.getResources().getQuantityString(
                R.plurals.numAlbums, albums, albums);
        int songs = cursor.getInt(mediaCountColumn);
        String songString = context.getResources().getQuantityString(
                R.plurals.numSongs, songs, songs);

        holder.title.setText(name);
        holder.subtitle.setText(String.format("%s (%s)", albumString, songString));
    }

}
