/*
 * Shows one folder of the media store as a single list: its subfolders first, then the tracks
 * directly inside it. Two cursor loaders query folders by ParentId and tracks by FolderId, both
 * taken from the "FolderId" argument, where a missing id means the root level. Each result fills
 * its own adapter, and combinedAdapter splits list positions between them. The adapters are built
 * in onViewCreated and the loaders start in onResume, so the adapters exist before any result
 * arrives. Only the track query depends on the sort setting, and a folder that empties after
 * having content pops itself off the back stack.
 */
package unnamed;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.doubleTwist.providers.NGMediaStore;
import com.doubleTwist.widget.FastScroller;

import java.util.ArrayList;

public class FolderListFragment extends ArtworkStatusFragment implements BaseItemAdapter.ItemListener, ComposerAdapter.ComposerItemListener {

    public interface FolderOpenListener {
        void onFolderOpened(long parentId, String name);
    }

    /**
     * Both are null until onViewCreated creates them; the loader callbacks and combinedAdapter
     * read them through these fields.
     */
    private ComposerAdapter folderAdapter = null;
    private SongsAdapter trackAdapter = null;

    private LoaderManager.LoaderCallbacks<Cursor> folderLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        // Row count of the last folder result; it lets handleCursor react to a change from
        // non-empty to empty, not to a folder that was empty from the start.
        private int previousCount = 0;

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            }

            Context appContext = activity.getApplicationContext();
            StringBuilder selSB = new StringBuilder();
            ArrayList<String> selArgs = new ArrayList<>();
            // Yields "ParentId=?" with the folder id as its argument, or "ParentId IS NULL" at the
            // root; selectionArgs stays null when there is no argument.
            selSB.append("ParentId");
            Long folderId = getOptionalLongArgument("FolderId");
            if (folderId != null) {
                selSB.append("=?");
                selArgs.add(String.valueOf(folderId));
            } else {
                selSB.append(" IS NULL");
            }
            String selection = selSB.toString();
            String[] selectionArgs = (selArgs.size() != 0)
                    ? selArgs.toArray(new String[selArgs.size()])
                    : null;
            return new CursorLoader(
                    appContext, NGMediaStore.Folder.CONTENT_URI, new String[]{
                            "_id",
                            "Name",
                            "Pinned",
                            "FolderCount",
                            "MediaCount",
                    },
                    selection, selectionArgs,
                    NGMediaStore.Folder.DEFAULT_SORT_ORDER);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            handleCursor(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the cursor and redraws at once, so the list stops showing rows from the
            // released cursor.
            folderAdapter.swapCursor(null);
            combinedAdapter.notifyDataSetChanged();
        }

        // Redraws the combined list only once the track adapter also holds a cursor, so the first
        // draw waits for both queries. With a previous count of 3, a new count of 0 and no tracks,
        // popOnEmpty runs; a first result of 0 leaves previousCount at 0 and nothing happens.
        public void handleCursor(Loader<Cursor> loader, Cursor data) {
            folderAdapter.swapCursor(data);
            if (trackAdapter.getCursor() != null) {
                combinedAdapter.notifyDataSetChanged();
            }
            if (data != null) {
                int count = data.getCount();
                if (previousCount != 0 && count == 0 && trackAdapter.getItemCount() == 0) {
                    popOnEmpty();
                }
                previousCount = count;
            }
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> trackLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        private int previousCount = 0;

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            }

            Context appContext = activity.getApplicationContext();
            StringBuilder selSB = new StringBuilder();
            ArrayList<String> selArgs = new ArrayList<>();
            // Tracks match on FolderId, or on FolderId IS NULL at the root, in the same way as the
            // folder query.
            selSB.append("FolderId");
            Long folderId = getOptionalLongArgument("FolderId");
            if (folderId != null) {
                selSB.append("=?");
                selArgs.add(String.valueOf(folderId));
            } else {
                selSB.append(" IS NULL");
            }
            // When isLocalOnlyMode reports true, only tracks with a LocalPath are listed.
            if (AllPlayAvailability.isLocalOnlyMode(appContext)) {
                selSB.append(" AND LocalPath IS NOT NULL");
            }
            String selection = selSB.toString();
            String[] selectionArgs = (selArgs.size() != 0)
                    ? selArgs.toArray(new String[selArgs.size()])
                    : null;
            // The track order follows the fragment's sorting settings; the folder query uses the
            // folder default order whatever those settings are.
            String sort = buildSortOrder(sorting, sortReverseOrder);
            return new CursorLoader(
                    appContext, NGMediaStore.Media.CONTENT_URI, new String[]{
                            "_id",
                            "Title",
                            "ArtistName",
                            "LocalPath",
                            "ArtworkLocalPath",
                            "AlbumArtworkLocalPath",
                    },
                    selection, selectionArgs,
                    sort);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            handleCursor(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            trackAdapter.swapCursorWithSort(null, null);
            combinedAdapter.notifyDataSetChanged();
        }

        // Same steps as the folder handler with the two adapters' roles swapped.
        public void handleCursor(Loader<Cursor> loader, Cursor data) {
            trackAdapter.swapCursorWithSort(data, null);
            if (folderAdapter.getCursor() != null) {
                combinedAdapter.notifyDataSetChanged();
            }
            if (data != null) {
                int count = data.getCount();
                if (previousCount != 0 && count == 0 && folderAdapter.getItemCount() == 0) {
                    popOnEmpty();
                }
                previousCount = count;
            }
        }
    };

    /**
     * Returns "Folders" whatever baseName is passed.
     */
    protected String resolvePrefName(String baseName) {
        return "Folders";
    }

    /**
     * Maps a sort index to an ORDER BY clause; indices not listed, such as 7 or 8, throw. Reversal
     * runs before index 9 gets GROUP_SORT_ORDER put in front, so for 9 only the track-number part
     * is reversed: GROUP_SORT_ORDER followed by the reversed form of "TrackNumber ASC".
     */
    private static String buildSortOrder(int sort, boolean reverseOrder) {
        String orderBy;
        switch (sort) {
            case 0:
                orderBy = NGMediaStore.Media.DEFAULT_SORT_ORDER;
                break;
            case 1:
                orderBy = NGMediaStore.Media.ALTERNATE_SORT_ORDER;
                break;
            case 2:
                orderBy = "Year DESC";
                break;
            case 3:
                orderBy = "Duration DESC";
                break;
            case 4:
                orderBy = "UserRating DESC";
                break;
            case 5:
                orderBy = "PlayCount DESC";
                break;
            case 6:
                orderBy = "DateAdded DESC";
                break;
            case 9:
                orderBy = "TrackNumber ASC";
                break;
            default:
                throw new IllegalStateException("unhandled sorting value: " + sort);
        }
        if (reverseOrder) {
            orderBy = SortUtils.reverseSortOrder(orderBy);
        }
        if (sort == 9) {
            orderBy = NGMediaStore.Media.GROUP_SORT_ORDER + ", " + orderBy;
        }
        return orderBy;
    }

    @Override
    public void checkSortMenuItem(Menu menu) {
        super.checkSortMenuItem(menu);
        MenuItem menuItem = menu.findItem(R.id.menu_sort_last_played);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
        menuItem = menu.findItem(R.id.menu_sort_date_added);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }
    }

    @Override
    protected int getSortMenuResId() {
        return R.menu.composer_sort;
    }

    @Override
    public void onSelectionChanged(Long[] selectedIds) {
    }

    @Override
    public void onItemClick(int position, long itemId, String trackName, String thumbnailUri, int flags) {
        BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (activity.isTopLevelItem(flags)) {
            playMedia(collectTrackIds(), position - folderAdapter.getItemCount(), false);
        }
    }

    @Override
    public boolean onItemLongClick(int position, long itemId, String trackName) {
        return false;
    }

    /**
     * Reads every _id from the track cursor in cursor order, leaving the cursor past its last row.
     * Returns null before the first track result arrives, and an empty array for an empty cursor.
     */
    private Long[] collectTrackIds() {
        Cursor mediaCursor = trackAdapter.getCursor();
        if (mediaCursor == null) {
            return null;
        }
        Long[] trackIds = new Long[mediaCursor.getCount()];
        int i = 0;
        if (mediaCursor.moveToFirst()) {
            int idColumn = mediaCursor.getColumnIndex("_id");
            do {
                trackIds[i++] = mediaCursor.getLong(idColumn);
            } while (mediaCursor.moveToNext());
        }
        return trackIds;
    }

    public FolderListFragment() {
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.composers, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.list_fragment, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_list_view);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Detaches listeners and the adapter before dropping the reference, so the view no longer
        // holds this fragment's adapter once it is gone.
        recyclerView.clearOnScrollListeners();
        recyclerView.setAdapter(null);
        recyclerView = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses a loader that already exists for an id, so a later resume gets the
        // last result instead of starting a new query.
        final LoaderManager lm = getLoaderManager();
        lm.initLoader(FOLDER_LOADER_ID, null, folderLoaderCallbacks);

        lm.initLoader(TRACK_LOADER_ID, null, trackLoaderCallbacks);
    }

    /**
     * Stores the arguments that onCreateLoader and onActivityCreated read. The id is read only
     * when a loader is built, so call this before the loaders are first created.
     */
    public void saveFolderArgs(long parentId, String name) {
        withLongArgument("FolderId", parentId);
        withStringArgument("FolderName", name);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        // The window title becomes the folder name when one was saved; otherwise the title is left
        // as it is.
        String title = getStringArgument("FolderName");
        if (activity != null && title != null) {
            activity.setTitle(title);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FastScroller scroller = (FastScroller) view.findViewById(R.id.fast_scroller);
        if (scroller != null) {
            scroller.attachRecyclerView(recyclerView);
        }

        // Adapters are created here, once the recycler view exists and before onResume starts the
        // loaders that fill them. Stable ids depend on getItemId keeping folder and track ids
        // apart.
        Context appContext = recyclerView.getContext().getApplicationContext();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(appContext));

        trackAdapter = new SongsAdapter(appContext, this, true);
        folderAdapter = new ComposerAdapter(appContext, this);
        combinedAdapter.setHasStableIds(true);
        recyclerView.setAdapter(combinedAdapter);
    }

    @Override
    public void onItemClick(long itemId, String name) {
        Activity activity = getActivity();
        if (!(activity instanceof FolderOpenListener)) {
            return;
        }
        FolderOpenListener listener = (FolderOpenListener) activity;
        listener.onFolderOpened(itemId, name);
    }

    @Override
    public void onOverflowClick(long id, String name, View anchor, int flags) {
        openItem(NGMediaStore.Folder.CONTENT_URI, id, name, anchor, flags);
    }

    @Override
    public void onItemMenuClick(long id, String title, View anchor, int flags) {
        openItem(NGMediaStore.Media.CONTENT_URI, id, title, anchor, flags);
    }

    @Override
    protected void onFilterOrSortChanged() {
        if (!isResumed()) {
            return;
        }
        getLoaderManager().restartLoader(TRACK_LOADER_ID, null, trackLoaderCallbacks);
    }

    protected void popOnEmpty() {
        final BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) {
            return;
        }
        // will be called from onLoadFinished
        activity.popBackStackDeferred();
    }

    /**
     * Shows the folder adapter's rows below the folder count and the track adapter's rows after
     * them. With 2 folders and 3 tracks, position 1 is folder 1, position 2 is track 0 and
     * position 4 is track 2. A position outside both ranges throws.
     */
    private RecyclerView.Adapter<AnimatedCursorAdapter.ViewHolder> combinedAdapter = new RecyclerView.Adapter<AnimatedCursorAdapter.ViewHolder>() {
        @Override
        public AnimatedCursorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolderAt(parent, viewType);
        }

        @Override
        public void onBindViewHolder(AnimatedCursorAdapter.ViewHolder holder, int position) {
            bindHolderAt(holder, position);
        }

        public AnimatedCursorAdapter.ViewHolder createHolderAt(ViewGroup parent, int viewType) {
            // Each inner adapter builds its own holder, passed viewType 0.
            switch (viewType) {
                case VIEWTYPE_FOLDER:
                    return folderAdapter.onCreateViewHolder(parent, 0);
                case VIEWTYPE_TRACK:
                    return trackAdapter.onCreateViewHolder(parent, 0);
                default:
                    throw new IllegalStateException("illegal viewType: " + viewType);
            }
        }

        public void bindHolderAt(AnimatedCursorAdapter.ViewHolder holder, int index) {
            int folderCount = folderAdapter.getItemCount();
            int songCount = trackAdapter.getItemCount();

            if (folderCount > 0 && index < folderCount) {
                folderAdapter.onBindViewHolder(holder, index);
                return;
            }

            if (songCount > 0 && index >= folderCount) {
                trackAdapter.onBindViewHolder(holder, index - folderCount);
                return;
            }

            throw new IllegalStateException("position not recognized");
        }

        @Override
        public int getItemCount() {
            return folderAdapter.getItemCount() + trackAdapter.getItemCount();
        }

        @Override
        public long getItemId(int index) {
            int folderCount = folderAdapter.getItemCount();
            int songCount = trackAdapter.getItemCount();

            // A folder id of 5 becomes -5, while a track id of 5 stays 5.
            if (folderCount > 0 && index < folderCount) {
                // invert item so that it does not conflict with track ids
                return folderAdapter.getItemId(index) * -1;
            }

            if (songCount > 0 && index >= folderCount) {
                return trackAdapter.getItemId(index - folderCount);
            }

            throw new IllegalStateException("position not recognized");
        }

        @Override
        public int getItemViewType(int index) {
            int folderCount = folderAdapter.getItemCount();
            int songCount = trackAdapter.getItemCount();

            if (folderCount > 0 && index < folderCount) {
                return VIEWTYPE_FOLDER;
            }

            if (songCount > 0 && index >= folderCount) {
                return VIEWTYPE_TRACK;
            }

            throw new IllegalStateException("position not recognized");
        }
    };

    /**
     * View type codes returned by getItemViewType and switched on in createHolderAt.
     */
    private static final int VIEWTYPE_FOLDER = 1;
    private static final int VIEWTYPE_TRACK = 2;
    /**
     * Loader ids in this fragment's LoaderManager; they must differ so that each initLoader call
     * gets its own loader.
     */
    private static final int FOLDER_LOADER_ID = 529316765;
    private static final int TRACK_LOADER_ID = -544035789;
}
