package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

/**
 * Stand-in for ExoPlayer's TrackSelection (the maker's ExoPlayer fork is not served): the tracks of
 * one group chosen for a renderer. This engine chooses one track a group.
 */
public final class TrackSelection {
  private final TrackGroup group;
  private final int[] tracks;

  public TrackSelection(TrackGroup group, int... tracks) {
    this.group = group;
    this.tracks = tracks;
  }

  public TrackGroup getTrackGroup() {
    return group;
  }

  public int length() {
    return tracks.length;
  }

  public int getIndexInTrackGroup(int index) {
    return tracks[index];
  }

  public Format getFormat(int index) {
    return group.getFormat(tracks[index]);
  }
}
