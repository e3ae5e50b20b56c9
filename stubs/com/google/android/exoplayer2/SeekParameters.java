package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer's SeekParameters (the maker's ExoPlayer fork is not served): how far a
 * seek may land before or after the requested position. The engine seeks exactly (DEFAULT).
 */
public final class SeekParameters {
  public static final SeekParameters DEFAULT = new SeekParameters(0, 0);

  public final long toleranceBeforeUs;
  public final long toleranceAfterUs;

  public SeekParameters(long toleranceBeforeUs, long toleranceAfterUs) {
    this.toleranceBeforeUs = toleranceBeforeUs;
    this.toleranceAfterUs = toleranceAfterUs;
  }
}
