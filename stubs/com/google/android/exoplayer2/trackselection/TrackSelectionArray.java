package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer's TrackSelectionArray (the maker's ExoPlayer fork is not served): the
 * selection of each renderer, null where a renderer has none.
 */
public final class TrackSelectionArray {
  private final TrackSelection[] trackSelections;

  public TrackSelectionArray(TrackSelection... trackSelections) {
    this.trackSelections = trackSelections;
  }

  public TrackSelection get(int index) {
    return trackSelections[index];
  }
}
