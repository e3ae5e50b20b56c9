/*
 * Binds video rows to list items, each showing the title, the duration and the artwork.
 * swapCursorWithSort caches the column indexes that bindViewHolder reads. Artwork comes from the
 * cache when present; otherwise it loads asynchronously and is applied only if the holder still
 * shows the same position. Rows without artwork show the default placeholder.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;

public class VideoListAdapter extends AnimatedCursorAdapter
{

	private int titleColumn = -1;
	private int durationColumn = -1;
	private int artworkColumn = -1;
	private Drawable placeholder = null;

	public VideoListAdapter(Context context, BaseItemAdapter.ItemListener listener)
	{
		super(context, listener, true);
		placeholder = ArtworkCache.getInstance().getDefaultArtwork();
	}

	@Override
	public Cursor swapCursorWithSort(Cursor cursor, String sort)
	{
		// On a null cursor the previous indexes stay; a column the cursor lacks gets index -1.
		if (cursor != null)
		{
			this.titleColumn = cursor.getColumnIndex("Title");
			this.durationColumn = cursor.getColumnIndex("Duration");
			this.artworkColumn = cursor.getColumnIndex("ArtworkLocalPath");
			this.sourceTypeColumnIndex = cursor.getColumnIndex("SourceType");
			this.pinnedColumnIndex = cursor.getColumnIndex("Pinned");
		}
		return super.swapCursorWithSort(cursor, sort);
	}

	@Override
	protected String[] getSortableColumns()
	{
		return VideoBaseFragment.projection;
	}

	@Override
	public void bindViewHolder(final ViewHolder holder, Cursor cursor)
	{
		super.bindViewHolder(holder, cursor);

		holder.title.setText(cursor.getString(this.titleColumn));
		// Duration is in milliseconds and integer division truncates it to seconds; for example,
		// 125999 becomes 125, shown as "02:05".
		holder.subtitle.setText(DateUtils.formatElapsedTime(cursor.getInt(this.durationColumn) / 1000));
		String imagePath = cursor.getString(this.artworkColumn);
		if (imagePath != null)
		{
			String artworkUri = "file://" + imagePath;
			// On a cache hit the artwork is bound at once and no load starts.
			RefCountedBitmapDrawable thumbnail = ArtworkCache.getInstance().get(artworkUri, 0);
			if (thumbnail != null)
			{
				this.setThumbnail(holder, thumbnail);
				return;
			}

			// remember the position so a recycled holder ignores a late result
			final int position = holder.getPosition();
			holder.imageLoader = ArtworkCache.getInstance().load(artworkUri, 0, new ArtworkLoadCallback()
			{

				@Override
				public void onLoaded(RefCountedBitmapDrawable thumbnail)
				{
					// A failed load falls back to the placeholder, unless the holder now shows
					// another item.
					if (thumbnail == null)
					{
						if (holder.getPosition() == position)
						{
							setThumbnail(holder, placeholder);
						}
						return;
					}

					// The holder was rebound while loading, so the drawable is released and not
					// shown.
					if (holder.getPosition() != position)
					{
						thumbnail.setInUse(false);
						return;
					}

					// The loaded artwork fades in from transparent over 100 ms.
					holder.thumbnail.setAlpha(0.0F);
					setThumbnail(holder, thumbnail);
					holder.thumbnail.animate().alpha(1.0F).setDuration(100);
				}

			});
		}
		else
		{
			setThumbnail(holder, placeholder);
		}
	}

}
