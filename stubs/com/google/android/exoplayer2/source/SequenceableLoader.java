package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer's SequenceableLoader (the maker's ExoPlayer fork is not served): a loader
 * that loads only while the player lets it continue.
 */
public interface SequenceableLoader {
  /** The position loading has reached, or Long.MIN_VALUE once it has finished. */
  long getBufferedPositionUs();

  /** Where the next load starts, or Long.MIN_VALUE when nothing is left to load. */
  long getNextLoadPositionUs();

  boolean continueLoading(long positionUs);

  void reevaluateBuffer(long positionUs);
}
