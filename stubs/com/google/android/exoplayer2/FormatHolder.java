package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer's FormatHolder (the maker's ExoPlayer fork is not served): receives the
 * format a sample stream reads.
 */
public final class FormatHolder {
  public Format format;
}
