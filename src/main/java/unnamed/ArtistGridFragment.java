package unnamed;

import android.content.Context;

/**
 * Artist screen using layout type 0 with the grid adapter.
 */
public class ArtistGridFragment extends ArtistsBaseFragment {

    public ArtistGridFragment() {
        setLayoutType(0);
    }

    @Override
    protected BaseItemAdapter createAdapter(Context context) {
        return new ArtistGridAdapter(context, this);
    }
}
