/*
 * Base for artist screens. It builds the CursorLoader query for all artists or for album artists
 * only, keeps the album-artists-only flag across saved state, and forwards clicks and preference
 * changes to a host activity that implements ArtistSelectionListener. onCreateLoader combines a
 * projection, a LIKE filter built from the inherited filter text, and an order from
 * buildSortOrder. Changing the flag through setAlbumArtistsOnly triggers onFilterOrSortChanged.
 * Subclasses only choose a layout type and an adapter.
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

public abstract class ArtistsBaseFragment extends BaseItemFragment
        implements BaseItemAdapter.ItemListener {

    private boolean albumArtistsOnly = false;
    /**
     * Sortable columns for the artist adapters. Its single entry is the default artist sort order,
     * which onCreateLoader also compares with the built sort order.
     */
    public static final String[] DEFAULT_PROJECTION = new String[] {
            NGMediaStore.Artists.DEFAULT_SORT_ORDER
    };

    @Override
    protected String resolvePrefName(String prefsBaseName) {
        // A base name of "Sort" would become "ArtistsSort", which keeps artist preferences apart.
        return String.format("Artists%s", prefsBaseName);
    }

    /**
     * Copies the base state and the album-artists flag from another artist fragment and returns
     * this so calls can be chained.
     */
    public ArtistsBaseFragment copyStateFrom(ArtistsBaseFragment fragment) {
        super.copyFrom(fragment);
        albumArtistsOnly = fragment.albumArtistsOnly;
        return this;
    }

    @Override
    public void onItemClick(int position, long id, String title, String subtitle, int flags) {
        Activity activity = getActivity();
        // A click is dropped unless the host activity implements ArtistSelectionListener, which
        // also covers a null activity.
        if (!(activity instanceof ArtistSelectionListener)) {
            return;
        }
        ArtistSelectionListener listener = (ArtistSelectionListener) activity;
        listener.onArtistSelected(id, title);
    }

    public static interface ArtistSelectionListener {
        void onArtistSelected(long artistId, String artistName);
        void onArtistsPreferenceChanged();
    }

    @Override
    protected void onPreferenceChanged() {
        Activity activity = getActivity();
        if (!(activity instanceof ArtistSelectionListener)) {
            return;
        }
        ArtistSelectionListener listener = (ArtistSelectionListener) activity;
        // A preference change is passed to the activity as onArtistsPreferenceChanged.
        listener.onArtistsPreferenceChanged();
    }

    public void setAlbumArtistsOnly(boolean albumArtistsOnly) {
        // Only a real change triggers onFilterOrSortChanged, so setting the same value again does
        // not reload.
        if (this.albumArtistsOnly != albumArtistsOnly) {
            this.albumArtistsOnly = albumArtistsOnly;
            onFilterOrSortChanged();
        }
    }

    public boolean isAlbumArtistsOnly() {
        return albumArtistsOnly;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The flag is restored from the key written in onSaveInstanceState and defaults to
            // false.
            albumArtistsOnly = savedInstanceState.getBoolean("AlbumArtistsOnly", false);
        }
    }

    @Override
    protected int getLoaderId() {
        return 1233388903;
    }

    @Override
    protected int getSortMenuResId() {
        return R.menu.menu_artists_sort;
    }

    @Override
    protected int getTitleResource() {
        return R.plurals.numArtists;
    }

    @Override
    protected Uri getContentUri() {
        return albumArtistsOnly ? NGMediaStore.Artists.ALBUM_ARTISTS_URI : NGMediaStore.Artists.CONTENT_URI;
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Activity activity = getActivity();
        // With no activity attached no loader is created, and null is returned.
        if (activity == null) {
            return null;
        }

        Context context = activity.getApplicationContext();
        Uri contentUri = albumArtistsOnly ? NGMediaStore.Artists.ALBUM_ARTISTS_URI : NGMediaStore.Artists.CONTENT_URI;
        List<String> projection = new ArrayList<>();
        projection.add("_id");
        projection.add("ArtistName");
        projection.add("ArtworkLocalPath");
        projection.add("ArtworkVibrantColor");
        // The count column depends on the mode, and the adapters test which index exists to choose
        // the subtitle.
        if (albumArtistsOnly) {
            projection.add("AlbumCount");
        }
        else {
            projection.add("MediaCount");
        }
        projection.add("MaxSourceType");
        projection.add("Pinned");

        StringBuilder selection = new StringBuilder();
        List<String> selectionArgsList = new ArrayList<>();

        // A filter "foo bar" gives "ArtistName LIKE ? AND ArtistName LIKE ?" with the arguments
        // "%foo%" and "%bar%", so every word must match. Repeated spaces produce empty words whose
        // "%%" argument matches anything.
        if (!TextUtils.isEmpty(filter)) {
            String[] filterSplit = filter.split(" ");
            for (int i = 0; i < filterSplit.length; ++i) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("ArtistName LIKE ?");
                selectionArgsList.add("%" + filterSplit[i] + "%");
            }
        }

        String artistSelection = selection.toString();
        String[] selectionArgs = null;
        // An empty selection becomes null, so the query has no WHERE clause and no arguments.
        if (artistSelection.length() == 0) {
            artistSelection = null;
        }
        else {
            selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
        }

        String sortOrder = buildSortOrder(sorting, sortReverseOrder);
        List<String> defaultProjections = Arrays.asList(DEFAULT_PROJECTION);
        // Only when the order equals the default entry, as with sort type 0 and no reversal, is
        // its first space-separated token added to the projection.
        if (defaultProjections.contains(sortOrder)) {
            String[] sortColumns = sortOrder.split(" ");
            projection.add(sortColumns[0]);
        }

        // Local-only mode adds the localOnly=1 query parameter to the content URI string.
        if (AllPlayAvailability.isLocalOnlyMode(context)) {
            contentUri = Uri.parse(contentUri.toString() + "?localOnly=1");
        }

        String[] projectionArray = projection.toArray(new String[projection.size()]);
        return new CursorLoader(context, contentUri, projectionArray, artistSelection, selectionArgs, sortOrder);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_artists, menu);
    }

    /**
     * Maps a sort type to an ORDER BY clause and throws for any type not listed. Reversal applies
     * only to the primary key, and the default artist order is then appended as a tiebreak for
     * every type except 0. For example, type 7 without reversal gives "AlbumCount DESC, " followed
     * by the default order.
     */
    private static String buildSortOrder(int sortType, boolean sortReverse) {
        String orderBy;
        switch (sortType) {
            case 0:
                orderBy = NGMediaStore.Artists.DEFAULT_SORT_ORDER;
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
                throw new IllegalStateException("unhandled sorting value: " + sortType);
        }
        String orderByFinal = orderBy;
        if (sortReverse) {
            orderByFinal = SortUtils.reverseSortOrder(orderBy);
        }
        if (sortType != 0) {
            orderByFinal += ", " + NGMediaStore.Artists.DEFAULT_SORT_ORDER;
        }
        return orderByFinal;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("AlbumArtistsOnly", albumArtistsOnly);
    }
}
