/*
 * Static helpers that translate between the app's enums and the AllPlay SDK's loop, shuffle,
 * player-state and error enums, and convert lists between SDK MediaItems and MediaItemWrappers.
 * They also build PlaylistSnapshots from fetched SDK items, map input-source names to display
 * strings, and route failed SDK requests to the current session player as request errors.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Playlist;
import com.qualcomm.qce.allplay.controllersdk.ShuffleMode;

import java.util.ArrayList;
import java.util.List;

class AllPlayUtils {
    private static final String TAG = "AllPlayUtils";

    /**
     * Switching on a null mode throws NullPointerException. The default branch logs and returns
     * NONE for any value the switch does not list.
     */
    static LoopMode toPlayLoopMode(SelectionMode loopMode) {

        switch (loopMode) {
            case ONE:
                return LoopMode.ONE;
            case NONE:
                return LoopMode.NONE;
            case ALL:
                return LoopMode.ALL;
            default:
                Log.e(TAG, "toPlayToLoop() Unknown loopMode, using NONE");
                return LoopMode.NONE;
        }

    }

    static ShuffleMode toPlayShuffleMode(PlayShuffleMode mode) {
        switch(mode) {
            case SHUFFLE:
                return ShuffleMode.SHUFFLE;
            case LINEAR:
                return ShuffleMode.LINEAR;
            default:
                Log.e(TAG, "toPlayToShuffle() Unknown shuffleMode, using LINEAR");
                return ShuffleMode.LINEAR;
        }
    }

    static SelectionMode fromPlayLoopMode(LoopMode loopMode) {
        switch (loopMode) {
            case ONE:
                return SelectionMode.ONE;
            case NONE:
                return SelectionMode.NONE;
            case ALL:
                return SelectionMode.ALL;
            default:
                Log.e(TAG, "fromPlayToLoopMode() Unknown loopMode, using NONE");
                return SelectionMode.NONE;
        }

    }

    /**
     * Both BUFFERING and TRANSITIONING become BUFFERING. Any unlisted state is logged and treated
     * as STOPPED.
     */
    static PlayState fromPlayerState(PlayerState playerState) {
        PlayState playState;
        switch (playerState) {
            case STOPPED:       playState = PlayState.STOPPED; break;
            case BUFFERING:     playState = PlayState.BUFFERING; break;
            case TRANSITIONING: playState = PlayState.BUFFERING; break;
            case PAUSED:        playState = PlayState.PAUSED; break;
            case PLAYING:       playState = PlayState.PLAYING; break;

            default:
                Log.e(TAG, "fromPlayToPlayState() Unknown playerState, using STOPPED");
                playState = PlayState.STOPPED;
        }

        return playState;
    }

    /**
     * Returns null only for a null playlist. A null item list gives an empty snapshot, and null
     * items are skipped, so the result can be shorter than the fetched range.
     */
    static PlaylistSnapshot buildPlaylistSnapshot(Playlist playlist,
            List<MediaItem> mediaItems) {

        if (playlist == null) {
            return null;
        }

        List<MediaItemWrapper> items = new ArrayList<MediaItemWrapper>();

        if (mediaItems != null)
        {
            for (MediaItem item : mediaItems)
            {
                if (item != null)
                {
                    items.add(new MediaItemWrapper(item));
                }
            }
        }

        PlaylistSnapshot snapshot = new PlaylistSnapshot(items);
        snapshot.setUserData(playlist.getUserData());

        return snapshot;
    }

    static PlayShuffleMode fromPlayShuffleMode(ShuffleMode shuffleMode) {
        switch(shuffleMode) {
            case SHUFFLE:
                return PlayShuffleMode.SHUFFLE;
            case LINEAR:
                return PlayShuffleMode.LINEAR;
            default:
                Log.e(TAG, "fromPlayToShuffleMode() Unknown shuffleMode, using LINEAR");
                return PlayShuffleMode.LINEAR;
        }
    }

    /**
     * Matching ignores case and accepts both "linein" and "line-in". Other names are returned
     * unchanged. source must be non-null.
     */
    static String getSourceDisplayName(
            String source,
            Context context) {
        if (source.equalsIgnoreCase("bluetooth")) {
            return context.getString(R.string.dialog_interruptible_source_bluetooth);
        }

        if (source.equalsIgnoreCase("linein") || source.equalsIgnoreCase("line-in")) {
            return context.getString(R.string.dialog_interruptible_source_linein);
        }

        return source;
    }

    /**
     * items must be non-null. Null wrappers and wrappers without an SDK item are dropped, so
     * indexes into the result can shift against the input.
     */
    static List<MediaItem> toMediaItems(List<MediaItemWrapper> items) {

        List<MediaItem> mediaItems = new ArrayList<MediaItem>();

        for (int i = 0; i < items.size(); i++)
        {
            MediaItemWrapper item = items.get(i);
            if (item != null && item.getMediaItem() != null)
            {
                mediaItems.add(item.getMediaItem());
            }
        }

        return mediaItems;
    }

    /**
     * Does nothing when there is no current session or the result is NONE.
     */
    static void reportError(com.qualcomm.qce.allplay.controllersdk.Error error) {
        AllPlayManager     manager = AllPlayManager.getInstance();
        AllPlayPlayer      player = manager.getCurrentSession();
        if (player == null) {
            return;
        }

        if (error != com.qualcomm.qce.allplay.controllersdk.Error.NONE) {
            player.notifyRequestError(toPlayerError(error));
        }
    }

    /**
     * INVALID_OBJECT is reported as PLAYER_OFFLINE. NONE and any unlisted error become UNKNOWN.
     */
    static PlaybackError toPlayerError(com.qualcomm.qce.allplay.controllersdk.Error error) {
        switch (error) {
            case REQUEST:               return PlaybackError.REQUEST;
            case NETWORK:               return PlaybackError.NETWORK;
            case FORMAT:                return PlaybackError.FORMAT;
            case STREAM:                return PlaybackError.STREAM;
            case AUTHENTICATION:        return PlaybackError.AUTHENTICATION;
            case MEDIA_RULES_ENGINE:    return PlaybackError.MEDIA_RULES_ENGINE;
            case INVALID_OBJECT:        return PlaybackError.PLAYER_OFFLINE;
            case VOLUME_DISABLED:       return PlaybackError.VOLUME_DISABLED;

            case NONE:
            default:                    return PlaybackError.UNKNOWN;

        }

    }
}
