/*
 * Cursor-backed RecyclerView adapter that binds rows, tracks multi-selection and gives fast-scroll
 * section names. swapCursorWithSort reads the first key of the sort spec and builds an
 * AlphabetIndexer when that key is listed as sortable, and getSectionName reads from that indexer.
 * Click, long-click, checkbox and icon taps go to an ItemListener; in selection mode they change
 * selectedIds, and each real change is reported through onSelectionChanged. Thumbnails are
 * reference-counted drawables, and holders give theirs up when recycled or detached.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.doubleTwist.providers.NGMediaStore;
import com.doubleTwist.widget.FastScroller;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class BaseItemAdapter<T extends BaseItemAdapter.ItemViewHolder> extends
		CursorRecyclerAdapter<T> implements FastScroller.SectionAdapter {

	/**
	 * Callbacks for row events; flags carries the ItemViewHolder.flags bitmask of the row.
	 */
	public interface ItemListener {
		void onItemClick(int position, long id, String title,
                         String thumbnailUri, int flags);

		boolean onItemLongClick(int position, long id, String title);

		void onItemMenuClick(long id, String title, View anchor, int flags);

		void onSelectionChanged(Long[] selection);
	}

	/**
	 * Any of the views may be null when the row layout lacks the matching id, so callers check
	 * before use.
	 */
	public static class ItemViewHolder extends RecyclerView.ViewHolder {

		protected final ImageView thumbnail;
		protected final CheckBox checkBox;
		protected final ImageView iconView;
		protected final View container;
		protected final TextView title;
		protected final TextView subtitle;

		/**
		 * Pending artwork request; it is cancelled when the holder is unbound.
		 */
		protected ArtworkCache.ArtworkRequestListener imageLoader = null;
		/**
		 * Key of the ref-counted drawable shown now, passed to onItemClick as the thumbnail URI.
		 */
		protected String thumbnailKey = null;
		/**
		 * A bitmask reset on each bind. 2 means the source type column is above LOCAL (a cloud
		 * item); 4 means the pinned column equals 1.
		 */
		protected int flags = 0;

		public ItemViewHolder(final View v) {
			super(v);
			thumbnail = (ImageView) v.findViewById(R.id.albumArt);
			checkBox = (CheckBox) v.findViewById(R.id.checkBox);
			container = v.findViewById(R.id.container);
			title = (TextView) v.findViewById(R.id.title);
			subtitle = (TextView) v.findViewById(R.id.subtitle);
			iconView = (ImageView) v.findViewById(R.id.actionIcon);

			if (iconView != null) {
				Resources res = v.getContext().getResources();
				final int tint = res
						.getColor(R.color.chevron_tint);
				ButtonTinter.tint(iconView, tint);
			}
		}
	}

	protected ItemListener listener = null;
	protected boolean longClickDisabled = false;
	/**
	 * Time in milliseconds of the last selection mode switch, or -1 if it has never switched.
	 */
	protected long lastChangeTime = -1;
	protected boolean selectionMode = false;
	/**
	 * Non-null exactly while selectionMode is true; setSelectionMode keeps the two in step.
	 */
	protected ArrayList<Long> selectedIds = null;
	protected String sortColumn = null;
	protected String sortKey = null;
	protected String sortSpec = null;
	/**
	 * -1 means the cursor has no such column, and the matching flag bit is never set.
	 */
	protected int sourceTypeColumnIndex = -1;
	protected int pinnedColumnIndex = -1;
	private AlphabetIndexer alphabetIndexer = null;

	public BaseItemAdapter(Context context, ItemListener listener) {
		super(context);
		this.listener = listener;
	}

	/**
	 * Outside selection mode this does nothing. contains checks stop duplicate ids and removals of
	 * ids not present. The listener hears only about real changes.
	 */
	private void setItemSelected(long itemId, boolean isSelected) {
		boolean selectionChanged = false;

		if (!selectionMode) {
			return;
		}
		if (isSelected) {
			if (!selectedIds.contains(itemId)) {
				selectedIds.add(itemId);
				selectionChanged = true;
			}
		} else {
			if (selectedIds.contains(itemId)) {
				selectedIds.remove(itemId);
				selectionChanged = true;
			}
		}

		if (selectionChanged && listener != null) {
			listener.onSelectionChanged(getSelectedIds());
		}
	}

	/**
	 * Cancels pending artwork and clears the image, which also marks the old ref-counted drawable
	 * as not in use.
	 */
	private void unbindHolder(T holder) {
		if (holder.imageLoader != null) {
			holder.imageLoader.cancel();
			holder.imageLoader = null;
		}
		holder.thumbnailKey = null;
		if (holder.thumbnail != null) {
			setThumbnail(holder, null);
		}
	}

	/**
	 * Only the first comma-separated key is used: "title ASC,album ASC" gives sortKey "title ASC"
	 * and sortColumn "title". The full sortKey, direction included, must appear in
	 * getSortableColumns for indexing. The indexer is rebuilt when the spec changes, and otherwise
	 * it is only pointed at the new cursor.
	 */
	public Cursor swapCursorWithSort(Cursor newCursor, String sortSpec) {
		final String previousSortSpec = this.sortSpec;
		this.sortSpec = sortSpec;
		final String[] sortSpecs = (this.sortSpec != null ? this.sortSpec
				.split(",") : null);

		sortKey = (sortSpecs != null ? sortSpecs[0] : null);
		sortColumn = (sortKey != null ? sortKey.split(" ")[0] : null);

		if (newCursor != null) {
			final String[] sortableColumns = getSortableColumns();
			if (sortableColumns != null
					&& Arrays.asList(sortableColumns).contains(sortKey)) {

				if (alphabetIndexer == null || !this.sortSpec.equals(previousSortSpec)) {
					final int columnIndex = newCursor
							.getColumnIndex(sortColumn);
					if (columnIndex != -1) {
						alphabetIndexer = new AlphabetIndexer(newCursor,
								columnIndex, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
					} else {
						Log.e("BaseItemAdapter",
								"could not find index for sortColumn");
						clearIndexer();
					}
				} else {
					alphabetIndexer.setCursor(newCursor);
				}
			} else {
				clearIndexer();
			}
		} else {
			clearIndexer();
		}
		return super.swapCursor(newCursor);
	}

	private void clearIndexer() {
		if (alphabetIndexer != null) {
			alphabetIndexer.setCursor(null);
		}
		alphabetIndexer = null;
	}

	/**
	 * Requires an indexer, so callers check isIndexed first. Out-of-range section indexes give
	 * null.
	 */
	public String getSectionName(int position) {
		final Object[] sections = alphabetIndexer.getSections();
		if (sections != null) {
			final int sectionIndex = alphabetIndexer
					.getSectionForPosition(position);
			if (sectionIndex >= 0 && sectionIndex < sections.length) {
				return sections[sectionIndex].toString();
			}
		}
		return null;
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		@SuppressWarnings("unchecked")
		T h = (T) holder;
		recycleHolder(h);
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		@SuppressWarnings("unchecked")
		T h = (T) holder;
		detachHolder(h);
	}

	/**
	 * Unbinds only when no observer is registered on the adapter.
	 */
	public void detachHolder(T holder) {
		if (!hasObservers()) {
			unbindHolder(holder);
		}
	}

	@Override
	public void onBindViewHolder(T holder, Cursor cursor) {
		holder.flags = 0;
		if (sourceTypeColumnIndex != -1) {
			final int sourceType = cursor.getInt(sourceTypeColumnIndex);

			if (sourceType > NGMediaStore.SourceType.LOCAL.getValue()) {
				holder.flags |= 2;
			}
		}
		if (pinnedColumnIndex != -1) {
			if (!cursor.isNull(pinnedColumnIndex)) {
				final int pinned = cursor.getInt(pinnedColumnIndex);
				if (pinned == 1) {
					holder.flags |= 4;
				}
			}
		}
	}

	/**
	 * Passing the drawable already shown changes nothing. A null drawable leaves thumbnailKey as
	 * it was; unbindHolder clears the key itself.
	 */
	protected void setThumbnail(T holder, Drawable thumbnail) {
		final Drawable oldDrawable = holder.thumbnail.getDrawable();

		if (oldDrawable != thumbnail) {
			holder.thumbnail.setImageDrawable(thumbnail);

			if (thumbnail instanceof RefCountedBitmapDrawable) {
				holder.thumbnailKey = ((RefCountedBitmapDrawable) thumbnail)
						.getKey();
			}
			if (oldDrawable instanceof RefCountedBitmapDrawable) {
				((RefCountedBitmapDrawable) oldDrawable).setInUse(false);
			}
		}
	}

	protected void setupClickListeners(final T holder, View view) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In selection mode a row tap flips the checkbox and syncs the selection to its
				// new state, in place of opening the item.
				if (selectionMode) {
					holder.checkBox.setChecked(!holder.checkBox.isChecked());
					setItemSelected(holder.getItemId(),
							holder.checkBox.isChecked());
				} else if (listener != null) {
					listener.onItemClick(holder.getPosition(),
                            holder.getItemId(), holder.title.getText()
									.toString(), holder.thumbnailKey,
							holder.flags);
				}
			}
		});
		if (!longClickDisabled) {
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (listener != null) {
						final int position = holder.getPosition();
						final long itemId = holder.getItemId();
						final String title = holder.title.getText().toString();
						// The listener decides; if it accepts, the item is selected, which takes
						// effect only if selection mode is already on by then.
						if (listener.onItemLongClick(position, itemId, title)) {
							setItemSelected(itemId, true);
							return true;
						}
					}
					return false;
				}
			});
		}
		if (holder.checkBox != null) {
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The checkbox has already toggled itself when this runs, so its current state
					// is the wanted selection.
					final boolean isChecked = holder.checkBox.isChecked();
					setItemSelected(holder.getItemId(), isChecked);
				}
			});
		}
		if (holder.iconView != null) {
			holder.iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onItemMenuClick(holder.getItemId(), holder.title.getText()
								.toString(), holder.iconView, holder.flags);
					}
				}
			});
		}
	}

	/**
	 * Entering selection mode starts with an empty selection and leaving it drops the list; all
	 * rows are redrawn either way.
	 */
	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
		lastChangeTime = System.currentTimeMillis();
		selectedIds = (selectionMode ? new ArrayList<Long>() : null);
		notifyDataSetChanged();
	}

	/**
	 * Sort keys that get an alphabet index; null, as here, means none.
	 */
	protected String[] getSortableColumns() {
		return null;
	}

	public void disableLongClick() {
		// Rows are redrawn only on the first call.
		if (!longClickDisabled) {
			longClickDisabled = true;
			notifyDataSetChanged();
		}
	}

	public void recycleHolder(T holder) {
		unbindHolder(holder);
	}

	/**
	 * Returns a new array, so later changes to the selection do not affect it; null outside
	 * selection mode.
	 */
	public Long[] getSelectedIds() {
		if (!selectionMode) {
			return null;
		}
		return selectedIds.toArray(new Long[selectedIds.size()]);
	}

	/**
	 * The ids of all rows, for playing the whole list; null without a cursor.
	 */
	public long[] getAllIds() {
		if (getCursor() == null) {
			return null;
		}
		final long[] ids = new long[getItemCount()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = getItemId(i);
		}
		return ids;
	}

	/**
	 * If every row is selected, the selection is cleared; otherwise all rows become selected. For
	 * example, 3 of 5 selected gives 5 and 5 of 5 gives 0. Nothing happens outside selection mode
	 * or for an empty list.
	 */
	public void toggleSelectAll() {
		if (!selectionMode) {
			return;
		}
		final int n = getItemCount();

		if (n == 0) {
			return;
		}
		final boolean all = (selectedIds.size() == n);

		selectedIds.clear();

		if (!all) {
			for (int i = 0; i < n; i++) {
				selectedIds.add(getItemId(i));
			}
		}
		notifyDataSetChanged();
		if (listener != null) {
			listener.onSelectionChanged(getSelectedIds());
		}
	}

	public boolean isIndexed() {
		return (alphabetIndexer != null);
	}
}
