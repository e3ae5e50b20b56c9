package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Stand-in for the codec wrapper of the maker's ExoPlayer fork (not served): a renderer's decoder,
 * handing on to a platform MediaCodec.
 */
public class MediaCodecAdapter {
  private final MediaCodec codec;

  public MediaCodecAdapter(MediaCodec codec) {
    this.codec = codec;
  }

  public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
    codec.configure(format, surface, crypto, flags);
  }

  public void start() {
    codec.start();
  }

  public void flush() {
    codec.flush();
  }

  public void release() {
    codec.release();
  }

  public int dequeueInputBuffer(long timeoutUs) {
    return codec.dequeueInputBuffer(timeoutUs);
  }

  public ByteBuffer getInputBuffer(int index) {
    return codec.getInputBuffer(index);
  }

  public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs,
      int flags) {
    codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
  }

  public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
    return codec.dequeueOutputBuffer(info, timeoutUs);
  }

  /** The decoded data of an output buffer, from its position to its limit. */
  public ByteBuffer getOutputBuffer(int index) {
    return codec.getOutputBuffer(index);
  }

  public MediaFormat getOutputFormat() {
    return codec.getOutputFormat();
  }

  public void releaseOutputBuffer(int index, boolean render) {
    codec.releaseOutputBuffer(index, render);
  }
}
