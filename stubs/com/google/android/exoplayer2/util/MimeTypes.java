package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.C;

/**
 * Stand-in for ExoPlayer's MimeTypes (the maker's ExoPlayer fork is not served).
 */
public final class MimeTypes {
  private MimeTypes() {}

  public static boolean isAudio(String mimeType) {
    return mimeType != null && mimeType.startsWith("audio/");
  }

  public static boolean isVideo(String mimeType) {
    return mimeType != null && mimeType.startsWith("video/");
  }

  /**
   * Text types give TRACK_TYPE_UNKNOWN here; ExoPlayer gives TRACK_TYPE_TEXT.
   */
  public static int getTrackType(String mimeType) {
    return isAudio(mimeType) ? C.TRACK_TYPE_AUDIO
        : isVideo(mimeType) ? C.TRACK_TYPE_VIDEO : C.TRACK_TYPE_UNKNOWN;
  }
}
