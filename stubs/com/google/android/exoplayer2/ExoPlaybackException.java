package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer's ExoPlaybackException (the maker's ExoPlayer fork is not served): an
 * error that stopped playback, with its cause.
 */
public final class ExoPlaybackException extends Exception {
  public ExoPlaybackException(String message, Throwable cause) {
    super(message, cause);
  }
}
