/*
 * Remaps 16-bit PCM channels: configure adopts the pending map and checks it, then queueInput
 * copies each frame's named input channels into the output.
 */
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stand-in for ExoPlayer's ChannelMappingAudioProcessor (the maker's ExoPlayer fork is not served,
 * and makes it public): writes, for each output channel, the input channel the map names. A null
 * map leaves the audio as it is.
 */
public final class ChannelMappingAudioProcessor implements AudioProcessor {
  private int channelCount = Format.NO_VALUE;
  private int[] pendingOutputChannels;
  private int[] outputChannels;
  private boolean active;
  private ByteBuffer buffer = EMPTY_BUFFER;
  private ByteBuffer outputBuffer = EMPTY_BUFFER;

  /** The map used from the next configure: the input channel of each output channel, or null. */
  public void setChannelMap(int[] outputChannels) {
    pendingOutputChannels = outputChannels;
  }

  @Override
  public boolean configure(int sampleRateHz, int channelCount, int encoding)
      throws UnhandledAudioFormatException {
    // Only the map and channel count decide the result, so a new sample rate alone returns false
    // here, unlike ExoPlayer, which also compares the sample rate.
    boolean changed = !Arrays.equals(pendingOutputChannels, outputChannels)
        || this.channelCount != channelCount;
    outputChannels = pendingOutputChannels;
    this.channelCount = channelCount;
    active = false;
    if (outputChannels == null) {
      return changed;
    }
    if (encoding != C.ENCODING_PCM_16BIT) {
      throw new UnhandledAudioFormatException(sampleRateHz, channelCount, encoding);
    }
    active = channelCount != outputChannels.length;
    for (int i = 0; i < outputChannels.length; i++) {
      if (outputChannels[i] >= channelCount) {
        throw new UnhandledAudioFormatException(sampleRateHz, channelCount, encoding);
      }
      active |= outputChannels[i] != i;
    }
    return changed;
  }

  @Override
  public boolean isActive() {
    return active;
  }

  @Override
  public int getOutputChannelCount() {
    return outputChannels == null ? channelCount : outputChannels.length;
  }

  @Override
  public int getOutputEncoding() {
    return C.ENCODING_PCM_16BIT;
  }

  @Override
  public void queueInput(ByteBuffer input) {
    int frameSize = 2 * channelCount;
    int outputSize = input.remaining() / frameSize * 2 * outputChannels.length;
    if (buffer.capacity() < outputSize) {
      buffer = ByteBuffer.allocateDirect(outputSize).order(ByteOrder.nativeOrder());
    } else {
      buffer.clear();
    }
    while (input.remaining() >= frameSize) {
      int frame = input.position();
      for (int channel : outputChannels) {
        buffer.put(input.get(frame + 2 * channel));
        buffer.put(input.get(frame + 2 * channel + 1));
      }
      input.position(frame + frameSize);
    }
    buffer.flip();
    outputBuffer = buffer;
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
