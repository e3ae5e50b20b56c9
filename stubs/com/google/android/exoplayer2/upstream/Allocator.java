package com.google.android.exoplayer2.upstream;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for ExoPlayer's Allocator (the maker's ExoPlayer fork is not served): hands out the
 * memory that sample queues hold and counts it, so the load control can bound it.
 */
public final class Allocator {
  private final AtomicLong totalBytesAllocated = new AtomicLong();

  /**
   * New array each call; ExoPlayer's DefaultAllocator pools fixed-size allocations.
   */
  public byte[] allocate(int size) {
    totalBytesAllocated.addAndGet(size);
    return new byte[size];
  }

  public void release(byte[] allocation) {
    totalBytesAllocated.addAndGet(-allocation.length);
  }

  public long getTotalBytesAllocated() {
    return totalBytesAllocated.get();
  }
}
