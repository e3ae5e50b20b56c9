package com.google.android.exoplayer2.audio;

import android.content.Context;

/**
 * Stand-in for the settings of the maker's ExoPlayer fork's sound effects (not served). The
 * effects library is not part of this build (SuperSoundProcessor.j() is false), so there are no
 * effect settings to hold.
 */
public final class SoundConfig {
  private SoundConfig() {}

  public static SoundConfig getConfig(Context context) {
    return new SoundConfig();
  }
}
