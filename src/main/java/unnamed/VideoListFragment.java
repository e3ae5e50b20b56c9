package unnamed;

import android.content.Context;

public class VideoListFragment extends VideoBaseFragment
{

	public VideoListFragment()
	{
		// The list uses layout type 0 and the grid uses 1.
		this.setLayoutType(0);
	}

	@Override
	protected BaseItemAdapter createAdapter(Context context)
	{
		return new VideoListAdapter(context, this);
	}

}
