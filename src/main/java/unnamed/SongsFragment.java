/*
 * Lists songs through a CursorLoader whose query is assembled from fragment arguments. A
 * collection id selects playlist entries; otherwise music media is filtered by album (with
 * optional genre and composer), else artist, else genre, else composer, and then by the text,
 * codec or source filter. The sort order comes from the sort setting and reverse flag, and its
 * leading column is added to the projection when SongsAdapter needs it. Real collections (id 0 or
 * more) get a DragReorderHelper wrapped around SongsAdapter for reordering. Clicks either hand the
 * song back to a picking activity or start playback of every cursor id from the clicked row.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.doubleTwist.providers.NGMediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SongsFragment extends ListItemFragment implements BaseItemAdapter.ItemListener {

	/**
	 * Created only for real collections in setupAdapter, and released in onDestroyView.
	 */
	private DragReorderHelper dragHelper = null;
	/**
	 * The wrapped adapter actually set on the RecyclerView for real collections; it is kept so it
	 * can be released.
	 */
	private RecyclerView.Adapter listAdapter = null;
	/**
	 * A playing id received before the adapter exists; -1 means none is pending.
	 */
	private long pendingPlayingId = -1L;
	
	@Override
	protected String resolvePrefName(String defaultName) {
		String[] argNames = {
			"CollectionId",
			"AlbumId",
			"ArtistId",
			"GenreId",
			"ComposerId",
		};
		// Only the first argument present, in array order, is appended; e.g. defaultName "Sort"
		// with AlbumId 7 gives "SongsSort-AlbumId-7". Locale.US keeps the digits ASCII.
		String prefName = String.format("Songs%s", defaultName);
		for (String argName : argNames) {
			Long argValue = getOptionalLongArgument(argName);
			if (argValue!= null) {
				prefName += String.format(Locale.US, "-%s-%d", argName, argValue);
				break;
			}
		}
		return prefName;
	}
	
	@Override
	public void onDestroyView() {
		Log.d("SongsFragment", "onDestroyView");
		// The drag helper is released before the base teardown, and the wrapping adapter after
		// it.
		if (dragHelper != null) {
			dragHelper.release();
			dragHelper = null;
		}
		super.onDestroyView();

		if(listAdapter != null) {
			AdapterUtils.release(listAdapter);
			listAdapter = null;
		}
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.songs, menu);
	}

	@Override
	protected int getDefaultSort() {
		// The returned numbers are buildSortOrder cases; any other negative id is logged and falls
		// back to the base default.
		Long collectionId = getOptionalLongArgument("CollectionId");
		if (collectionId != null) {
			if (collectionId >= 0) {
				// custom play order
				return 10;
			} else if (collectionId == -2L) {
				// date added
				return 6;
			} else if (collectionId == -3L) {
				// play count
				return 5;
			} else if (collectionId == -4L) {
				// user rating
				return 4;
			} else {
				Log.d("SongsFragment", "unhandled default sort order for collectionId=" + collectionId);
			}
		}
		return super.getDefaultSort();
	}

	/**
	 * Maps a sort setting to SQL ordering and adds a tie-breaker: TrackNumber ASC inside an album
	 * unless already sorting by track, otherwise the default order for settings other than 0 and
	 * 10. E.g. 5 with no album gives "PlayCount DESC, " plus the default order, and 3 with album
	 * 12 gives "Duration DESC, TrackNumber ASC". Settings 7 and 8 and any others throw.
	 */
	private static String buildSortOrder(int sorting, boolean reverse, long albumId) {
		String order;
		switch (sorting) {
		default:
			throw new IllegalStateException("unhandled sorting value: " + sorting);
		case 0:
			order = NGMediaStore.Media.DEFAULT_SORT_ORDER;
			break;
		case 1:
			order = NGMediaStore.Media.ALTERNATE_SORT_ORDER;
			break;
		case 2:
			order = "Year DESC";
			break;
		case 3:
			order = "Duration DESC";
			break;
		case 4:
			order = "UserRating DESC";
			break;
		case 5:
			order = "PlayCount DESC";
			break;
		case 6:
			order = "DateAdded DESC";
			break;
		case 9:
			order = "TrackNumber ASC";
			break;
		case 10:
			order = "PlayOrder";
			break;
		}
		if (reverse) {
			order = SortUtils.reverseSortOrder(order);
		}
		// append secondary sort order
		String secondaryOrder;
		if (albumId != -1 && sorting != 9) {
			// use the track number as tie-breaker for the album sorting
			secondaryOrder = "TrackNumber ASC";
		} else if (sorting != 0 && sorting != 10){
			secondaryOrder = NGMediaStore.Media.DEFAULT_SORT_ORDER;
		} else {
			secondaryOrder = null;
		}
		if (secondaryOrder != null) {
			order = order + ", " + secondaryOrder;
		}
		return order;
	}

	/**
	 * Returns null when the fragment is detached from its activity.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		BaseActivity activity = (BaseActivity) getActivity();
		if (activity == null) {
			return null;
		}
		Context context = activity.getApplicationContext();

		Uri uri;
		StringBuilder where = new StringBuilder();
		
		ArrayList<String> selectionArgs = new ArrayList<String>();
		ArrayList<String> projectionColumns = new ArrayList<String>();

		if (getArguments() == null) {
			args = new Bundle();
		}

		//
		// collection ID filter
		//

		Long collectionId = getOptionalLongArgument("CollectionId");

		//
		// album/artist/etc filter
		//

		long albumId = getLongArgument("AlbumId", -1);
		// Every collection id, negative ones included, queries collection entries; the album and
		// artist filters below apply only without a collection. MediaId is fetched for
		// SongsAdapter and getCursorIds.
		if (collectionId != null) {
			uri = NGMediaStore.Collections.Entries.getContentUri(collectionId);
			projectionColumns.add(BaseColumns._ID);
			projectionColumns.add("MediaId");
		} else {
			uri = NGMediaStore.Media.CONTENT_URI;
			projectionColumns.add(BaseColumns._ID);
			where.append("Type=?");
			// Limits the plain media query to music.
			selectionArgs.add(String.valueOf(NGMediaStore.MediaType.MUSIC.getValue()));
			// An album filter takes precedence; within it, genre and composer come from the
			// Album-prefixed arguments.
			if (albumId != -1) {
				where.append(" AND AlbumId=?");
				selectionArgs.add(String.valueOf(albumId));
				projectionColumns.add("TrackNumber");
				long genreId = getLongArgument("AlbumGenreId", -1);
				if (genreId != -1) {
					where.append(" AND GenreId=?");
					selectionArgs.add(String.valueOf(genreId));
				}
				long composerId = getLongArgument("AlbumComposerId", -1);
				if (composerId != -1) {
					where.append(" AND ComposerId=?");
					selectionArgs.add(String.valueOf(composerId));
				}
			} else {
				// Without an album only one filter applies, in the order artist, genre, composer.
				long artistId = getLongArgument("ArtistId", -1);
				if (artistId != -1) {
					where.append(" AND ArtistId=?");
					selectionArgs.add(String.valueOf(artistId));
				} else {
					long genreId = getLongArgument("GenreId", -1);
					if (genreId != -1) {
						where.append(" AND GenreId=?");
						selectionArgs.add(String.valueOf(genreId));
					} else {
						long composerId = getLongArgument("ComposerId", -1);
						if (composerId != -1) {
							where.append(" AND ComposerId=?");
							selectionArgs.add(String.valueOf(composerId));
						}
					}
				}
			}
		}

		//
		// columns to be fetched by the query
		//

		projectionColumns.add("Title");
		// These names match the lookups in SongsAdapter.swapCursorWithSort; a column left out gets
		// index -1 there.
		projectionColumns.add("ArtistName");
		projectionColumns.add("LocalPath");
		projectionColumns.add("SourceType");
		projectionColumns.add("Pinned");
		projectionColumns.add("ArtworkLocalPath");
		projectionColumns.add("AlbumArtworkLocalPath");

		//
		// text filter
		//

		if (!TextUtils.isEmpty(filter)) {
			// Terms are split on single spaces.
			String[] terms = filter.split(" ");
			// A lone term with text after "codec:" becomes a codec filter; a bare "codec:" falls
			// through to text search.
			if (terms.length == 1 && terms[0].length() > "codec:".length() && terms[0].startsWith("codec:")) {
				NGMediaStore.AudioCodec codec = NGMediaStore.AudioCodec.fromName(terms[0].substring("codec:".length()));
				// handle codec filter
				if (where.length() > 0) {
					where.append(" AND ");
				}
				where.append("AudioCodec=?");
				selectionArgs.add(String.valueOf(codec.getValue()));
			} else if (terms.length == 1 && terms[0].length() > "src:".length() && terms[0].startsWith("src:")) {
				// "cloud" accepts any of the three cloud source types and "local" only LOCAL; any
				// other value adds no condition.
				String srcMode = terms[0].substring("src:".length());
				if ("cloud".equals(srcMode)) {
					// handle source filter
					if (where.length() > 0) {
						where.append(" AND ");
					}
					where.append("SourceType IN (" + NGMediaStore.SourceType.CLOUD_PRIMARY.getValue() + "," + NGMediaStore.SourceType.CLOUD_SECONDARY.getValue() + "," + NGMediaStore.SourceType.CLOUD_TERTIARY.getValue()+ ")");
				} else if ("local".equals(srcMode)) {
					// handle source filter
					if (where.length() > 0) {
						where.append(" AND ");
					}
					where.append("SourceType=" + NGMediaStore.SourceType.LOCAL.getValue());
				}
			} else {
				// normal text search
				for (int i = 0; i < terms.length; ++i) {
					// Every term must appear in the joined artist and title, e.g. "beat love" adds
					// two LIKE clauses with "%beat%" and "%love%"; as the two fields are joined, a
					// term can span both.
					if (where.length() > 0) {
						where.append(" AND ");
					}
					where.append("ArtistName||Title LIKE ?");
					selectionArgs.add("%" + terms[i] + "%");
				}
			}
		}

		//
		// only show available items
		//
		if (activity.isLocalPickAction() || AllPlayAvailability.isAvailable(context)) {
			// When picking locally, or when AllPlay is available, only rows with a local file are
			// listed.
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append("LocalPath IS NOT NULL");
		}
		
		//
		// where, selection args
		//
		
		String whereArg = where.toString();
		String[] selectionArgsArg;

		// An empty where clause is passed as null along with null selection arguments.
		if (whereArg.length() == 0) {
			whereArg = null;
			selectionArgsArg = null;
		} else {
			selectionArgsArg = selectionArgs.toArray(new String[selectionArgs.size()]);
		}

		//
		// sort order
		//

		String sortOrder = buildSortOrder(sorting, sortReverseOrder, albumId);
		
		// the leading sort column has to be part of the projection
		String[] sortColumns = sortOrder.split(",");
		String leadSortColumn = sortColumns[0];
		// Only an exact match adds the column; its first word is the name, e.g. "Duration DESC"
		// adds "Duration".
		if (Arrays.asList(SongsAdapter.SORT_ORDERS).contains(leadSortColumn)) {
			leadSortColumn = leadSortColumn.split(" ")[0];
			projectionColumns.add(leadSortColumn);
		}
		
		//
		// projection
		//
		
		String[] projection;
		projection = projectionColumns.toArray(new String[projectionColumns.size()]);

		return new CursorLoader(context, uri, projection, whereArg, selectionArgsArg, sortOrder);
	}

	@Override
	public void handleCursor(Loader<Cursor> loader, Cursor cursor) {
		((SongsAdapter) adapter).setCollectionId(getOptionalLongArgument("CollectionId"));
		// The collection id is given to the adapter before the base handling, so the MediaId index
		// is looked up when the cursor is swapped in.
		super.handleCursor(loader, cursor);
	}

	@Override
	protected BaseItemAdapter createAdapter(Context context) {
		// LibraryFragment instances get no simple animations and so no artwork thumbnails.
		boolean simpleAnimations = !(this instanceof LibraryFragment);
		SongsAdapter songsAdapter = new SongsAdapter(context, this, simpleAnimations);
		// A playing id stored before the adapter existed is applied once and then cleared.
		if (pendingPlayingId != -1) {
			songsAdapter.setPlayingId(pendingPlayingId);
			pendingPlayingId = -1;
		}
		return songsAdapter;
	}
	
	public void setPendingPlayingId(long pendingPlayingId) {
		// With an adapter in place the id is applied immediately; otherwise it waits for
		// createAdapter.
		if (adapter != null) {
			((SongsAdapter) adapter).setPlayingId(pendingPlayingId);
		} else {
			this.pendingPlayingId = pendingPlayingId;
		}
	}
	
	@Override
	protected void setupAdapter(Context context) {
		Long collectionId = getOptionalLongArgument("CollectionId");
		// Only real collections are wrapped in DragReorderHelper. listAdapter is kept so onDestroyView
		// can release it.
		if (collectionId != null && collectionId >= 0) {
			// The adapter is wrapped, the wrapper is set on the RecyclerView, and only then is the
			// helper attached.
			adapter = createAdapter(context);
			dragHelper = new DragReorderHelper();
			listAdapter = dragHelper.wrap(adapter);
			recyclerView.setAdapter(listAdapter);
			dragHelper.attachTo(recyclerView);
		} else {
			super.setupAdapter(context);
		}
	}

	@Override
	public void checkSortMenuItem(Menu menu) {
		super.checkSortMenuItem(menu);
		MenuItem item = menu.findItem(R.id.menu_sort_title);
		if (item != null) {
			Long collectionId = getOptionalLongArgument("CollectionId");
			// This menu item is shown only for real collections.
			item.setVisible(collectionId != null && collectionId >= 0);
		}
	}

	@Override
	protected int getLoaderId() {
		return 1936195715;
	}

	@Override
	protected int getEmptyTitleResource() {
		Long collectionId = getOptionalLongArgument("CollectionId");
		if (collectionId != null) {
			// Any collection id, negative ones included, uses the playlist empty text.
			return R.string.empty_playlist;
		} else {
			return super.getEmptyTitleResource();
		}
	}

	@Override
	protected Uri getContentUri() {
		Long collectionId = getOptionalLongArgument("CollectionId");
		if (collectionId != null && collectionId >= 0) {
			return NGMediaStore.Collections.Entries.getContentUri(collectionId);
		} else {
			return NGMediaStore.Media.CONTENT_URI;
		}
	}

	@Override
	protected int getTitleResource() {
		return R.plurals.numSongs;
	}

	public void setCollectionId(long playlistId) {
		withLongArgument("CollectionId", playlistId);
	}
	
	public void setArtistId(long artistId) {
		withLongArgument("ArtistId", artistId);
	}

	public void setAlbumFilter(long albumId, long genreId, long composerId) {
		withLongArgument("AlbumId", albumId);
		withLongArgument("AlbumGenreId", genreId);
		withLongArgument("AlbumComposerId", composerId);
	}

	public void setGenreId(long genreId) {
		withLongArgument("GenreId", genreId);
	}
	
	public void setComposerId(long composerId) {
		withLongArgument("ComposerId", composerId);
	}

	@Override
	public BaseFragment withLongArgument(String key, long value) {
		// A reload is triggered only when the key already held a different value; setting a key
		// for the first time, or setting the same value again, does not reload. E.g.
		// setArtistId(5) twice does nothing the second time, and then setArtistId(6) reloads.
		boolean changed = false;
		Bundle arguments = getArguments();
		if (arguments == null) {
			arguments = new Bundle();
			setArguments(arguments);
		} else if (arguments.containsKey(key) && arguments.getLong(key) != value) {
			changed = true;	
		}
		arguments.putLong(key, value);
		if (changed) {
			onFilterOrSortChanged();
		}
		return this;
	}

	@Override
	protected int getSortMenuResId() {
		return R.menu.songs_sort;
	}

	protected Long[] getCursorIds() {
		// Returns null without a cursor and a zero-length array for an empty one. Real collections
		// use MediaId, so playback receives media ids rather than entry ids.
		Cursor c = adapter.getCursor();
		if (c == null) {
			return null;
		}
		Long[] cursor_ids = new Long[c.getCount()];
		if (c.moveToFirst()) {
			Long collectionId = getOptionalLongArgument("CollectionId");
			String columnName = (collectionId != null && collectionId >= 0) ? "MediaId" : BaseColumns._ID;
			int id_column = c.getColumnIndex(columnName);
			int i = 0;
			do {
				cursor_ids[i++] = c.getLong(id_column);
			} while (c.moveToNext());
		}
		return cursor_ids;
	}

	@Override
	protected void playAll() {
		playMedia(getCursorIds(), 0, true);
	}

	@Override
	public void onItemClick(int adapterPosition, long itemId, String title, String subtitle, int status) {
		BasePlayerActivity activity = (BasePlayerActivity) getActivity();
		// Clicks are ignored when the activity is gone or does not allow the row's status.
		if (activity != null && activity.isAllowedType(status)) {
			// A pick returns the media content URI and title as the result and closes the
			// activity.
			if (activity.isPickAction()) {
				Intent data = new Intent();
				data.putExtra(Intent.EXTRA_TITLE, title);
				data.setData(NGMediaStore.Media.getContentUri(itemId));
				activity.setResult(Activity.RESULT_OK, data);
				activity.finish();
			} else {
				// Plays the whole list, starting at the clicked position.
				playMedia(getCursorIds(), adapterPosition, false);
			}
		}
	}
}
