/*
 * A playlist list screen that uses layout type 1 and binds its rows with ArtworkPlaylistAdapter,
 * passing itself as the item listener.
 */
package unnamed;

import android.content.Context;

public class ArtworkPlaylistFragment extends PlaylistListFragment {

    public ArtworkPlaylistFragment() {
        setLayoutType(1);
    }

    @Override
    protected BaseItemAdapter createAdapter(Context context) {
        return new ArtworkPlaylistAdapter(context, this);
    }

}
