/*
 * ExoPlayer raises the maximum channel count that some decoders under-report; this class uses the
 * platform value as given.
 */
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodecInfo.AudioCapabilities;
import android.media.MediaCodecInfo.CodecCapabilities;

/**
 * Stand-in for ExoPlayer's MediaCodecInfo (the maker's ExoPlayer fork is not served): a platform
 * decoder and what it can take.
 */
public final class MediaCodecInfo {
  public final String name;
  private final CodecCapabilities capabilities;

  public MediaCodecInfo(String name, CodecCapabilities capabilities) {
    this.name = name;
    this.capabilities = capabilities;
  }

  public boolean isSampleRateSupported(int sampleRate) {
    AudioCapabilities audio = capabilities.getAudioCapabilities();
    return audio != null && audio.isSampleRateSupported(sampleRate);
  }

  public boolean isChannelCountSupported(int channelCount) {
    AudioCapabilities audio = capabilities.getAudioCapabilities();
    return audio != null && audio.getMaxInputChannelCount() >= channelCount;
  }
}
