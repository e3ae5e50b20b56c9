/*
 * This class keeps only one of ExoPlayer's counters.
 */
package com.google.android.exoplayer2.decoder;

/**
 * Stand-in for ExoPlayer's DecoderCounters (the maker's ExoPlayer fork is not served): the count a
 * renderer keeps of output it skipped.
 */
public final class DecoderCounters {
  public int skippedOutputBufferCount;
}
