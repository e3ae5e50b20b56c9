/*
 * This interface lacks ExoPlayer's getOutputSampleRateHz, queueEndOfStream, isEnded and reset, so
 * a processor here can neither change the sample rate nor signal its end.
 */
package com.google.android.exoplayer2.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for ExoPlayer's AudioProcessor (the maker's ExoPlayer fork is not served): a step that
 * PCM passes through on its way out of an audio renderer.
 */
public interface AudioProcessor {
  ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

  /** The input format cannot be processed. */
  final class UnhandledAudioFormatException extends Exception {
    public UnhandledAudioFormatException(int sampleRateHz, int channelCount, int encoding) {
      super("Unhandled format: " + sampleRateHz + " Hz, " + channelCount + " channels, encoding "
          + encoding);
    }
  }

  /**
   * Configures for input in the given format; returns whether the configuration changed, in which
   * case the processor must be flushed before it is used.
   */
  boolean configure(int sampleRateHz, int channelCount, int encoding)
      throws UnhandledAudioFormatException;

  /** Whether the processor changes its input; an inactive one is left out. */
  boolean isActive();

  int getOutputChannelCount();

  int getOutputEncoding();

  /** Takes all the remaining input; its output is then read with getOutput. */
  void queueInput(ByteBuffer buffer);

  /** The output not read yet; each call hands it out once. */
  ByteBuffer getOutput();

  void flush();
}
