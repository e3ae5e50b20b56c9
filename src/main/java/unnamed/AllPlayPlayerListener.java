/*
 * Callback contract through which AllPlayPlayer reports state, playback and request errors,
 * volume, interruption, current-item and playlist-loaded events, each passing the player itself.
 */
package unnamed;

public interface AllPlayPlayerListener {
    public abstract void onPlayerStateChanged(AllPlayPlayer player);
    public abstract void onPlaybackError(AllPlayPlayer player, int currentIndex, PlaybackError error, String errorMessage);
    public abstract void onRequestError(AllPlayPlayer player, PlaybackError error);
    public abstract void onVolumeChanged(AllPlayPlayer player);
    public abstract void onPlaybackInterrupted(AllPlayPlayer player);
    public abstract void onCurrentItemChanged(AllPlayPlayer player);
    public abstract void onVolumeEnabledChanged(AllPlayPlayer player);
    public abstract void onPlaylistLoaded(AllPlayPlayer player);
}
