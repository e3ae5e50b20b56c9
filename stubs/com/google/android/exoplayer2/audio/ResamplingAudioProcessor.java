/*
 * ExoPlayer's processor converts 8-, 24- and 32-bit PCM and is active for them. This one throws on
 * any encoding but 16-bit and is never active.
 */
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

import java.nio.ByteBuffer;

/**
 * Stand-in for ExoPlayer's ResamplingAudioProcessor (the maker's ExoPlayer fork is not served, and
 * makes it public), which brings PCM of other sample sizes to 16 bits. The decoders of this engine
 * give 16-bit PCM only, so that is the one encoding handled: it passes unchanged and the processor
 * stays inactive.
 */
public final class ResamplingAudioProcessor implements AudioProcessor {
  private int sampleRateHz = Format.NO_VALUE;
  private int channelCount = Format.NO_VALUE;
  private ByteBuffer outputBuffer = EMPTY_BUFFER;

  @Override
  public boolean configure(int sampleRateHz, int channelCount, int encoding)
      throws UnhandledAudioFormatException {
    if (encoding != C.ENCODING_PCM_16BIT) {
      throw new UnhandledAudioFormatException(sampleRateHz, channelCount, encoding);
    }
    boolean changed = this.sampleRateHz != sampleRateHz || this.channelCount != channelCount;
    this.sampleRateHz = sampleRateHz;
    this.channelCount = channelCount;
    return changed;
  }

  @Override
  public boolean isActive() {
    return false;
  }

  @Override
  public int getOutputChannelCount() {
    return channelCount;
  }

  @Override
  public int getOutputEncoding() {
    return C.ENCODING_PCM_16BIT;
  }

  @Override
  public void queueInput(ByteBuffer input) {
    outputBuffer = ByteBuffer.allocateDirect(input.remaining()).order(input.order()).put(input);
    outputBuffer.flip();
  }

  @Override
  public ByteBuffer getOutput() {
    ByteBuffer output = outputBuffer;
    outputBuffer = EMPTY_BUFFER;
    return output;
  }

  @Override
  public void flush() {
    outputBuffer = EMPTY_BUFFER;
  }
}
