/*
 * Keeps decoded artwork drawables in an LruCache whose budget is counted in bitmap bytes. Every
 * removed entry is reported to the owning cache's handler.
 */
package unnamed;

import android.util.LruCache;

class BitmapLruCache extends LruCache<String, RefCountedBitmapDrawable> {

    final ArtworkCache cache;

    public BitmapLruCache(ArtworkCache cache, int maxSize) {
        super(maxSize);
        this.cache = cache;
    }

    @Override
    protected int sizeOf(String key, RefCountedBitmapDrawable value) {
        // Each entry costs its bitmap's byte count, so maxSize is a byte budget.
        return value.getBitmap().getByteCount();
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, RefCountedBitmapDrawable oldValue,
            RefCountedBitmapDrawable newValue) {
        // Eviction, replacement and explicit removal all post message 2 with the old drawable, and
        // the cache handler decides what follows.
        ArtworkCache.getHandler(cache).sendMessage(ArtworkCache.getHandler(cache).obtainMessage(2,
                oldValue));
    }
}
