package com.google.android.exoplayer2.util;

import android.os.Build;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SeekParameters;

/**
 * Stand-in for ExoPlayer's Util (the maker's ExoPlayer fork is not served).
 */
public final class Util {
  public static final int SDK_INT = Build.VERSION.SDK_INT;

  private Util() {}

  /** Bytes per frame of PCM; this engine only has 16-bit PCM. */
  public static int getPcmFrameSize(int pcmEncoding, int channelCount) {
    // Other encodings throw here; ExoPlayer also sizes 8-, 24-, 32-bit and float.
    if (pcmEncoding != C.ENCODING_PCM_16BIT) {
      throw new IllegalArgumentException("encoding " + pcmEncoding);
    }
    return 2 * channelCount;
  }

  /**
   * Resolves a seek to positionUs, given the sync points either side of it: the sync point closer
   * to positionUs that lies within the tolerance, else positionUs itself.
   */
  public static long resolveSeekPositionUs(long positionUs, SeekParameters seekParameters,
      long firstSyncUs, long secondSyncUs) {
    // Unguarded against overflow here; ExoPlayer clamps at Long.MIN_VALUE and Long.MAX_VALUE.
    long minPositionUs = positionUs - seekParameters.toleranceBeforeUs;
    long maxPositionUs = positionUs + seekParameters.toleranceAfterUs;
    boolean firstValid = minPositionUs <= firstSyncUs && firstSyncUs <= maxPositionUs;
    boolean secondValid = minPositionUs <= secondSyncUs && secondSyncUs <= maxPositionUs;
    if (firstValid && secondValid) {
      return Math.abs(firstSyncUs - positionUs) <= Math.abs(secondSyncUs - positionUs)
          ? firstSyncUs : secondSyncUs;
    }
    return firstValid ? firstSyncUs : secondValid ? secondSyncUs : positionUs;
  }
}
