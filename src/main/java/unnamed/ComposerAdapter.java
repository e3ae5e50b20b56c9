/*
 * Binds cursor rows into ArtListItem holders that show a name, a subtitle of folder and media
 * counts, and a pinned flag. swapCursor looks up column indexes by name whenever a non-null cursor
 * arrives, and bindViewHolder reads through them, so a cursor must be swapped in before binding.
 * Click handlers are attached once per holder in createHolder. They report the holder's item id
 * negated, together with the displayed title, and overflow clicks also pass the icon view and the
 * flags set during binding.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Binds folder rows into art list items. Ids are reported to the listener negated.
 */
public class ComposerAdapter extends CursorRecyclerAdapter<ArtListItem.ViewHolder> {
    public interface ComposerItemListener {
        void onItemClick(long id, String name);
        void onOverflowClick(long id, String name, View anchorView, int itemFlags);
    }

    /**
     * -1 until a cursor is swapped in; getColumnIndex also returns -1 for a column the cursor
     * lacks.
     */
    private int nameColumn = -1;
    private int pinnedColumn = -1;
    private int folderCountColumn = -1;
    private int mediaCountColumn = -1;
    private ComposerItemListener listener = null;

    /**
     * Loaded on the first holder creation and then shared by every holder as its thumbnail.
     */
    private Drawable defaultIcon = null;

    public ComposerAdapter(Context context, ComposerItemListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = super.swapCursor(newCursor);
        // A null cursor leaves the previous indexes in place.
        if (newCursor != null) {
            this.nameColumn = newCursor.getColumnIndex("Name");
            this.pinnedColumn = newCursor.getColumnIndex("Pinned");
            this.folderCountColumn = newCursor.getColumnIndex("FolderCount");
            this.mediaCountColumn = newCursor.getColumnIndex("MediaCount");
        }
        return old;
    }

    public ArtListItem.ViewHolder createHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        if (this.defaultIcon == null) {
            this.defaultIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.artist, context.getTheme());
        }

        View root = LayoutInflater.from(context).inflate(R.layout.list_item_art, parent, false);
        final ArtListItem.ViewHolder holder = new ArtListItem.ViewHolder(root);
        holder.thumbnail.setImageDrawable(this.defaultIcon);
        holder.thumbnail.setVisibility(View.VISIBLE);

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ComposerAdapter.this.listener != null) {
                    // The id is negated, so row id 12 is reported as -12.
                    ComposerAdapter.this.listener.onItemClick((holder.getItemId() * -1L),
                            holder.title.getText().toString());
                }
            }
        });

        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // flags are read at click time, so they reflect the latest binding of a
                    // recycled holder.
                    listener.onOverflowClick((holder.getItemId() * -1L),
                            holder.title.getText().toString(),
                            holder.iconView, holder.flags);
                }
            }
        });

        return holder;
    }

    @Override
    public void bindViewHolder(ArtListItem.ViewHolder holder, Cursor cursor) {
        holder.title.setText(cursor.getString(this.nameColumn));

        int folderCount = cursor.getInt(folderCountColumn);
        int mediaCount = cursor.getInt(mediaCountColumn);
        StringBuilder subtitle = new StringBuilder();
        // Folder text and media text are joined by ", " only when both counts are positive; with
        // both at 0 the subtitle is empty.
        if (folderCount > 0) {
            subtitle.append(this.context.getResources().getQuantityString(R.plurals.folder_count,
                    folderCount, folderCount));
        }
        if (mediaCount > 0) {
            if (subtitle.length() > 0) {
                subtitle.append(", ");
            }
            subtitle.append(this.context.getResources().getQuantityString(R.plurals.numSongs,
                    mediaCount, mediaCount));
        }
        holder.subtitle.setText(subtitle.toString());

        // Reset on every bind because holders are recycled; otherwise a pinned row's bit would
        // carry over to the next row.
        holder.flags = 0;
        // A null Pinned value counts as not pinned.
        if (!cursor.isNull(this.pinnedColumn) && cursor.getInt(this.pinnedColumn) == 1) {
            // pinned
            holder.flags |= 4;
        }
    }

    @Override
    public ArtListItem.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
