package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;

/**
 * Stand-in for ExoPlayer's SinglePeriodTimeline (the maker's ExoPlayer fork is not served): the
 * timeline of a source with one item (this engine plays a dynamic one as any other).
 */
public final class SinglePeriodTimeline extends Timeline {
  /**
   * isDynamic is dropped; ExoPlayer marks the window dynamic.
   */
  public SinglePeriodTimeline(long durationUs, boolean isSeekable, boolean isDynamic) {
    super(durationUs, isSeekable);
  }
}
