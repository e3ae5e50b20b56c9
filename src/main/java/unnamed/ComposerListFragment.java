/*
 * Lists composers from the media store provider and hands a chosen composer to the hosting
 * activity. The base fragment gets its loader id, URI, title, sort menu and adapter through these
 * overrides. onCreateLoader builds the query: a fixed projection, one LIKE clause per
 * space-separated filter word joined with AND, an ORDER BY from the current sort choice, and a
 * local-only query parameter when that mode is on.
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

public class ComposerListFragment extends ListItemFragment implements BaseItemAdapter.ItemListener {
    @Override
    protected String resolvePrefName(String name) {
        // Prefixes preference names so they stay separate per list, e.g. "Sort" becomes
        // "ComposersSort".
        return String.format("Composers%s", name);
    }

    public interface ComposerSelectionListener {
        public void onComposerChosen(long id, String name);
    }

    @Override
    public void onItemClick(int position, long id, String name, String thumbnailUri, int flags) {
        Activity activity = getActivity();
        // If the activity does not implement the listener, the click is ignored.
        if (!(activity instanceof ComposerSelectionListener)) {
            return;
        }

        ComposerSelectionListener selectionListener = (ComposerSelectionListener)activity;

        selectionListener.onComposerChosen(id, name);
    }

    @Override
    protected BaseItemAdapter createAdapter(Context context) {
        return new ComposerListAdapter(context, this);
    }

    @Override
    protected int getLoaderId() {
        return 0x03342316;
    }

    @Override
    protected Uri getContentUri() {
        return NGMediaStore.ComposerColumns.CONTENT_URI;
    }

    @Override
    protected int getTitleResource() {
        return R.plurals.composers;
    }

    @Override
    protected int getSortMenuResId() {
        return R.menu.sort_composers;
    }

    /**
     * Maps the sort code to an ORDER BY: 0 default, 6 date added, 7 album count, 8 media count;
     * any other code throws. The reversal is applied before the default tiebreak is appended, so
     * for sort 8 reversed the result is the reversed "MediaCount DESC" followed by ", " and the
     * default order.
     */
    private static String buildSortOrder(int sort, boolean reverse) {
        String order;

        switch (sort) {
            case 0:
                order = NGMediaStore.ComposerColumns.DEFAULT_SORT_ORDER;
                break;
            case 6:
                order = "DateAdded DESC";
                break;
            case 7:
                order = "AlbumCount DESC";
                break;
            case 8:
                order = "MediaCount DESC";
                break;
            default:
                throw new IllegalStateException("unhandled sorting value: " + sort);

        }

        if (reverse) {
            order = SortUtils.reverseSortOrder(order);
        }

        if (sort != 0) {
            // add secondary sort
            order += ", " + NGMediaStore.ComposerColumns.DEFAULT_SORT_ORDER;
        }

        return order;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Activity activity = getActivity();
        // Returns no loader while detached from an activity.
        if (activity == null) {
            return null;
        }

        Context context = activity.getApplicationContext();
        Uri uri = NGMediaStore.ComposerColumns.CONTENT_URI;

        // build the requested projection
        ArrayList<String> cols = new ArrayList<>();
        cols.add("_id");
        cols.add("ComposerName");
        cols.add("MediaCount");
        cols.add("AlbumCount");
        cols.add("MaxSourceType");
        cols.add("Pinned");

        // build selection
        StringBuilder selection = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<>();

        if (!TextUtils.isEmpty(filter)) {
            // convert filter to selection args and add selection
            String[] tokens = filter.split(" ");
            for (int i = 0; i < tokens.length; i++) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("ComposerName LIKE ?");
                selectionArgs.add("%" + tokens[i] + "%");
            }
        }

        String selectionString = selection.toString();
        String[] selectionArgsArr;
        // With no filter, both arguments are null so the query is unfiltered.
        if (selectionString.length() == 0) {
            selectionString = null;
            selectionArgsArr = null;
        } else {
            selectionArgsArr = selectionArgs.toArray(new String[selectionArgs.size()]);
        }

        // build sort order
        String orderBy = buildSortOrder(sorting, sortReverseOrder);

        // add sorting column, if required
        List<String> sortCols = Arrays.asList(ComposerListAdapter.PROJECTION);
        // The first word of the order is added as a column only when the whole order string equals
        // an entry of the adapter's projection.
        if (sortCols.contains(orderBy)) {
            cols.add(orderBy.split(" ")[0]);
        }

        if (AllPlayAvailability.isLocalOnlyMode(context)) {
            // Appended as a query string on the composer URI for the provider to read.
            uri = Uri.parse(uri.toString() + "?localOnly=1");
        }

        return new CursorLoader(context, uri, cols.toArray(new String[cols.size()]),
                selectionString, selectionArgsArr, orderBy);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.composers, menu);
    }
}
