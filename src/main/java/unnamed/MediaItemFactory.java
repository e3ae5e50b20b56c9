/*
 * Base for factories that turn an arbitrary source object into a MediaItem2 and carry out playback
 * operations on it. Each operation has a default that reports failure (false) or a neutral value
 * (speed 1.0, buffered position -1), so subclasses override only what their source supports.
 */
package unnamed;

import android.content.Context;
import android.support.v4.media.RatingCompat;

public abstract class MediaItemFactory {
    protected Context context = null;

    public MediaItemFactory(final Context ctx) {
        context = ctx;
    }

    public abstract MediaItem2 createItem(final Object obj);

    public boolean setVolume(final Object obj, float volume) {
        return false;
    }

    public boolean setDuration(final Object obj, long duration) {
        return false;
    }

    public boolean setRating(final Object obj, RatingCompat rating) {
        return false;
    }

    public float getSpeed(final Object obj) {
        return 1.0f;
    }

    public boolean seekTo(final Object obj, long time) {
        return false;
    }

    public long getBufferedPosition(final Object obj) {
        return -1;
    }

    public boolean isPlaying(final Object obj) {
        return false;
    }
}
