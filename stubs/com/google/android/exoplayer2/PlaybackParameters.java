package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer's PlaybackParameters (the maker's ExoPlayer fork is not served): playback
 * speed and pitch. This engine plays at the default only.
 */
public final class PlaybackParameters {
  public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f, 1f);

  public final float speed;
  public final float pitch;

  public PlaybackParameters(float speed, float pitch) {
    this.speed = speed;
    this.pitch = pitch;
  }
}
