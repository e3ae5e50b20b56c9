/*
 * ExoPlayer's Timeline is abstract, with windows and periods.
 */
package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer's Timeline (the maker's ExoPlayer fork is not served): what the player
 * knows of its one media item, its duration and whether it can seek in it.
 */
public class Timeline {
  public final long durationUs;
  public final boolean isSeekable;

  public Timeline(long durationUs, boolean isSeekable) {
    this.durationUs = durationUs;
    this.isSeekable = isSeekable;
  }
}
