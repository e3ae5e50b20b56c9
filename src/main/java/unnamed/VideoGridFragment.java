package unnamed;

import android.content.Context;

public class VideoGridFragment extends VideoBaseFragment
{
	
	public VideoGridFragment()
	{
		// The grid uses layout type 1 and the list uses 0.
		this.setLayoutType(1);
	}

	@Override
	protected BaseItemAdapter createAdapter(Context context)
	{
		return new VideoGridAdapter(context, this);
	}

}
