package com.google.android.exoplayer2;

import android.media.AudioFormat;
import android.media.MediaCodec;

/**
 * Stand-in for ExoPlayer's C (the maker's ExoPlayer fork is not served): the constants the app and
 * this engine use.
 */
public final class C {
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;
  public static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;

  public static final int TRACK_TYPE_UNKNOWN = -1;
  public static final int TRACK_TYPE_AUDIO = 1;
  public static final int TRACK_TYPE_VIDEO = 2;

  public static final int ENCODING_PCM_16BIT = AudioFormat.ENCODING_PCM_16BIT;

  public static final int RESULT_NOTHING_READ = -3;
  public static final int RESULT_BUFFER_READ = -4;
  public static final int RESULT_FORMAT_READ = -5;

  public static final int BUFFER_FLAG_KEY_FRAME = MediaCodec.BUFFER_FLAG_KEY_FRAME;
  public static final int BUFFER_FLAG_END_OF_STREAM = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
  public static final int BUFFER_FLAG_DECODE_ONLY = 0x80000000;

  private C() {}
}
