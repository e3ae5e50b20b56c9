/*
 * It lacks ExoPlayer's sampleData and sampleMetadata methods.
 */
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.Format;

/**
 * Stand-in for ExoPlayer's TrackOutput (the maker's ExoPlayer fork is not served): receives the
 * format of one track. The samples go to the SampleQueue that implements it.
 */
public interface TrackOutput {
  void format(Format format);

  /** Decryption data of a sample; this engine plays clear samples only. */
  final class CryptoData {
    private CryptoData() {}
  }
}
