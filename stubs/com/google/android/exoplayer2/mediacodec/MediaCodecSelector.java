package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;

/**
 * Stand-in for ExoPlayer's MediaCodecSelector (the maker's ExoPlayer fork is not served): finds
 * the decoder for a MIME type. DEFAULT takes the first one the platform lists.
 */
public interface MediaCodecSelector {
  MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    @Override
    public MediaCodecInfo getDecoderInfo(String mimeType, boolean requiresSecureDecoder) {
      // Any listed decoder for the type qualifies here, whereas ExoPlayer's default goes through
      // MediaCodecUtil, which skips decoders it knows to misbehave on some devices.
      for (android.media.MediaCodecInfo info
          : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
        if (info.isEncoder()) {
          continue;
        }
        for (String type : info.getSupportedTypes()) {
          if (!type.equalsIgnoreCase(mimeType)) {
            continue;
          }
          CodecCapabilities capabilities = info.getCapabilitiesForType(type);
          if (!requiresSecureDecoder
              || capabilities.isFeatureSupported(CodecCapabilities.FEATURE_SecurePlayback)) {
            return new MediaCodecInfo(info.getName(), capabilities);
          }
        }
      }
      return null;
    }
  };

  /** The decoder for mimeType, or null when there is none. */
  MediaCodecInfo getDecoderInfo(String mimeType, boolean requiresSecureDecoder);
}
