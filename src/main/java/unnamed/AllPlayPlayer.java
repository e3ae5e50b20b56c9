/*
 * Wraps the current AllPlay zone as one shared player object. setZone installs the zone, clears
 * the known-state flag, copies the zone's player state and recomputes whether its playlist counts
 * as valid. Reads such as volume, current item and index playing return 0, -1 or null when no zone
 * is set or the playlist is invalid. play and loadPlaylistCacheAsync run their SDK calls on
 * background threads, and the loader fills a local PlaylistSnapshot that copyPlaylist hands out as
 * a copy. Zone callbacks arrive through updatePlayerState and the notify methods, which forward to
 * a single optional listener.
 */
package unnamed;

import android.util.Log;

import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Playlist;
import com.qualcomm.qce.allplay.controllersdk.PlaylistData;
import com.qualcomm.qce.allplay.controllersdk.Zone;

public class AllPlayPlayer {
    private static final String TAG = "AllPlayPlayer";

    /**
     * Current zone, or null. Several methods copy it to a local before use, so a concurrent
     * setZone cannot null it between the check and the call.
     */
    private Zone               zone;

    private final Object         zoneLock          = new Object();

    private AllPlayPlayerListener listener;

    private Boolean zoneSwitching = false;

    private int lastIndex = -1;

    /**
     * True while a play request is waiting for the zone to report PLAYING. play sets it from
     * playImmediately, and updatePlayerState recomputes it on every state except BUFFERING.
     */
    private Boolean playPending     = true;
    private final Object         pendingLock       = new Object();

    /**
     * Last state seen. updatePlayerState skips a callback only when stateKnown is true and the
     * state is unchanged, so clearing stateKnown forces the next callback through to the listener.
     */
    private PlayerState  playerState       = PlayerState.STOPPED;
    private boolean      stateKnown        = false;

    /**
     * Recomputed by updatePlaylistValid and only meaningful together with a non-null zone, which
     * isPlaylistValid checks.
     */
    private boolean playlistValid  = false;
    /**
     * This instance also serves as its own lock and is refilled in place rather than replaced, so
     * the lock object never changes.
     */
    private PlaylistSnapshot playlistSnapshot = new PlaylistSnapshot();

    private static AllPlayPlayer instance;

    /**
     * Lazily creates the single instance. It locks on the class, which is the same monitor that
     * guards loadThread.
     */
    static synchronized AllPlayPlayer getInstance() {
        if (instance == null) {
            instance = new AllPlayPlayer();
        }

        return instance;
    }
    /**
     * Non-null while a loader thread runs, guarded by the class lock. loading, under loadLock,
     * lets loadPlaylistCache block until the loader finishes.
     */
    private Thread    loadThread = null;
    private final Object                   loadLock = new Object();
    private Boolean                        loading  = new Boolean(false);

    /**
     * Returns -1 when the playlist is invalid, no zone is set, or the zone has no playlist.
     * Otherwise it returns the zone's own index.
     */
    public int getIndexPlaying() {
        if (!isPlaylistValid()) {
            return -1;
        }

        synchronized (zoneLock) {
            final Zone zone = this.zone;
            if (zone != null) {
                final Playlist playlist = zone.getPlaylist();

                if (playlist != null) {
                    return playlist.getIndexPlaying();
                }
            }
            return -1;
        }
    }

    /**
     * Does nothing without a zone. Unlike the getters, it reads the zone without taking zoneLock.
     */
    public void setVolume(int volume) {
        Log.d(TAG, "setVolume(" + volume + ")");

        final Zone zone = this.zone;
        if (zone == null) {
            return;
        }
        zone.setVolume(volume);
    }

    public void setListener(AllPlayPlayerListener listener) {
        this.listener = listener;
    }

    void notifyPlaybackError(final int playIndex, final PlaybackError error, final String errorMessage) {
        Log.e(TAG, "onPlayerPlaybackError()");

        if (listener != null) {
            listener.onPlaybackError(this, playIndex, error, errorMessage);
        }
    }

    /**
     * Resetting stateKnown makes the new zone's first state callback reach the listener even if
     * the state matches the stored one.
     */
    void setZone(final Zone zone) {

        synchronized (zoneLock) {
            zoneSwitching = false;
            this.zone = zone;
            setStateKnown(false);
            playerState = zone != null ? zone.getPlayerState() : PlayerState.STOPPED;
            updatePlaylistValid();
        }
    }

    void notifyRequestError(PlaybackError error) {
        Log.e(TAG, "onPlayerRequestError()");

        if (listener != null) {
            listener.onRequestError(this, error);
        }
    }

    public void play(final AllPlayStreamInfo streamInfo) {
        Log.d(TAG, "play(final AllPlayStreamInfo streamInfo)");

        // A null request falls back to defaults: an empty playlist, index -1, offset 0, no
        // immediate play, loop NONE and shuffle LINEAR.
        AllPlayStreamInfo info = streamInfo;
        if (streamInfo == null) {
            info = new AllPlayStreamInfo();
        }

        synchronized (zoneLock) {
            final Zone zone = this.zone;
            if (zone == null) {
                return;
            }

            // The playlist is captured under the lock, so the worker thread sends the request to
            // this zone even if setZone swaps zones before it runs.
            final Playlist playlist = zone.getPlaylist();
            setStateKnown(true);

            synchronized (pendingLock) {
                // With playImmediately false, playPending becomes false, and the next
                // non-buffering state callback recomputes it.
                playPending = info.isPlayImmediately();
            }

            final AllPlayStreamInfo finalInfo = info;
            // The SDK call runs off the caller's thread. reportError turns any result other than
            // NONE into a request error on the session player's listener.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    // A zone without a playlist makes the request a silent no-op.
                    if (zone == null || playlist == null) {
                        return;
                    }

                    com.qualcomm.qce.allplay.controllersdk.Error error =
                            playlist.playMediaItemList(AllPlayUtils.toMediaItems(finalInfo.getPlaylist().getItems()),
                                                       finalInfo.getCurrentIndex(),
                                                       finalInfo.getOffset(),
                                                       finalInfo.isPlayImmediately(),
                                                       AllPlayUtils.toPlayLoopMode(finalInfo.getLoopMode()),
                                                       AllPlayUtils.toPlayShuffleMode(finalInfo.getShuffleMode()),
                                                       finalInfo.getPlaylist().getUserData());

                    AllPlayUtils.reportError(error);
                }
            });
            thread.start();
        }
    }

    /**
     * Returns true only when this call started a new loader. It returns false if a loader is
     * already running, in which case notifyWhenLoaded of this call is ignored.
     */
    boolean loadPlaylistCacheAsync(final boolean notifyWhenLoaded) {
        synchronized (AllPlayPlayer.class) {
            if (loadThread == null) {
                synchronized (loadLock) {
                    loading = true;
                }

                loadThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // load the list holding the media items currently playing
                        loadPlaylistFromZone();

                        // loadThread is cleared before waiters are woken, so a woken caller can
                        // start the next load at once.
                        synchronized (AllPlayPlayer.class) {
                            loadThread = null;
                        }

                        synchronized (loadLock) {
                            loading = false;
                            loadLock.notifyAll();
                        }

                        // notifyPlaylistLoaded still drops the event if the playlist is no longer
                        // valid.
                        if (notifyWhenLoaded) {
                            notifyPlaylistLoaded();
                        }
                    }

                });
                loadThread.start();
                return true;
            }
            else {
                Log.d(TAG, "[loadPlaylistCacheAsync] already loading");
            }

            return false;
        }
    }

    /**
     * Returns null when the playlist is invalid. getItems and setItems each copy the list, so
     * later loads do not change the returned copy, though the wrappers inside are shared.
     */
    public PlaylistSnapshot copyPlaylist() {
        if (!isPlaylistValid()) {
            return null;
        }

        final PlaylistSnapshot copy = new PlaylistSnapshot();

        synchronized (playlistSnapshot) {
            copy.setItems(playlistSnapshot.getItems());
            copy.setUserData(playlistSnapshot.getUserData());
        }

        return copy;
    }

    /**
     * Blocks until a load started by this call finishes. If a loader was already running, it
     * returns at once without waiting. An interrupt is only logged, and the method returns early.
     */
    void loadPlaylistCache(final boolean notifyWhenLoaded) {
        final boolean threadStarted = loadPlaylistCacheAsync(notifyWhenLoaded);

        if (!threadStarted) {
            return;
        }

        synchronized (loadLock) {
            // Checking loading under the lock avoids waiting forever when the loader finished
            // before this thread got the lock.
            if (loading) {
                try {
                    loadLock.wait();
                }
                catch (InterruptedException e) {
                    Log.e(TAG, "[loadPlaylistCache] " + e);
                }
            }
        }
    }

    /**
     * Returns 0 when no zone is set.
     */
    public int getMaxVolume() {
        synchronized (zoneLock) {
            final Zone zone = this.zone;
            return zone != null ? zone.getMaxVolume() : 0;
        }
    }

    void setStateKnown(boolean stateKnown) {
        this.stateKnown = stateKnown;
    }

    /**
     * Returns 0 when no zone is set.
     */
    public int getVolume() {
        synchronized (zoneLock) {
            final Zone zone = this.zone;
            return zone != null ? zone.getVolume() : 0;
        }
    }

    void notifyVolumeEnabledChanged(boolean enabled) {
        Log.d(TAG, "onPlayerVolumeEnabledChanged(" + enabled + ")");
        if (listener != null) {
            listener.onVolumeEnabledChanged(this);
        }
    }

    /**
     * Returns null when the playlist is not valid, no zone is set or the zone reports no current
     * item.
     */
    public MediaItemWrapper getCurrentItem() {

        // Each call wraps the SDK item in a new MediaItemWrapper, so two calls do not return the
        // same object.
        if (!isPlaylistValid()) {
            Log.d(TAG, "changed playlist not valid, returning current item null");
            return null;
        }

        synchronized (zoneLock) {
            Playlist playlist = zone != null ? zone.getPlaylist() : null;
            if (playlist != null) {
                com.qualcomm.qce.allplay.controllersdk.MediaItem currentItem = playlist.getCurrentItem();
                if (currentItem == null)
                    return null;

                return new MediaItemWrapper(currentItem);
            }
        }

        return null;
    }

    /**
     * The playlist must belong to this controller (isMine). For example, size 0 with no current
     * item is valid, size 3 with index 1 is valid, size 3 with index -1 is invalid, and size 0
     * with a current item is invalid.
     */
    void updatePlaylistValid() {
        final Zone zone = this.zone;
        if (zone == null) {
            playlistValid = false;
            return;
        }

        Playlist playlist  = zone.getPlaylist();
        playlistValid      = false;
        if (playlist != null && playlist.isMine()) {
            // an empty playlist is valid, a null item with zero-length is valid
            // a playlist with one item and null index playing is not valid
            if (playlist.size() == 0 && playlist.getCurrentItem() == null) {
                playlistValid = true;
            }
            else if (playlist.size() > 0 && playlist.getIndexPlaying() >= 0) {
                // a playlist with a current item playing is valid
                playlistValid = true;
            }
        }
    }

    /**
     * The snapshot is cleared first, so a failed fetch, a foreign playlist or a zone change during
     * loading leaves it empty. getRange(0, size) fetches every item in one request.
     */
    void loadPlaylistFromZone() {

        clearPlaylistSnapshot();

        final Zone zone = this.zone;
        if (zone == null) {
            return;
        }

        // load the list holding the media items currently playing
        Playlist playlist = zone.getPlaylist();

        if (playlist != null && playlist.isMine()) {
            PlaylistData range = playlist.getRange(0, playlist.size());

            // only keep the result if the zone did not change while loading
            if (range.error.equals(com.qualcomm.qce.allplay.controllersdk.Error.NONE) && playlist.isMine() && zone.equals(this.zone)) {
                synchronized(playlistSnapshot) {
                    // buildPlaylistSnapshot drops null items and takes the playlist's user data.
                    // Both are copied into the shared snapshot under its lock.
                    PlaylistSnapshot snapshot
                        = AllPlayUtils.buildPlaylistSnapshot(playlist, range.mediaItemList);

                    playlistSnapshot.setUserData(snapshot.getUserData());
                    playlistSnapshot.setItems(snapshot.getItems());
                }
            }

        }
    }

    void clearPlaylistSnapshot() {
        synchronized (playlistSnapshot) {
            playlistSnapshot.clear();
            playlistSnapshot.setUserData(null);
        }
    }

    Zone getCurrentZone() {
        return zone;
    }

    /**
     * When there is no zone, the state is treated as STOPPED. For example, PAUSED sets playPending
     * to true, PLAYING sets it to false, and BUFFERING or TRANSITIONING leave it unchanged.
     */
    void updatePlayerState() {
        PlayerState state =  PlayerState.STOPPED;
        final Zone zone = this.zone;
        if (zone != null) {
            state = zone.getPlayerState();
        }

        final PlayState newPlayState = AllPlayUtils.fromPlayerState(state);
        Log.d(TAG, "onPlayerStateChanged(" + newPlayState + ")");
        // The log line above is written even for repeated states that are dropped here.
        if (stateKnown && playerState == state) {
            return;
        }

        setStateKnown(true);
        playerState = state;

        if (newPlayState != PlayState.BUFFERING) {
            synchronized (pendingLock) {
                playPending = newPlayState != PlayState.PLAYING;
            }
        }

        if (listener != null) {
            listener.onPlayerStateChanged(this);
        }
    }

    /**
     * Dropped when the playlist is invalid, so listeners only hear about a playlist this
     * controller owns.
     */
    void notifyPlaylistLoaded() {
        if (listener == null || !isPlaylistValid()) {
            return;
        }

        listener.onPlaylistLoaded(this);
    }

    /**
     * getVolume in the log message takes zoneLock, so this must not be called while another thread
     * holds zoneLock and waits on this one.
     */
    void notifyVolumeChanged() {
        Log.d(TAG, "onPlayerVolumeChanged(" + getVolume() + ")");

        if (listener != null) {
            listener.onVolumeChanged(this);
        }
    }

    void notifyPlaybackInterrupted() {
        Log.d(TAG, "onPlayerPlayBackInterrupted()");
        if (listener != null) {
            listener.onPlaybackInterrupted(this);
        }
    }

    void notifyCurrentItemChanged() {
        Log.d(TAG, "onPlayerCurrentlyPlayingItemChanged()");
        if (listener != null) {
            listener.onCurrentItemChanged(this);
        }
    }

    boolean isPlayPending() {
        synchronized (pendingLock) {
            return playPending;
        }
    }

    /**
     * zoneLock is taken so that the zone and the flag are read together with setZone's update of
     * both.
     */
    boolean isPlaylistValid() {
        synchronized (zoneLock) {
            return zone != null && playlistValid;
        }
    }

}
