package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.util.MediaClock;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for ExoPlayer's MediaCodecRenderer (the maker's ExoPlayer fork is not served): reads the
 * samples of its stream into a decoder (the fork's ManyMediaCodec over the platform MediaCodec that
 * the selector names) and hands each decoded buffer to processOutputBuffer until that takes it.
 * The subclass configures the decoder, hears of its output format, and releases the output
 * buffers it takes. The decoder is flushed on a seek and released when the renderer is disabled.
 */
public abstract class MediaCodecRenderer implements Renderer {
  protected final DecoderCounters decoderCounters = new DecoderCounters();

  private final MediaCodecSelector mediaCodecSelector;
  private final DrmSessionManager<FrameworkMediaCrypto> drmSessionManager;
  private final FormatHolder formatHolder = new FormatHolder();
  private final DecoderInputBuffer buffer = new DecoderInputBuffer();
  private final MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();

  private SampleStream stream;
  private Format format;
  private MediaCodecAdapter codec;
  private int inputIndex = -1;
  private int outputIndex = -1;
  private ByteBuffer outputBuffer;
  private boolean outputIsDecodeOnly;
  private long decodeOnlyUntilUs;
  private boolean inputStreamEnded;
  private boolean outputStreamEnded;

  /**
   * trackType and playClearSamplesWithoutKeys are ignored in this stub, unlike ExoPlayer, where
   * trackType goes to BaseRenderer for getTrackType and the flag lets clear samples play before
   * the DRM keys arrive.
   */
  public MediaCodecRenderer(int trackType, MediaCodecSelector mediaCodecSelector,
      DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
      boolean playClearSamplesWithoutKeys) {
    this.mediaCodecSelector = mediaCodecSelector;
    this.drmSessionManager = drmSessionManager;
  }

  protected abstract int supportsFormat(MediaCodecSelector mediaCodecSelector,
      DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, Format format);

  protected abstract void configureCodec(MediaCodecInfo codecInfo, MediaCodecAdapter codec,
      Format format, MediaCrypto crypto);

  protected void onOutputFormatChanged(MediaCodecAdapter codec, MediaFormat outputFormat) {}

  /**
   * Takes a decoded buffer, releasing it with codec.releaseOutputBuffer once done and returning
   * true; false offers the same buffer again at the next render. shouldSkip marks a buffer
   * decoded only to reach a seek position: one that starts before the position last reset to, as
   * the samples that the stream flags decode-only do.
   */
  protected abstract boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs,
      MediaCodecAdapter codec, ByteBuffer buffer, int bufferIndex, int bufferFlags,
      long bufferPresentationTimeUs, boolean shouldSkip);

  /** The stream changed to one whose samples are offsetUs ahead of the period. */
  protected void onStreamChanged(Format[] formats, long offsetUs) {}

  /** The position was reset; the decoder has already been flushed. */
  protected void onPositionReset(long positionUs, boolean joining) {}

  /** The renderer was disabled; the decoder has already been released. */
  protected void onDisabled() {}

  @Override
  public final int supportsFormat(Format format) {
    return supportsFormat(mediaCodecSelector, drmSessionManager, format);
  }

  @Override
  public final void enable(Format[] formats, SampleStream stream, long positionUs,
      boolean joining, long offsetUs) {
    this.stream = stream;
    onStreamChanged(formats, offsetUs);
    resetPosition(positionUs, joining);
  }

  /**
   * Empty in this stub; ExoPlayer's BaseRenderer moves to the started state here and calls
   * onStarted, which a subclass may override.
   */
  @Override
  public void start() {}

  @Override
  public void stop() {}

  @Override
  public final void resetPosition(long positionUs) {
    resetPosition(positionUs, false);
  }

  private void resetPosition(long positionUs, boolean joining) {
    inputStreamEnded = false;
    outputStreamEnded = false;
    if (codec != null) {
      codec.flush();
    }
    inputIndex = -1;
    outputIndex = -1;
    outputBuffer = null;
    decodeOnlyUntilUs = positionUs;
    onPositionReset(positionUs, joining);
  }

  @Override
  public final void disable() {
    if (codec != null) {
      codec.release();
      codec = null;
    }
    format = null;
    stream = null;
    onDisabled();
  }

  @Override
  public boolean isEnded() {
    return outputStreamEnded;
  }

  @Override
  public boolean isReady() {
    return format != null && (stream.isReady() || outputIndex >= 0);
  }

  @Override
  public void maybeThrowStreamError() throws IOException {
    stream.maybeThrowError();
  }

  @Override
  public MediaClock getMediaClock() {
    return null;
  }

  @Override
  public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    if (outputStreamEnded) {
      return;
    }
    if (format == null) {
      buffer.data = null;
      if (stream.readData(formatHolder, buffer, true) != C.RESULT_FORMAT_READ) {
        return;
      }
      format = formatHolder.format;
    }
    if (codec == null) {
      initCodec();
    }
    while (drainOutputBuffer(positionUs, elapsedRealtimeUs)) {}
    while (feedInputBuffer()) {}
  }

  private void initCodec() throws ExoPlaybackException {
    // The secure-decoder flag is always false and configureCodec always gets a null MediaCrypto
    // here, while ExoPlayer acquires a DRM session for an encrypted format and passes its crypto
    // on.
    MediaCodecInfo codecInfo = mediaCodecSelector.getDecoderInfo(format.sampleMimeType, false);
    if (codecInfo == null) {
      throw new ExoPlaybackException("No decoder for " + format.sampleMimeType, null);
    }
    try {
      codec = new ManyMediaCodec(MediaCodec.createByCodecName(codecInfo.name));
    } catch (IOException | RuntimeException e) {
      throw new ExoPlaybackException("Decoder " + codecInfo.name + " failed", e);
    }
    configureCodec(codecInfo, codec, format, null);
    codec.start();
  }

  private boolean feedInputBuffer() {
    if (inputStreamEnded) {
      return false;
    }
    if (inputIndex < 0) {
      inputIndex = codec.dequeueInputBuffer(0);
      if (inputIndex < 0) {
        return false;
      }
    }
    buffer.data = codec.getInputBuffer(inputIndex);
    buffer.data.clear();
    int result = stream.readData(formatHolder, buffer, false);
    if (result == C.RESULT_NOTHING_READ) {
      return false;
    }
    // A new format only replaces the field here and the running decoder keeps its old
    // configuration; ExoPlayer calls onInputFormatChanged, which reconfigures or recreates the
    // decoder when the format needs it.
    if (result == C.RESULT_FORMAT_READ) {
      format = formatHolder.format;
      return true;
    }
    if (buffer.isEndOfStream()) {
      codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      inputIndex = -1;
      inputStreamEnded = true;
      return false;
    }
    codec.queueInputBuffer(inputIndex, 0, buffer.data.position(), buffer.timeUs, 0);
    inputIndex = -1;
    return true;
  }

  private boolean drainOutputBuffer(long positionUs, long elapsedRealtimeUs) {
    if (outputIndex < 0) {
      int index = codec.dequeueOutputBuffer(outputBufferInfo, 0);
      if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        onOutputFormatChanged(codec, codec.getOutputFormat());
        return true;
      }
      if (index < 0) {
        return false;
      }
      if ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
          && outputBufferInfo.size == 0) {
        codec.releaseOutputBuffer(index, false);
        outputStreamEnded = true;
        return false;
      }
      outputIndex = index;
      outputBuffer = codec.getOutputBuffer(index);
      outputIsDecodeOnly = outputBufferInfo.presentationTimeUs < decodeOnlyUntilUs;
    }
    if (!processOutputBuffer(positionUs, elapsedRealtimeUs, codec, outputBuffer, outputIndex,
        outputBufferInfo.flags, outputBufferInfo.presentationTimeUs, outputIsDecodeOnly)) {
      return false;
    }
    outputIndex = -1;
    outputBuffer = null;
    if ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
      outputStreamEnded = true;
      return false;
    }
    return true;
  }
}
