/*
 * A bitmap drawable with two counters, in-use references and pins, that controls when its bitmap
 * goes back to the owning cache's reuse pool. Each decrement calls tryRecycle, which pushes the
 * bitmap once, as a soft reference, into the pool for its size key when both counts reach zero.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.doubleTwist.widget.DTSlidingQueueView;

import java.lang.ref.SoftReference;
import java.util.Stack;

public class RefCountedBitmapDrawable extends BitmapDrawable implements DTSlidingQueueView.ArtworkItem {

    final ArtworkCache cache;
    private String key = null;
    private int sizeKey = -1;
    /**
     * The counts are volatile for reads, but every change happens inside synchronized(this).
     */
    private volatile int refCount = 0;
    private volatile int pinCount = 0;
    private volatile boolean recycled = false;

    public RefCountedBitmapDrawable(ArtworkCache cache, Resources res, Bitmap bitmap, String key, int sizeKey) {
        super(res, bitmap);
        this.cache = cache;
        this.key = key;
        this.sizeKey = sizeKey;
    }

    public String getKey() {
        return key;
    }

    public void setInUse(boolean inUse) {
        synchronized (this) {
            if (inUse) {
                ++refCount;
            }
            else {
                // Releasing at zero throws, so each release must match an earlier setInUse(true).
                if (refCount == 0) {
                    throw new IllegalStateException("refCount already at 0");
                }
                --refCount;
                tryRecycle();
            }
        }
    }

    protected void setPinned(boolean pinned) {
        synchronized (this) {
            if (pinned) {
                ++pinCount;
            }
            else {
                if (pinCount == 0) {
                    throw new IllegalStateException("refCount already at 0");
                }
                --pinCount;
                tryRecycle();
            }
        }
    }

    /**
     * The locks are taken in order: this, then the pool map, then the single pool. A pool must
     * already exist for sizeKey.
     */
    private void tryRecycle() {
        synchronized (this) {
            if (!recycled && pinCount <= 0 && refCount <= 0) {
                Stack<SoftReference<Bitmap>> recyclePool;
                synchronized (ArtworkCache.getBitmapPools(cache)) {
                    recyclePool = ArtworkCache.getBitmapPools(cache).get(sizeKey);
                }
                synchronized (recyclePool) {
                    recyclePool.push(new SoftReference<>(getBitmap()));
                }
                // recycled is never reset, so the bitmap is pushed at most once even if the counts
                // later rise and fall again.
                recycled = true;
            }
        }
    }
}
