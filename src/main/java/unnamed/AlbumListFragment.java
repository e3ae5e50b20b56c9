/*
 * Uses layout type 0 and an AlbumGridAdapter, with this fragment as the item listener.
 */
package unnamed;

import android.content.Context;

public class AlbumListFragment extends MediaListFragment {

    public AlbumListFragment() {
        setLayoutType(0);
    }

    @Override
    protected BaseItemAdapter createAdapter(Context context) {
        return new AlbumGridAdapter(context, this);
    }
}
