package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's SampleStream (the maker's ExoPlayer fork is not served): the samples of
 * one track, as a renderer reads them.
 */
public interface SampleStream {
  boolean isReady();

  void maybeThrowError() throws IOException;

  /** Returns C.RESULT_NOTHING_READ, C.RESULT_FORMAT_READ or C.RESULT_BUFFER_READ. */
  int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired);

  int skipData(long positionUs);
}
