/*
 * Static helpers for the support media classes. One estimates the live playback position, one
 * copies selected metadata into a Bundle under plain string keys, one writes a long into a
 * metadata builder through reflection, and one normalises playback speed. None of them keeps
 * state.
 */
package unnamed;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;

public final class MediaCompatUtils
{
    public static long getPlaybackPosition(final PlaybackStateCompat state)
    {
        // Only a playing state moves forward with time: a position of 10000 ms last updated 2500
        // ms ago gives 12500 ms. Every other state returns the stored position.
        if (state.getState() == PlaybackStateCompat.STATE_PLAYING)
        {
            // get the updated position
            final long skipOffset = SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime();
            return state.getPosition() + skipOffset;
        }
        return state.getPosition();
    }

    public static Bundle metadataToBundle(MediaMetadataCompat metadata)
    {
        Bundle bundle = new Bundle();

        // Pairs of source key and target key. The loop steps by two, reading index i as the source
        // and i + 1 as the target.
        String[] keys = {
                MediaMetadataCompat.METADATA_KEY_TITLE, "android.media.metadata.TITLE",
                MediaMetadataCompat.METADATA_KEY_ARTIST, "android.media.metadata.ARTIST",
                MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, "android.media.metadata.ALBUM_ARTIST",
                MediaMetadataCompat.METADATA_KEY_ALBUM, "android.media.metadata.ALBUM_TITLE",
                MediaMetadataCompat.METADATA_KEY_AUTHOR, "android.media.metadata.AUTHOR",
                MediaMetadataCompat.METADATA_KEY_COMPOSER, "android.media.metadata.COMPOSER"
        };

        for (int i = 0; i < keys.length; i += 2)
        {
            final String key = keys[i + 0];
            if (metadata.containsKey(key))
            {
                final String value = metadata.getString(key);
                // Missing and empty strings are both skipped, so the bundle never holds empty
                // text.
                if (!TextUtils.isEmpty(value))
                {
                    bundle.putString(keys[i + 1], value);
                }
            }
        }

        // artwork
        String artwork = metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
        // The art URI takes priority; the album art URI is used only when the art URI is empty or
        // absent.
        if (TextUtils.isEmpty(artwork))
        {
            artwork = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        }
        if (!TextUtils.isEmpty(artwork))
        {
            bundle.putString("android.media.metadata.ARTWORK_URI", artwork);
        }

        // duration
        if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DURATION))
        {
            bundle.putLong("android.media.metadata.DURATION",
                    metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        }

        // numbers
        keys = new String[]{
                MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, "android.media.metadata.DISC_NUMBER",
                MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, "android.media.metadata.TRACK_NUMBER",
                MediaMetadataCompat.METADATA_KEY_YEAR, "android.media.metadata.YEAR"
        };

        for (int i = 0; i < keys.length; i += 2)
        {
            final String key = keys[i + 0];
            if (metadata.containsKey(key))
            {
                // Stored as an int, and the cast keeps only the low 32 bits of the long.
                final int num = (int) metadata.getLong(key);
                bundle.putInt(keys[i + 1], num);
            }
        }

        return bundle;
    }

    // writes the value straight into the builder's private bundle
    public static void putLongReflective(MediaMetadataCompat.Builder builder, String key, long l)
    {
        // Goes around the builder's own putLong and any key checks it makes. Any Exception or
        // Error, for example when there is no field of that name, is only logged, and the value is
        // not stored.
        try {
            final Class<?> clazz = builder.getClass();
            final Field field = clazz.getDeclaredField("mBundle");
            field.setAccessible(true);
            final Bundle bundle = (Bundle)field.get(builder);
            bundle.putLong(key, l);
        } catch(Exception | Error e) {
            Log.e("MediaCompat", "putLong reflect error", e);
        }
    }

    public static float getPlaybackSpeedOrDefault(PlaybackStateCompat playbackState)
    {
        float playbackSpeed = playbackState.getPlaybackSpeed();
        if (playbackSpeed == 0.0f)
        {
            // treat a speed of 0 as normal speed
            playbackSpeed = 1.0f;
        }
        return playbackSpeed;
    }
}
