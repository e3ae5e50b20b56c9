/*
 * Binds song rows from a cursor into list holders: title, artist, an optional track number, a
 * now-playing marker and, when simple animations are on, artwork fetched through ArtworkCache.
 * swapCursorWithSort looks up the column indexes once for each new cursor, and bindViewHolder then
 * reads through them, so a cursor has to be swapped in before any row is bound. With a collection
 * id set, rows are playlist entries: the playing marker compares MediaId rather than the row id,
 * and moveItem rewrites PlayOrder values in one content provider batch. Sorting by duration turns
 * section names into formatted durations.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.doubleTwist.providers.NGMediaStore;

import java.util.ArrayList;

public class SongsAdapter extends AnimatedCursorAdapter implements ViewHolderBinder<AnimatedCursorAdapter.ViewHolder> {
	
	/**
	 * SongsFragment.onCreateLoader adds the leading sort column to the projection only when that
	 * column exactly matches one of these entries, so the adapter can read it.
	 */
	public static final String[] SORT_ORDERS = {
		NGMediaStore.Media.DEFAULT_SORT_ORDER,
		NGMediaStore.Media.ALTERNATE_SORT_ORDER,
		"Duration DESC",
		"Duration",
	};
	
	/**
	 * Returned by getSortableColumns as the columns the base adapter may sort and index on.
	 */
	public static final String[] PROJECTION = {
			NGMediaStore.Media.DEFAULT_SORT_ORDER,
			NGMediaStore.Media.ALTERNATE_SORT_ORDER,
	};
	
	private String unknownArtistName = null;
	private int titleColumn = -1;
	private int artistColumn = -1;
	private int localPathColumn = -1;
	private int mediaIdColumn = -1;
	private int durationColumn = -1;
	private int trackNumberColumn = -1;
	private int artworkPathColumn = -1;
	private int albumArtworkPathColumn = -1;
	/**
	 * Null for a plain media list; setCollectionId stores only non-negative ids.
	 */
	private Long collectionId = null;
	/**
	 * Compared with each row's media id in bindViewHolder to show the now-playing marker; -1 until
	 * set.
	 */
	private long playingId = -1L;
	/**
	 * Stays null unless simple animations are on, because artwork is only drawn in that mode.
	 */
	private Drawable defaultArtwork = null;

	public SongsAdapter(Context context, BaseItemAdapter.ItemListener listener, boolean simpleAnimations) {
		super(context, listener, simpleAnimations);
		defaultArtwork = null;
		// Stands in for the literal "<unknown>" artist value when rows are bound.
		unknownArtistName = context.getString(R.string.media_unknown_artist);
		if (simpleAnimations) {
			defaultArtwork = ArtworkCache.getInstance().getDefaultArtwork();
		}
	}
	
	@Override
	protected String[] getSortableColumns() {
		return PROJECTION;
	}

	@Override
	public Cursor swapCursorWithSort(Cursor cursor, String sortOrder) {
		Cursor oldCursor = super.swapCursorWithSort(cursor, sortOrder);
		// A null cursor leaves the previous column indexes in place.
		if (cursor != null) {
			titleColumn = cursor.getColumnIndex("Title");
			artistColumn = cursor.getColumnIndex("ArtistName");
			localPathColumn = cursor.getColumnIndex("LocalPath");
			sourceTypeColumnIndex = cursor.getColumnIndex("SourceType");
			pinnedColumnIndex = cursor.getColumnIndex("Pinned");
			trackNumberColumn = cursor.getColumnIndex("TrackNumber");
			// MediaId only exists in collection entry queries, so the collection id must be set
			// before the cursor is swapped in, as SongsFragment.handleCursor does.
			if (collectionId != null ) {
				mediaIdColumn = cursor.getColumnIndex("MediaId");
			}
			// The Duration index is only looked up when sorting by duration, which is the only
			// case where getSectionName reads it.
			if ("Duration".equals(sortColumn)) {
				durationColumn = cursor.getColumnIndex("Duration");
			}
			artworkPathColumn = cursor.getColumnIndex("ArtworkLocalPath");
			albumArtworkPathColumn = cursor.getColumnIndex("AlbumArtworkLocalPath");
		}
		return oldCursor;
		
	}
	
	@Override
	public String getSectionName(int position) {
		String sectionName = null;
		if (!"Duration".equals(sortColumn)) {
			sectionName = super.getSectionName(position);
		} else {
			Cursor c = getCursor();
			if (c != null && c.moveToPosition(position)) {
				// The value is divided by 1000 with truncation before formatting, e.g. 215400
				// becomes 215.
				long duration = c.getLong(durationColumn);
				sectionName = DurationFormatter.format(context, duration / 1000);
			}
		}
		return sectionName;
	}
	
	@Override
	protected boolean isCheckIconVisible() {
		// The check icon doubles as the drag handle, so it shows only for a real collection in
		// custom play order.
		if (collectionId != null && collectionId >= 0 && "PlayOrder".equals(sortKey)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isIndexed() {
		if (!"Duration".equals(sortColumn)) {
			return super.isIndexed();
		} else {
			return true;
		}
	}
	
	@Override
	public RowHolder getMoveRange(ViewHolder holder, int position) {
		return null;
	}
	
	@Override
	public boolean isDragHandleHit(ViewHolder holder, int position, int dragX, int dragY) {
		// A drag starts only when the touch lies left of the icon's right edge, e.g. an icon at x
		// 10 with width 48 accepts dragX below 58.
		View v = holder.checkIcon;
		if (v.getVisibility() == View.VISIBLE) {
			int viewWidth = v.getWidth();
			if (dragX < ViewUtils.getViewX(v) + viewWidth) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean canMoveItem(int fromPos, int toPos) {
		return true;
	}

	@Override
	public void moveItem(int fromPos, int toPos) {
		Log.d("SongsAdapter", "onMoveItem(fromPosition = " + fromPos + ", toPosition = " + toPos + ")");
		if (fromPos == toPos)
			return;

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// Needs a collection id, which holds because drags need the visible check icon and that
		// needs a collection.
		Uri entriesUri = NGMediaStore.Collections.Entries.getContentUri(collectionId);

		// update the moved item
		operations.add(ContentProviderOperation.newUpdate(entriesUri)
				.withSelection(BaseColumns._ID + "=?", new String[] { "" + getItemId(fromPos) })
				.withValue("PlayOrder", toPos).build());

		// Rows between the two positions shift one step toward the vacated slot. Moving 2 to 5
		// gives row 2 PlayOrder 5 and rows 3, 4, 5 the values 2, 3, 4. Moving 5 to 2 gives row 5
		// PlayOrder 2 and rows 4, 3, 2 the values 5, 4, 3. The ids come from the cursor as it was
		// before the move.
		if (toPos > fromPos) {
			for (int i = fromPos + 1; i <= toPos; i++) {
				operations.add(ContentProviderOperation.newUpdate(entriesUri)
						.withSelection(BaseColumns._ID + "=?", new String[] { "" + getItemId(i) })
						.withValue("PlayOrder", i - 1).build());
			}
		} else if (toPos < fromPos) {
			for (int i = fromPos - 1; i >= toPos; i--) {
				operations.add(ContentProviderOperation.newUpdate(entriesUri)
						.withSelection(BaseColumns._ID + "=?", new String[] { "" + getItemId(i) })
						.withValue("PlayOrder", i + 1).build());
			}
		}

		// update the date modified fields
		operations.add(ContentProviderOperation
				.newUpdate(NGMediaStore.Collections.getContentUri(collectionId))
				.withValue("DateModified", MediaIdUtils.getDateModified())
				.build());

		try {
			// All updates go in one batch; if it throws, the error is logged and notifyItemMoved
			// is skipped, so the list keeps its old order.
			context.getContentResolver().applyBatch(NGMediaStore.AUTHORITY, operations);
		} catch (Exception e) {
			Log.e("SongsAdapter", "applyBatch error", e);
			return;
		}
		notifyItemMoved(fromPos, toPos);
	}

	@Override
	public void bindViewHolder(ViewHolder holder, Cursor c) {
		super.bindViewHolder(holder, c);
		// Shown only when the query fetched TrackNumber (album views) and the value is not null;
		// the modulo keeps the last three digits, e.g. 2005 shows as 5.
		if (trackNumberColumn != -1 && !c.isNull(trackNumberColumn)) {
			holder.titleView.setVisibility(View.VISIBLE);
			int trackNumber = c.getInt(trackNumberColumn);
			holder.titleView.setText(String.valueOf(trackNumber % 1000));
		} else {
			holder.titleView.setVisibility(View.GONE);
		}
		long id;
		// Collection entry ids differ from media ids, so the media id is what gets compared with
		// playingId.
		if (collectionId != null ) {
			id = c.getLong(mediaIdColumn);
		} else {
			id = holder.getItemId();
		}
		holder.artwork.setVisibility(playingId == id ? View.VISIBLE	: View.GONE);
		String title = c.getString(titleColumn);
		String artist = c.getString(artistColumn);
		if ("<unknown>".equals(artist)) {
			artist = unknownArtistName;
		}
		// A non-null LocalPath sets bit 1 of the holder flags.
		boolean isAvailable = !c.isNull(localPathColumn);
		holder.title.setText(title);
		holder.subtitle.setText(artist);
		if (isAvailable) {
			// mark the item as locally available
			holder.flags |= 1;
		}
		// Without simple animations, bindViewHolder sets no thumbnail.
		if (!simpleAnimations) {
			return;
		}
		String artworkPath = null;
		// Track artwork wins over album artwork; with neither, the default artwork is shown.
		if (!c.isNull(artworkPathColumn)) {
			artworkPath = c.getString(artworkPathColumn);
		} else if(!c.isNull(albumArtworkPathColumn)) {
			artworkPath = c.getString(albumArtworkPathColumn);
		}
		if (artworkPath == null) {
			setThumbnail(holder, defaultArtwork);
			return;
		}
		String artworkUri = "file://" + artworkPath;
		ArtworkCache cache = ArtworkCache.getInstance();
		// A cache hit is shown at once; a miss starts an asynchronous load.
		RefCountedBitmapDrawable thumbnail = cache.get(artworkUri, 0);
		if (thumbnail == null) {
			// Holders are recycled, so the position is captured here and checked again when the
			// load finishes.
			final int position = holder.getPosition();
			holder.imageLoader = cache.load(artworkUri, 0, new ArtworkLoadCallback() {
				@Override
				public void onLoaded(RefCountedBitmapDrawable loadedDrawable) {
					if (loadedDrawable == null) {
						// a holder rebound to another row meanwhile is left alone
						if (holder.getPosition() == position)
							setThumbnail(holder, defaultArtwork);
						return;
					}
					// the holder has been recycled for another position meanwhile
					if (holder.getPosition() != position) {
						// The loaded drawable is not shown, so its in-use mark is cleared.
						loadedDrawable.setInUse(false);
						return;
					}
					ImageView thumbnail = holder.thumbnail;
					// The thumbnail fades in from transparent to opaque over 100 ms.
					thumbnail.setAlpha(0.0f);
					setThumbnail(holder, loadedDrawable);
					thumbnail.animate().alpha(1.0f).setDuration(100);
				}
			});
		} else {
			setThumbnail(holder, thumbnail);
		}
	}

	public void setCollectionId(Long collectionId) {
		Long oldCollectionId = this.collectionId;
		// Negative ids become null, so special negative collections are bound like a plain media
		// list.
		if (collectionId == null || collectionId < 0) {
			this.collectionId = null;
		} else {
			this.collectionId = collectionId;
		}
		if (this.collectionId != oldCollectionId) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Rebinds every row so the marker moves, but only when the id actually changes.
	 */
	public void setPlayingId(long playingId) {
		if (this.playingId != playingId) {
			this.playingId = playingId;
			notifyDataSetChanged();
		}
	}

}
