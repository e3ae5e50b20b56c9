package unnamed;

// NOTE:
// STOPPED     == PlayerState.STOPPED
// PLAYING     == PlayerState.PLAYING
// PAUSED      == PlayerState.PAUSED
// BUFFERING   == PlayerState.BUFFERING || TRANSITIONING

public enum PlayState { STOPPED, PLAYING, PAUSED, BUFFERING }
