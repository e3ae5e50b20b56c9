package unnamed;

import java.util.ArrayList;

/**
 * An object which encapsulates the requirements for media playback
 *
 * @see SelectionMode
 * @see PlayShuffleMode
 * @see MediaItemWrapper
 */
public class AllPlayStreamInfo {
    /** Currently active playlist */
    private PlaylistSnapshot playlist = new PlaylistSnapshot(new ArrayList<MediaItemWrapper>());
    /** Index of currently playing song */
    private int currentIndex = -1;
    /** Playback position in the song */
    private int offset = 0;
    /** Flag indicating whether or not this action also implies playback */
    private boolean playImmediately = false;
    /** Looping style */
    private SelectionMode loopMode = SelectionMode.NONE;
    /** Shuffle style */
    private PlayShuffleMode shuffleMode = PlayShuffleMode.LINEAR;

    /**
     * Getter method for playlist
     * @return Current playlist
     * @see PlaylistSnapshot
     */
    public PlaylistSnapshot getPlaylist() {
        // Never null, because setPlaylist replaces null with an empty snapshot.
        return this.playlist;
    }

    /**
     * Setter method for index of currently playing song
     * @param index Index of media frame representing what's currently playing
     */
    public void setCurrentIndex(int index) {
        // The default is -1. The value is handed to the zone as given by AllPlayPlayer.play.
        currentIndex = index;
    }

    /**
     * Setter method for loop mode
     * @param mode New mode
     * @see SelectionMode
     */
    public void setLoopMode(SelectionMode mode) {
        loopMode = mode;
    }

    /**
     * Setter method for playlist
     * @param playlist The new playlist object
     */
    public void setPlaylist(PlaylistSnapshot playlist) {
        // The snapshot is kept by reference, so later changes made through the caller's object
        // show up here.
        this.playlist = playlist;
        // make sure we are dealing with a valid object
        if (this.playlist == null)
            this.playlist = new PlaylistSnapshot(new ArrayList<MediaItemWrapper>());
    }

    /**
     * Setter method for shuffle mode
     * @param mode New mode
     * @see PlayShuffleMode
     */
    public void setShuffleMode(PlayShuffleMode mode) {
        this.shuffleMode = mode;
    }

    /**
     * Setter method for playback flag
     * @param playImmediately The new flag
     */
    public void setPlayImmediately(boolean playImmediately) {
        // Besides starting playback, this flag decides whether AllPlayPlayer.play marks a play as
        // pending.
        this.playImmediately = playImmediately;
    }

    /**
     * Getter method for current index
     * @return Index of the currently playing song
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Setter method for offset
     * @param offset New offset
     */
    public void setOffset(int offset) {
        // Defaults to 0 and is passed to the zone unchanged.
        this.offset = offset;
    }

    /**
     * Getter method for playback offset
     * @return Playback position in the song
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Getter method for currently playing item
     * @return The MediaItemWrapper, or null on failure
     * @see MediaItemWrapper
     */
    public MediaItemWrapper getCurrentItem() {
        // An index outside the list, such as the default -1, yields null from getItem.
        if (playlist != null && playlist.size() >= currentIndex)
            return playlist.getItem(currentIndex);

        return null;
    }

    /**
     * Method to check for immediate playback
     * @return True if immediate playback is requested, false otherwise
     */
    public boolean isPlayImmediately() {
        return playImmediately;
    }

    /**
     * Getter method for loop mode
     * @return Currently active mode
     * @see SelectionMode
     */
    public SelectionMode getLoopMode() {
        return loopMode;
    }

    /**
     * Getter method for shuffle mode
     * @return Currently active mode
     * @see PlayShuffleMode
     */
    public PlayShuffleMode getShuffleMode() {
        return shuffleMode;
    }
}
