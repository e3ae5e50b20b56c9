package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.PlaybackParameters;

/**
 * Stand-in for ExoPlayer's MediaClock (the maker's ExoPlayer fork is not served): a renderer that
 * keeps the playback position itself hands the player one.
 */
public interface MediaClock {
  long getPositionUs();

  PlaybackParameters setPlaybackParameters(PlaybackParameters playbackParameters);

  PlaybackParameters getPlaybackParameters();
}
