/*
 * It has no SeekPoint.START constant.
 */
package com.google.android.exoplayer2.extractor;

/**
 * Stand-in for ExoPlayer's SeekPoint (the maker's ExoPlayer fork is not served): a time and the
 * byte position reading starts from for it.
 */
public final class SeekPoint {
  public final long timeUs;
  public final long position;

  public SeekPoint(long timeUs, long position) {
    this.timeUs = timeUs;
    this.position = position;
  }
}
