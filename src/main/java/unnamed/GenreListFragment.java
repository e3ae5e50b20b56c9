/*
 * Lists genres from the media store through a cursor loader that the base list fragment runs by
 * loader id. The query matches every word of the filter and orders by the chosen sort, with the
 * default order as tie-breaker. It switches to a local-only URI when isLocalOnlyMode reports true.
 * Genre taps go to a host activity implementing GenreSelectListener.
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

public class GenreListFragment extends ListItemFragment implements BaseItemAdapter.ItemListener {
    /**
     * Prefixes the base name, so "Sort" becomes "GenresSort".
     */
    protected String resolvePrefName(String baseName) {
        return String.format("Genres%s", baseName);
    }

    /**
     * Only indices 0, 6, 7 and 8 are handled; others throw. Sort 7 yields "AlbumCount DESC, "
     * followed by the default order, so genres with equal counts fall back to it. Reversal runs
     * before the fallback is appended, so the fallback itself is never reversed.
     */
    private static String buildSortOrder(final int sort, boolean reverseOrder) {
        String orderBy;
        switch (sort) {
            case 0:
                orderBy = NGMediaStore.Genre.DEFAULT_SORT_ORDER;
                break;
            case 6:
                orderBy = "DateAdded DESC";
                break;
            case 7:
                orderBy = "AlbumCount DESC";
                break;
            case 8:
                orderBy = "MediaCount DESC";
                break;
            default:
                throw new IllegalStateException("unhandled sorting value: " + sort);
        }
        if (reverseOrder) {
            orderBy = SortUtils.reverseSortOrder(orderBy);
        }
        if (sort != 0) {
            // other sort orders fall back to the default order
            orderBy += ", " + NGMediaStore.Genre.DEFAULT_SORT_ORDER;
        }
        return orderBy;
    }

    protected int getSortMenuResId() {
        return R.menu.genres_sort;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        Context appContext = activity.getApplicationContext();
        Uri contentUri = NGMediaStore.Genre.CONTENT_URI;

        ArrayList<String> projectionList = new ArrayList<>();
        projectionList.add("_id");
        projectionList.add("GenreName");
        projectionList.add("MediaCount");
        projectionList.add("AlbumCount");
        projectionList.add("MaxSourceType");
        projectionList.add("Pinned");

        StringBuilder selSB = new StringBuilder();
        ArrayList<String> selArgs = new ArrayList<>();
        // Each space-separated word adds an ANDed LIKE test: "hip hop" gives "GenreName LIKE ? AND
        // GenreName LIKE ?" with "%hip%" and "%hop%", so every word must appear in the name.
        if (!TextUtils.isEmpty(filter)) {
            String[] words = filter.split(" ");
            for (int i = 0; i < words.length; i++) {
                if (selSB.length() > 0) {
                    selSB.append(" AND ");
                }
                selSB.append("GenreName LIKE ?");
                selArgs.add("%" + words[i] + "%");
            }
        }
        String selection = selSB.toString();
        // An empty filter leaves selection and its arguments null, so the query has no WHERE
        // clause.
        if (selection.length() == 0) {
            selection = null;
        }
        String[] selectionArgs = selection != null
                ? selArgs.toArray(new String[selArgs.size()])
                : null;

        String sortOrder = buildSortOrder(sorting, sortReverseOrder);
        // The sort column is added to the projection only when the whole order string equals an
        // entry of GenreAdapter.projection; other sorts get the fallback appended, so no sort but
        // 0 can match.
        if (Arrays.asList(GenreAdapter.projection).contains(sortOrder)) {
            String sortColumn = sortOrder.split(" ")[0];
            projectionList.add(sortColumn);
        }

        if (AllPlayAvailability.isLocalOnlyMode(appContext)) {
            // The local-only flag travels as a query parameter: the genre URI with "?localOnly=1"
            // appended.
            contentUri = Uri.parse(contentUri.toString() + "?localOnly=1");
        }

        return new CursorLoader(
                appContext, contentUri, projectionList.toArray(new String[projectionList.size()]),
                selection, selectionArgs,
                sortOrder);
    }

    @Override
    protected BaseItemAdapter createAdapter(Context context) {
        return new GenreAdapter(context, GenreListFragment.this);
    }

    @Override
    protected int getLoaderId() {
        return 1146720865;
    }

    @Override
    protected Uri getContentUri() {
        return NGMediaStore.Genre.CONTENT_URI;
    }

    @Override
    protected int getTitleResource() {
        return R.plurals.numGenres;
    }

    @Override
    public void onItemClick(int position, long id, String title, String subtitle, int flags) {
        Activity activity = getActivity();
        // Hosts that do not implement GenreSelectListener ignore genre taps.
        if (!(activity instanceof GenreSelectListener)) {
            return;
        }
        GenreSelectListener listener = (GenreSelectListener) activity;
        listener.onGenreOpened(id, title);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.genres, menu);
    }

    public interface GenreSelectListener {
        void onGenreOpened(long id, String genre);
    }
}
