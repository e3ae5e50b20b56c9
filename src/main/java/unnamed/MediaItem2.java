/*
 * Describes one playable item: its URI, store type, id, artist, album and metadata, plus an
 * optional source object and the MediaItemFactory that acts on it. Playback calls pass the source
 * to that factory and return fixed defaults when either the source or the factory is unset.
 * setDuration and setRating also rebuild the cached metadata once the factory accepts the change.
 * getUri prefers the stored URI; otherwise it resolves the media id off the main thread, through a
 * lookup chosen by store type.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.util.Log;
import android.util.Pair;

import com.doubleTwist.providers.NGMediaStore;

import java.util.Map;

public class MediaItem2 {
    protected Object source = null;
    protected MediaItemFactory handler = null;

    protected String mediaId = null;
    protected Context context = null;
    protected Uri uri = null;
    protected long addedTime = 0;
    protected String artist = null;
    protected String album = null;
    protected MediaMetadataCompat metadata = null;
    protected NGMediaStore.StoreType storeType = null;

    protected MediaItem2() {
    }

    public MediaItem2(
            final Context context,
            final Uri uri,
            final NGMediaStore.StoreType storeType,
            final String mediaId,
            final long addedTime,
            final String artist,
            final String album,
            final MediaMetadataCompat metadata) {
        this.uri = uri;
        this.addedTime = addedTime;
        this.artist = artist;
        this.album = album;
        this.metadata = metadata;
        this.storeType = storeType;
        this.mediaId = mediaId;
        this.context = context;

        // A store type is inferred only when a URI is given without one: a file scheme gives
        // LOCAL, and any other scheme, or no scheme, gives STREAM. An explicit store type is kept
        // as given.
        if (this.uri != null && this.storeType == null) {
            if (!ContentResolver.SCHEME_FILE.equals(this.uri.getScheme())) {
                this.storeType = NGMediaStore.StoreType.STREAM;
            } else {
                this.storeType = NGMediaStore.StoreType.LOCAL;
            }
        }
    }

    // convenience constructor
    public MediaItem2(
            final Uri uri,
            final long addedTime,
            final String artist,
            final String album,
            final MediaMetadataCompat metadata) {
        // Context, store type and media id are left null, so the store type comes from the URI.
        // Called off the main thread, getRemoteUri returns null because there is no media id.
        this(null, uri, null, null, addedTime, artist, album, metadata);
    }

    public Object getSource() {
        return source;
    }

    /**
     * The factory is called with this source for each playback operation, and both must be
     * non-null for those operations to do anything.
     */
    public void setSource( final Object obj, MediaItemFactory handler) {
        this.source = obj;
        this.handler = handler;
    }

    public boolean setVolume(float volume) {
        if (handler != null && source != null) {
            return handler.setVolume(source, volume);
        }
        return false;
    }

    public boolean setDuration(long duration) {
        if (handler != null && source != null) {
            // Metadata is rebuilt, as a copy carrying the new duration, only after the factory
            // accepts the change. Null metadata stays null, but true is still returned.
            if (handler.setDuration(source, duration)) {
                if (metadata != null) {
                    android.support.v4.media.MediaMetadataCompat.Builder builder =
                        new android.support.v4.media.MediaMetadataCompat.Builder(metadata);
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
                    metadata = builder.build();
                }
                return true;
            }
        }
        return false;
    }

    public boolean setRating(RatingCompat rating) {
        if (handler != null && source != null) {
            if (handler.setRating(source, rating)) {
                if (metadata != null) {
                    android.support.v4.media.MediaMetadataCompat.Builder builder =
                            new android.support.v4.media.MediaMetadataCompat.Builder(metadata);
                    // Same pattern as setDuration, storing the rating under the user rating key.
                    builder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, rating);
                    metadata = builder.build();
                }
                return true;
            }
        }
        return false;
    }

    public MediaItemFactory getHandler() {
        return handler;
    }

    public boolean seekTo(long pos) {
        if (handler != null && source != null) {
            return handler.seekTo(source, pos);
        }
        return false;
    }

    public long getAddedTime() {
        return addedTime;
    }

    public Pair<android.net.Uri, Map<String, String>> getLocalUri() {
        if (uri != null) {
            // A stored URI always comes with null headers.
            return new Pair(uri, null);
        }
        return null;
    }

    public Pair<Uri, Map<String, String>> getRemoteUri() {
        // Resolution goes through account and resolver lookups, so a call on the main thread fails
        // at once with IllegalStateException.
        if (LaunchTracker.isMainThread()) {
            throw new IllegalStateException("getRemoteUri should not be called on main thread");
        }

        if (mediaId != null) {
            Uri uri = null;

            try {
                // Only the CLOUD_ACCOUNT, URI_RESOLVER and REMOTE_RESOLVER store types are
                // resolved; any other type gives null.
                if (storeType == NGMediaStore.StoreType.CLOUD_ACCOUNT) {
                    final CloudAccount account = AllPlayAvailability.getCloudAccount(context);
                    if (account != null) {
                        final RemoteItem item = account.getLibrary().findItem(mediaId);
                        if (item != null) {
                            uri = Uri.parse(item.getUrl());
                        }
                    } else {
                        Log.e("MediaItem", "getRemoteUri: missing " + storeType + " account");
                    }
                } else if (storeType == NGMediaStore.StoreType.URI_RESOLVER) {
                    final UriResolver resolver = AllPlayAvailability.getUriResolver(context);
                    if (resolver != null) {
                        uri = resolver.resolve(mediaId);
                    } else {
                        Log.e("MediaItem", "getRemoteUri: missing " + storeType + " account");
                    }
                } else if (storeType == NGMediaStore.StoreType.REMOTE_RESOLVER) {
                    final RemoteResolver resolver = AllPlayAvailability.getRemoteResolver(context);
                    if (resolver != null) {
                        // The remote resolver's pair is returned as it is, so only this path can
                        // carry headers. The other two paths wrap a bare URI.
                        return resolver.resolve(mediaId);
                    } else {
                        Log.e("MediaItem", "getRemoteUri: missing " + storeType + " account");
                    }
                }
            } catch(Exception e) {
                // An exception from any lookup is logged and leads to a null result instead of
                // propagating.
                Log.e("MediaItem", "error getting remote uri", e);
            }

            if (uri != null) {
                return new Pair(uri, null);
            }
        }
        return null;
    }

    public Pair<Uri, Map<String, String>> getUri() {
        Pair<Uri, Map<String, String>> pair;

        // A stored URI returns before remote resolution, so the main-thread check applies only
        // when no URI is stored.
        pair = getLocalUri();
        if (pair != null) {
            return pair;
        }

        return getRemoteUri();
    }

    public String getLocalPath() {
        // Only file URIs have a local path; every other scheme gives null.
        if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    public String getMediaId() {
        return mediaId;
    }

    public NGMediaStore.StoreType getStoreType() {
        return storeType;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public MediaMetadataCompat getMetadata() {
        return metadata;
    }

    public long getDuration() {
        // -1 means the metadata is null or has no duration.
        long duration = -1;
        if (metadata != null && metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DURATION))
            duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        return duration;
    }

    public float getSpeed() {
        if (handler != null && source != null) {
            return handler.getSpeed(source);
        }
        // Without both a source and a handler, the speed falls back to 1.0; getBufferedPosition
        // below falls back to -1 in the same case.
        return 1.0f;
    }

    public long getBufferedPosition() {
        if (handler != null && source != null) {
            return handler.getBufferedPosition(source);
        }
        return -1;
    }

    public boolean isPlaying() {
        if (handler != null && source != null) {
            return handler.isPlaying(source);
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("MediaItem { ");
        s.append("title=" + (metadata != null ? metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) : null));
        s.append(" }");
        return s.toString();
    }
}
