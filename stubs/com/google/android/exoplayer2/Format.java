package com.google.android.exoplayer2;

import android.media.MediaFormat;

import java.util.List;

/**
 * Stand-in for ExoPlayer's Format (the maker's ExoPlayer fork is not served): the format of a
 * track. As in the fork, a format made from a platform MediaFormat keeps it, and a decoder is
 * configured with that (toMediaFormat).
 */
public final class Format {
  public static final int NO_VALUE = -1;

  public final String sampleMimeType;
  public final int channelCount;
  public final int sampleRate;

  private MediaFormat mediaFormat;

  private Format(String sampleMimeType, int channelCount, int sampleRate) {
    this.sampleMimeType = sampleMimeType;
    this.channelCount = channelCount;
    this.sampleRate = sampleRate;
  }

  /** Only the MIME type, channel count and sample rate are kept; nothing reads the rest. */
  public static Format createAudioSampleFormat(String id, String sampleMimeType, String codecs,
      int bitrate, int maxInputSize, int channelCount, int sampleRate,
      List<byte[]> initializationData, Object drmInitData, int selectionFlags, String language) {
    return new Format(sampleMimeType, channelCount, sampleRate);
  }

  public void setMediaFormat(MediaFormat mediaFormat) {
    this.mediaFormat = mediaFormat;
  }

  public MediaFormat toMediaFormat() {
    return mediaFormat;
  }
}
