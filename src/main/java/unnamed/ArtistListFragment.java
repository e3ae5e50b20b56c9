/*
 * Uses layout type 1 and an ArtistListAdapter, with this fragment as the listener.
 */
package unnamed;

import android.content.Context;

public class ArtistListFragment extends ArtistsBaseFragment {

    public ArtistListFragment() {
        setLayoutType(1);
    }

    @Override
    protected BaseItemAdapter createAdapter(Context context) {
        return new ArtistListAdapter(context, this);
    }
}
