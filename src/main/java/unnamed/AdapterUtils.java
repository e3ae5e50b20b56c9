/*
 * Holds release, which is called on an adapter when its list is dropped; the method changes
 * nothing.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

public class AdapterUtils {
	/**
	 * Frees an adapter returned by DragReorderHelper.wrap once its list is gone. That adapter is the
	 * list's own, which holds no drag state, so nothing is left to free.
	 */
	public static void release(RecyclerView.Adapter adapter) {
	}
}
