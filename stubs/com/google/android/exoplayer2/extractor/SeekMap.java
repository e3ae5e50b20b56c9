/*
 * It has no two-point SeekPoints constructor or Unseekable class, unlike ExoPlayer.
 */
package com.google.android.exoplayer2.extractor;

/**
 * Stand-in for ExoPlayer's SeekMap (the maker's ExoPlayer fork is not served): maps a time in the
 * media to the points a seek can start from.
 */
public interface SeekMap {
  boolean isSeekable();

  long getDurationUs();

  SeekPoints getSeekPoints(long timeUs);

  /** The seek points either side of a time; both are the same point when it is exact. */
  final class SeekPoints {
    public final SeekPoint first;
    public final SeekPoint second;

    public SeekPoints(SeekPoint point) {
      first = point;
      second = point;
    }
  }
}
