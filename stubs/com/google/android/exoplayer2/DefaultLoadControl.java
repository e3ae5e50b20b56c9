package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.Allocator;

/**
 * Stand-in for ExoPlayer's DefaultLoadControl (the maker's ExoPlayer fork is not served): lets the
 * player load ahead up to 30 s of media or 16 MiB of samples.
 */
public final class DefaultLoadControl {
  private static final long MAX_BUFFER_US = 30000000;
  private static final long MAX_BUFFER_BYTES = 16 * 1024 * 1024;

  private final Allocator allocator = new Allocator();

  public Allocator getAllocator() {
    return allocator;
  }

  /**
   * One limit only; ExoPlayer's version resumes loading only once the buffer falls below a
   * separate minimum.
   */
  public boolean shouldContinueLoading(long bufferedDurationUs) {
    return bufferedDurationUs < MAX_BUFFER_US
        && allocator.getTotalBytesAllocated() < MAX_BUFFER_BYTES;
  }
}
