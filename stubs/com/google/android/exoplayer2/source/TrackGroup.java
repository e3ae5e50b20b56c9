package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

/**
 * Stand-in for ExoPlayer's TrackGroup (the maker's ExoPlayer fork is not served): the formats a
 * track can be played in.
 */
public final class TrackGroup {
  private final Format[] formats;

  public TrackGroup(Format... formats) {
    // No check for an empty array here; ExoPlayer asserts at least one format.
    this.formats = formats;
  }

  public Format getFormat(int index) {
    return formats[index];
  }
}
