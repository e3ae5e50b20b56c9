/*
 * Checks MediaCompatUtils against support-library media objects. metadataToBundle maps
 * MediaMetadataCompat onto android.media.metadata keys. The playback helpers read position and
 * speed from PlaybackStateCompat, whose update time comes from the clock that the main looper
 * advances.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaHelpersTest {

    @Test
    public void metadataBecomesTheRouteItemBundle() {
        Bundle bundle = MediaCompatUtils.metadataToBundle(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Album")
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, "content://art/1")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 180000L)
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 4L)
                .build());
        assertEquals("Song", bundle.getString("android.media.metadata.TITLE"));
        assertEquals("Album", bundle.getString("android.media.metadata.ALBUM_TITLE"));
        assertFalse(bundle.containsKey("android.media.metadata.ARTIST"));
        assertEquals("content://art/1", bundle.getString("android.media.metadata.ARTWORK_URI"));
        assertEquals(180000L, bundle.getLong("android.media.metadata.DURATION"));
        // The value is read with get, so it must be stored as an Integer; a Long 4 would fail this
        // Object comparison.
        assertEquals(4, bundle.get("android.media.metadata.TRACK_NUMBER"));
        // YEAR was never set, so no key may appear for it.
        assertFalse(bundle.containsKey("android.media.metadata.YEAR"));

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        // The value put reflectively must come back from the built metadata through getLong.
        MediaCompatUtils.putLongReflective(builder, "custom.POSITION", 42L);
        assertEquals(42L, builder.build().getLong("custom.POSITION"));
    }

    @Test
    public void positionRunsOnOnlyWhilePlaying() {
        PlaybackStateCompat playing = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 10000L, 0f).build();
        PlaybackStateCompat paused = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED, 10000L, 2f).build();
        // Moves the clock on by 2.5 s. Playing gives 10000 + 2500 × 1 = 12500, while paused stays
        // at 10000 despite its speed of 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(12500L, MediaCompatUtils.getPlaybackPosition(playing));
        assertEquals(10000L, MediaCompatUtils.getPlaybackPosition(paused));
        assertEquals(1f, MediaCompatUtils.getPlaybackSpeedOrDefault(playing), 0f);
        assertEquals(2f, MediaCompatUtils.getPlaybackSpeedOrDefault(paused), 0f);
    }
}
