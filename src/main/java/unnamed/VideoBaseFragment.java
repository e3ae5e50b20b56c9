/*
 * Base for the video list and grid screens. It builds the CursorLoader that selects video-typed
 * media rows, narrows them by the words of the current filter, and sorts them by the fragment's
 * sorting settings. In local-only mode it asks the provider for local content only. Subclasses
 * supply the adapter and the layout type. Item clicks and preference changes go to the hosting
 * activity only when it implements VideoListCallbacks.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;

import com.doubleTwist.providers.NGMediaStore;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class VideoBaseFragment extends BaseItemFragment implements BaseItemAdapter.ItemListener
{
	/**
	 * The columns the adapters report as sortable, through getSortableColumns; its only entry is
	 * the media default sort order.
	 */
	public static final String[] projection = { NGMediaStore.Media.DEFAULT_SORT_ORDER };

	public static interface VideoListCallbacks
	{
		public void onVideoSelected(long id, String path, String title);

		public void onVideosPreferenceChanged();
	}

	@Override
	protected int getExtraLayoutResource()
	{
		return 0;
	}

	@Override
	protected int getLoaderId()
	{
		// The grid and list subclasses share this loader id.
		return 562116151;
	}

	@Override
	protected Uri getContentUri()
	{
		return NGMediaStore.Videos.CONTENT_URI;
	}

	@Override
	protected int getTitleResource()
	{
		return R.plurals.numVideos;
	}

	@Override
	protected String resolvePrefName(String currentTab)
	{
		// For example, a tab of "Grid" gives the preference name "VideosGrid".
		return String.format("Videos%s", currentTab);
	}

	private static String buildSortOrder(int sort, boolean reverse)
	{
		// Sort 0 gives the media default order, reversed through SortUtils when reverse is set;
		// any other value throws IllegalStateException.
		String sortOrder = null;
		switch (sort)
		{
			case 0:
				String currentSort = NGMediaStore.Media.DEFAULT_SORT_ORDER;
				if (reverse)
				{
					currentSort = SortUtils.reverseSortOrder(currentSort);
				}
				sortOrder = sort == 0 ? currentSort : currentSort + ", " + NGMediaStore.Collections.Entries.SORT_ORDER;
				break;
			default:
				throw new IllegalStateException("unhandled sorting value: " + sort);
		}
		return sortOrder;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		String[] selectionArgsArray = null;
		Activity activity = getActivity();
		// A fragment with no activity gets no loader.
		if (activity == null)
		{
			return null;
		}
		Context context = activity.getApplicationContext();
		Uri contentUri = NGMediaStore.Media.CONTENT_URI;
		ArrayList<String> projection = new ArrayList<String>();
		projection.add("_id");
		projection.add("Title");
		projection.add("Duration");
		projection.add("ArtworkLocalPath");
		projection.add("SourceType");
		projection.add("Pinned");
		StringBuilder selection = new StringBuilder();
		ArrayList<String> selectionArgs = new ArrayList<String>();
		selection.append("Type=?");
		selectionArgs.add(String.valueOf(NGMediaStore.MediaType.VIDEO.getValue()));
		// Each space-separated word adds its own "Title LIKE ?" term, so every word must appear
		// somewhere in the title. For example, "big cat" gives "Type=? AND Title LIKE ? AND Title
		// LIKE ?" with arguments for the video type, "%big%" and "%cat%". Consecutive spaces give
		// empty words, whose "%%" pattern matches any title.
		if (!TextUtils.isEmpty(this.filter))
		{
			String[] terms = this.filter.split(" ");
			for (int i = 0; i < terms.length; ++i)
			{
				if (selection.length() > 0)
				{
					selection.append(" AND ");
				}
				selection.append("Title LIKE ?");
				selectionArgs.add("%" + terms[i] + "%");
			}
		}
		String selectionString = selection.toString();
		if (selectionString.length() == 0)
		{
			selectionString = null;
		}
		else
		{
			selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);
		}
		String sortOrder = buildSortOrder(this.sorting, this.sortReverseOrder);
		String[] sortParts = sortOrder.split(",");
		String[] sortColumnParts = sortParts[0].split(" ");
		String sortColumn = sortColumnParts[0];
		// the sort column has to be part of the projection
		if (Arrays.asList(VideoBaseFragment.projection).contains(sortParts[0]) && !projection.contains(sortColumn))
		{
			projection.add(sortColumn);
		}
		boolean localOnly = AllPlayAvailability.isLocalOnlyMode(context);
		if (localOnly)
		{
			// Rebuilds the URI from its string and appends the query by hand.
			contentUri = Uri.parse(contentUri.toString() + "?localOnly=1");
		}
		return new CursorLoader(context, contentUri, projection.toArray(new String[projection.size()]), selectionString, selectionArgsArray, sortOrder);
	}

	@Override
	protected void onPreferenceChanged()
	{
		Activity activity = getActivity();
		// A host that does not implement the callbacks is ignored.
		if (!(activity instanceof VideoListCallbacks))
		{
			return;
		}
		VideoListCallbacks callbacks = (VideoListCallbacks) activity;
		callbacks.onVideosPreferenceChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.video_menu, menu);
	}

	@Override
	public void onItemClick(int position, long id, String title, String thumbnailUri, int flags)
	{
		Activity activity = getActivity();
		if (!(activity instanceof VideoListCallbacks))
		{
			return;
		}
		VideoListCallbacks callbacks = (VideoListCallbacks) activity;
		// The title goes in as the path argument and thumbnailUri as the title.
		callbacks.onVideoSelected(id, title, thumbnailUri);
	}

}
