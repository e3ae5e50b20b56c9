/*
 * It has no cryptoInfo or ensureSpaceForWrite, unlike ExoPlayer's class.
 */
package com.google.android.exoplayer2.decoder;

import com.google.android.exoplayer2.C;

import java.nio.ByteBuffer;

/**
 * Stand-in for ExoPlayer's DecoderInputBuffer (the maker's ExoPlayer fork is not served): one
 * sample read from a sample stream into a decoder's input buffer, with its time and flags.
 */
public final class DecoderInputBuffer {
  public ByteBuffer data;
  public long timeUs;
  public int flags;

  public boolean isEndOfStream() {
    return (flags & C.BUFFER_FLAG_END_OF_STREAM) != 0;
  }

  public boolean isDecodeOnly() {
    return (flags & C.BUFFER_FLAG_DECODE_ONLY) != 0;
  }
}
