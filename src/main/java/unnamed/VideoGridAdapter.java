/*
 * Binds video rows to grid cells. swapCursorWithSort records the column indexes that
 * bindViewHolder later reads, so a cursor has to pass through it before rows are bound. A bound
 * cell shows the title and artwork. The artwork comes from the cache when present; otherwise it is
 * loaded asynchronously and applied only if the holder still shows the same position. Rows without
 * artwork get the default placeholder.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public class VideoGridAdapter extends SelectableAdapter
{

	private int titleColumn = -1;
	private int artworkColumn = -1;
	private Drawable placeholder = null;

	public VideoGridAdapter(Context context, BaseItemAdapter.ItemListener listener)
	{
		super(context, listener);
		placeholder = ArtworkCache.getInstance().getDefaultArtwork();
	}

	@Override
	public Cursor swapCursorWithSort(Cursor cursor, String sort)
	{
		// On a null cursor the indexes from the previous cursor are kept; a column the cursor
		// lacks gets index -1.
		if (cursor != null)
		{
			this.titleColumn = cursor.getColumnIndex("Title");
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
	public SelectableAdapter.SelectableViewHolder onCreateViewHolder(ViewGroup view, int type)
	{
		SelectableAdapter.SelectableViewHolder holder = super.onCreateViewHolder(view, type);
		// Grid cells show only the title.
		holder.subtitle.setVisibility(View.GONE);
		return holder;
	}

	@Override
	public void bindViewHolder(final SelectableAdapter.SelectableViewHolder holder, Cursor cursor)
	{
		super.bindViewHolder(holder, cursor);

		holder.title.setText(cursor.getString(this.titleColumn));

		String imagePath = cursor.getString(this.artworkColumn);
		if (imagePath != null)
		{
			// Rows with artwork get a white ripple and placeholder rows a black one.
			holder.setRippleColor(Color.WHITE);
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
			holder.setRippleColor(Color.BLACK);

			this.setThumbnail(holder, placeholder);
		}
	}
}
