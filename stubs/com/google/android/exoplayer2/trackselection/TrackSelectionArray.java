package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer's TrackSelectionArray (the maker's ExoPlayer fork is not served): the
 * selection of each renderer, null where a renderer has none.
 */
public final class TrackSelectionArray {
  public final int length;
  private final TrackSelection[] trackSelections;

  public TrackSelectionArray(TrackSelection... trackSelections) {
    this.trackSelections = trackSelections;
    length = trackSelections.length;
  }

  public TrackSelection get(int index) {
    return trackSelections[index];
  }
}
