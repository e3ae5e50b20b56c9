/*
 * Supplies the album list to its base fragment: ids, URIs, menus and a CursorLoader whose query is
 * shaped by the filter and sort fields it inherits. onCreateLoader turns the filter into LIKE
 * clauses and the sort setting into an ORDER BY, adds the sort column to the projection when it is
 * the plain name order, and asks for local rows only in local-only mode. A click on a row hands
 * the album's id and title to the activity when it implements AlbumSelectionListener.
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
import java.util.List;

/**
 * Base of the album list. It builds the album query and passes a chosen album to the hosting
 * activity.
 */
public abstract class MediaListFragment extends BaseItemFragment implements BaseItemAdapter.ItemListener {

    /**
     * Sort orders whose first column is added to the projection and indexed by the adapter.
     */
    public static final String[] SORTABLE_COLUMNS = new String[] {
            NGMediaStore.Albums.DEFAULT_SORT_ORDER
    };

    public interface AlbumSelectionListener {
        void onAlbumSelected(long albumId, String albumName);
    }

    @Override
    protected String resolvePrefName(String prefsBaseName) {
        // Prefixes the base name with "Albums", so "Sort" becomes "AlbumsSort".
        return String.format("Albums%s", prefsBaseName);
    }

    @Override
    public void onItemClick(int position, long id, String title, String subtitle, int flags) {
        Activity activity = getActivity();
        // A detached fragment has a null activity, and null fails instanceof, so the click is then
        // ignored, as it is for activities without the listener.
        if (activity instanceof AlbumSelectionListener) {
            ((AlbumSelectionListener) activity).onAlbumSelected(id, title);
        }
    }

    @Override
    protected int getLoaderId() {
        return 1097624179;
    }

    @Override
    protected Uri getContentUri() {
        return NGMediaStore.Albums.CONTENT_URI;
    }

    @Override
    protected int getTitleResource() {
        return R.plurals.numAlbums;
    }

    @Override
    protected int getSortMenuResId() {
        return R.menu.albums_sort;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.albums, menu);
    }

    /**
     * Sort values 0 (name), 1 (artist), 6 (date added) and 8 (song count); the name breaks ties.
     */
    private static String buildSortOrder(int sortType, boolean sortReverse) {
        String orderBy;
        switch (sortType) {
            case 0:
                orderBy = NGMediaStore.Albums.DEFAULT_SORT_ORDER;
                break;
            case 1:
                orderBy = NGMediaStore.Media.ALTERNATE_SORT_ORDER;
                break;
            case 6:
                orderBy = "DateAdded DESC";
                break;
            case 8:
                orderBy = "MediaCount DESC";
                break;
            default:
                // Any other stored sort value throws here, so no loader is created for it.
                throw new IllegalStateException("unhandled sorting value: " + sortType);
        }
        if (sortReverse) {
            // The reversal applies before the name tie-breaker is added, so for type 6 reversed
            // only the date part flips and the name order still follows it unchanged.
            orderBy = SortUtils.reverseSortOrder(orderBy);
        }
        // Type 0 already sorts by name, so it needs no tie-breaker.
        if (sortType != 0) {
            orderBy += ", " + NGMediaStore.Albums.DEFAULT_SORT_ORDER;
        }
        return orderBy;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Activity activity = getActivity();
        if (activity == null) {
            // A detached fragment creates no loader.
            return null;
        }
        Context context = activity.getApplicationContext();
        // A mutable list, because the sort column may be appended below.
        List<String> projection = new ArrayList<>(Arrays.asList("_id", "AlbumName", "ArtistName", "MediaCount",
                "ArtworkLocalPath", "MaxSourceType", "Pinned"));

        // Each word must occur in the album or its artist.
        StringBuilder selection = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();
        // For the filter "abba gold" this builds two AND-ed clauses with the arguments "%abba%"
        // and "%gold%", each matched against the album name and artist name joined without a
        // separator.
        if (!TextUtils.isEmpty(filter)) {
            // Splitting on single spaces means two spaces in a row give an empty word, whose "%%"
            // matches every row.
            for (String word : filter.split(" ")) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("AlbumName||ArtistName LIKE ?");
                selectionArgs.add("%" + word + "%");
            }
        }

        String sortOrder = buildSortOrder(sorting, sortReverseOrder);
        // Only a sort order equal to an entry matches, e.g. sortType 0 unreversed; its text before
        // the first space then joins the projection so the adapter can index by it.
        if (Arrays.asList(SORTABLE_COLUMNS).contains(sortOrder)) {
            projection.add(sortOrder.split(" ")[0]);
        }

        Uri contentUri = NGMediaStore.Albums.CONTENT_URI;
        if (AllPlayAvailability.isLocalOnlyMode(context)) {
            // The flag is appended to the URI as a query parameter and read by the content
            // provider.
            contentUri = Uri.parse(contentUri.toString() + "?localOnly=1");
        }
        // An empty selection passes null for both selection and arguments, so the query has no
        // WHERE clause.
        return new CursorLoader(context, contentUri, projection.toArray(new String[projection.size()]),
                selection.length() == 0 ? null : selection.toString(),
                selection.length() == 0 ? null : selectionArgs.toArray(new String[selectionArgs.size()]), sortOrder);
    }
}
