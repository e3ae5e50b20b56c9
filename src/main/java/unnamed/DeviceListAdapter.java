/*
 * Base list adapter for device rows that also acts as a controller listener. The register and
 * unregister methods add or remove it through AllPlayManager. Subclasses push new rows through
 * refreshItems, which swaps the list on the main thread. A null list counts as empty. The session
 * is read once, at construction, from AllPlayPlayer.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

abstract class DeviceListAdapter extends BaseAdapter implements AllPlayControllerInternal.ControllerListener
{
    protected Context context;
    protected final LayoutInflater inflater;
    protected List<Object> items;
    protected AllPlayPlayer session;
    
    DeviceListAdapter(final Context context) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        this.session = AllPlayPlayer.getInstance();
    }
    
    public int getCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }
    
    public Object getItem(final int position) {
        // Unlike getCount, this has no null guard, so positions must stay below getCount.
        return this.items.get(position);
    }
    
    public long getItemId(final int position) {
        return position;
    }
    
    void register() {
        AllPlayManager.getInstance().addListener(this);
    }
    
    // Replaces the items on the main thread.
    protected void refreshItems(final List<Object> list) {
        // Posting to the main looper lets callbacks arriving on any thread update the list. The
        // invalidate, set, change order reports the old data as gone before the new list is
        // announced.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DeviceListAdapter.this.notifyDataSetInvalidated();
                DeviceListAdapter.this.setItems(list);
                DeviceListAdapter.this.notifyDataSetChanged();
            }
        });
    }
    
    protected void setItems(final List<Object> items) {
        this.items = items;
    }
    
    void unregister() {
        AllPlayManager.getInstance().removeListener(this);
    }
}
