package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer's TrackGroupArray (the maker's ExoPlayer fork is not served): the tracks
 * of a period.
 */
public final class TrackGroupArray {
  public final int length;
  private final TrackGroup[] trackGroups;

  public TrackGroupArray(TrackGroup... trackGroups) {
    this.trackGroups = trackGroups;
    length = trackGroups.length;
  }

  public TrackGroup get(int index) {
    return trackGroups[index];
  }

  public int indexOf(TrackGroup group) {
    for (int i = 0; i < length; i++) {
      if (trackGroups[i] == group) {
        return i;
      }
    }
    return -1;
  }
}
