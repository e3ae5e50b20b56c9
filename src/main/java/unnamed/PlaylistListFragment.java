/*
 * Builds the CursorLoader for the playlist list, narrowed by the current search filter, and
 * forwards row clicks and preference changes to the host activity. The loader's projection
 * supplies the _id, Name, ArtworkLocalPath and Pinned columns that the adapters look up when a
 * cursor is swapped in. Subclasses pick the layout type and create the adapter, passing the
 * fragment as its item listener.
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
import android.view.MenuItem;

import com.doubleTwist.providers.NGMediaStore;

import java.util.ArrayList;

/**
 * Base for the playlist list screens; subclasses supply the adapter and view mode. Selection and
 * preference changes go to the host activity only when it implements PlaylistListener.
 */
public abstract class PlaylistListFragment extends BaseItemFragment implements BaseItemAdapter.ItemListener {

    public interface PlaylistListener {
        /**
         * Receives the clicked row's id and its title text.
         */
        void onPlaylistSelected(long playlistId, String name);
        void onPlaylistsPreferenceChanged();
    }

    @Override
    protected int getLayoutResource(Context context) {
        // When shouldShowUpsell holds, the upsell layout replaces the normal one.
        return shouldShowUpsell(context) ? R.layout.fragment_playlists_upsell : super.getLayoutResource(context);
    }

    @Override
    protected String resolvePrefName(String suffix) {
        // For example, the suffix Sort gives the preference name PlaylistsSort.
        return String.format("Playlists%s", suffix);
    }

    @Override
    public void onItemClick(int position, long id, String title, String subtitle, int flags) {
        final Activity activity = getActivity();
        if (!(activity instanceof PlaylistListener)) {
            return;
        }
        ((PlaylistListener)activity).onPlaylistSelected(id, title);
    }

    @Override
    protected int getExtraLayoutResource() {
        return R.layout.playlists_list_static_item;
    }

    @Override
    protected int getLoaderId() {
        return 1212387922;
    }

    @Override
    protected Uri getContentUri() {
        return NGMediaStore.Playlists.CONTENT_URI;
    }

    @Override
    protected int getTitleResource() {
        return R.plurals.n_playlists;
    }

    @Override
    protected void onPreferenceChanged() {
        final Activity activity = getActivity();
        if (!(activity instanceof PlaylistListener)) {
            return;
        }
        ((PlaylistListener)activity).onPlaylistsPreferenceChanged();
    }

    @Override
    protected void playAll() {
        BasePlayerActivity activity = (BasePlayerActivity)getActivity();
        if (activity == null) {
            return;
        }
        // On this screen the play-all hook opens the new-playlist dialog, passing null.
        activity.showNewPlaylistDialog(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Activity activity = getActivity();
        // Without an activity no loader is created.
        if (activity == null) {
            return null;
        }

        // The application context keeps the loader from holding the activity.
        final Context context = activity.getApplicationContext();
        Uri uri = NGMediaStore.Playlists.CONTENT_URI;

        ArrayList<String> projectionList = new ArrayList<String>();
        projectionList.add("_id");
        projectionList.add("Name");
        projectionList.add("ArtworkLocalPath");
        projectionList.add("Pinned");

        final StringBuilder selection = new StringBuilder();
        final ArrayList<String> filters = new ArrayList<String>();

        // Each space-separated token adds a Name LIKE clause joined by AND, so every token must
        // appear in the name. For example, the filter rock 90s gives Name LIKE ? AND Name LIKE ?
        // with %rock% and %90s%. Consecutive spaces give empty tokens, whose %% pattern matches
        // any name.
        if (!TextUtils.isEmpty(filter)) {
            final String[] tokens = filter.split(" ");
            for (int i = 0; i < tokens.length; i++) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("Name LIKE ?");
                filters.add("%" + tokens[i] + "%");
            }
        }

        final String selectionString = selection.toString();
        final String[] filterArray;
        // With no filter, both selection and arguments are null, so every playlist loads.
        if (selectionString.length() == 0) {
            filterArray = null;
        } else {
            filterArray = filters.toArray(new String[filters.size()]);
        }

        String sort = NGMediaStore.Playlists.DEFAULT_SORT_ORDER;

        return new CursorLoader(context,
                uri,
                projectionList.toArray(new String[projectionList.size()]),
                filterArray == null ? null : selectionString,
                filterArray,
                sort);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.playlist_list, menu);

        final MenuItem item = menu.findItem(R.id.play_all);
        if (item != null) {
            BaseActivity activity = (BaseActivity)getActivity();
            // Play all is hidden when the host activity is handling a pick action, and shown when
            // there is no activity.
            final boolean hasPickAction = (activity != null && activity.isPickAction());
            item.setVisible(!hasPickAction);
        }
    }

}
