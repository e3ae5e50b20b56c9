/*
 * Holds one artwork load: the URL, a size key, the callback, and a Handler tied to the Looper of
 * the thread that creates the request. cancel only sets a flag.
 */
package unnamed;

import android.os.Handler;

class ArtworkRequest implements ArtworkCache.ArtworkRequestListener {

    protected String url = null;
    protected int size = -1;
    protected ArtworkLoadCallback callback = null;
    protected Handler handler = null;
    protected boolean cancelled = false;

    public ArtworkRequest(String url, int size, ArtworkLoadCallback callback) {
        this.url = url;
        this.size = size;
        this.callback = callback;
        // new Handler() binds to the current thread's Looper, so a request has to be created on a
        // thread that has one.
        this.handler = new Handler();
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
