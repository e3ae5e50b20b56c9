/*
 * A playlist list screen that uses layout type 0 and binds its rows with CountPlaylistAdapter,
 * passing itself as the item listener.
 */
package unnamed;

import android.content.Context;

public class CountPlaylistFragment extends PlaylistListFragment {

    public CountPlaylistFragment() {
        setLayoutType(0);
    }

    @Override
    protected BaseItemAdapter createAdapter(Context context) {
        return new CountPlaylistAdapter(context, this);
    }

}
