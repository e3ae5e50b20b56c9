/*
 * Binds playlist rows with a name, an artwork thumbnail and a subtitle giving the song count and
 * total duration. swapCursorWithSort records the column indices and owns a background
 * HandlerThread, which starts with the first non-null cursor and quits when null is swapped in.
 * bindViewHolder posts a count-and-duration query to that thread for each bound row. The result
 * returns through uiHandler and is applied only if the holder still shows the same item id.
 * Artwork is taken from ArtworkCache or loaded asynchronously, and the loader is stored on the
 * holder.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.doubleTwist.providers.NGMediaStore;

public class CountPlaylistAdapter extends AnimatedCursorAdapter {

    private Drawable defaultArtwork = null;
    private int nameColumn = -1;
    private int artworkColumn = -1;

    /**
     * Exists only while a non-null cursor is in place; bindViewHolder posts its subtitle queries
     * through workerHandler on this thread.
     */
    private HandlerThread workerThread = null;
    private Handler workerHandler = null;
    private Handler uiHandler = null;

    public CountPlaylistAdapter(Context context, final BaseItemAdapter.ItemListener itemListener) {
        super(context, itemListener, true);

        defaultArtwork = ArtworkCache.getInstance().getDefaultArtwork();

        // new Handler() binds to the looper of the thread running the constructor, and subtitle
        // text is posted back there.
        uiHandler = new Handler();
    }

    @Override
    public Cursor swapCursorWithSort(Cursor cursor, String sort) {
        if (cursor != null) {
            nameColumn = cursor.getColumnIndex("Name");
            artworkColumn = cursor.getColumnIndex("ArtworkLocalPath");
            pinnedColumnIndex = cursor.getColumnIndex("Pinned");

            // At most one worker thread exists at a time; later non-null swaps reuse it.
            if (workerThread == null) {
                workerThread = new HandlerThread("PlaylistsListAdapter");
                workerThread.start();
                workerHandler = new Handler(workerThread.getLooper());
            }
        } else if (workerThread != null) {
            workerHandler = null;
            workerThread.quit();
            workerThread = null;
        }

        return super.swapCursorWithSort(cursor, sort);
    }

    @Override
    public void bindViewHolder(final ViewHolder holder, Cursor cursor) {
        super.bindViewHolder(holder, cursor);

        // The item id, not the position, identifies the row for the asynchronous subtitle update.
        final long itemId = holder.getItemId();

        String name = cursor.getString(nameColumn);
        holder.title.setText(name);

        // The subtitle tag holds the item id whose count was last applied. If it differs, the
        // holder last showed another playlist, so a zero-song placeholder replaces the stale text
        // until the query returns. If it matches, the earlier text stays.
        Long tag = (Long)holder.subtitle.getTag();
        if (tag == null || tag != itemId) {
            final Resources res = context.getResources();
            // Uses the plural form for 0, with 0 filled in.
            String message = String.format(res.getQuantityString(R.plurals.numSongs, 0), 0);
            holder.subtitle.setText(message);
        }

        // Track count and total duration are queried on the worker thread
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The projection aggregates over the playlist's members, so the result is one row:
                // the count in column 0 and the summed Duration in column 1.
                Uri tracksUri = NGMediaStore.Playlists.Members.getContentUri(itemId);
                ContentResolver resolver = context.getContentResolver();

                Cursor cursor = null;

                try {
                    String[] projection = new String[] {
                            "COUNT(*)",
                            "SUM(Duration)"
                    };

                    cursor = resolver.query(tracksUri, projection, null, null, null);
                    if (cursor != null) {
                        // If the query yields no row, nothing is posted and the subtitle keeps its
                        // placeholder or earlier text.
                        if (cursor.moveToNext()) {
                            final int numTracks = cursor.getInt(0);

                            final Resources res = context.getResources();
                            String message = String.format(res.getQuantityString(R.plurals.numSongs, numTracks), numTracks);

                            // Duration is appended only for a non-empty playlist. For example, 12
                            // tracks give the plural message for 12 followed by the formatted
                            // total in parentheses.
                            if (numTracks > 0) {
                                final long totalDuration = cursor.getLong(1);
                                message = String.format("%s (%s)",
                                        message,
                                        DurationFormatter.format(totalDuration, false));
                            }

                            // A final copy is needed because message is reassigned, and the
                            // anonymous Runnable can capture only effectively final locals.
                            final String messageToUse = message;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The holder may have been rebound to another playlist while
                                    // the query ran; in that case the result is dropped.
                                    if (holder.getItemId() != itemId) {
                                        return;
                                    }
                                    holder.subtitle.setText(messageToUse);
                                    // Records which item the text belongs to, so rebinding the
                                    // same item keeps it instead of resetting to the placeholder.
                                    holder.subtitle.setTag(itemId);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // A failing query is only logged; the subtitle keeps whatever it showed.
                    Log.e("PlaylistsListAdapter", "collection query error", e);
                } finally {
                    // The cursor is closed whether the query succeeded or threw.
                    IoUtils.close(cursor);
                }
            }
        });

        // Artwork is handled after the subtitle query is posted, so the early return on a cache
        // hit does not skip the count.
        String artworkPath = cursor.getString(artworkColumn);
        if (artworkPath != null) {
            final String artworkUri = "file://" + artworkPath;
            RefCountedBitmapDrawable bd =
                    ArtworkCache.getInstance().get(artworkUri, 0);
            if (bd != null) {
                setThumbnail(holder, bd);
                return;
            }

            // Captured so the load callback can discard a result that arrives after the holder
            // moved to another position.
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

            // The loader returned by load is stored on the holder.
            holder.imageLoader = ArtworkCache.getInstance().load(artworkUri, 0, loadCallback);
        } else {
            setThumbnail(holder, defaultArtwork);
        }
    }
}
