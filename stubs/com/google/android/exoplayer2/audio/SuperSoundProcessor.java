package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

import java.nio.ByteBuffer;

/**
 * Stand-in for the sound-effects processor of the maker's ExoPlayer fork (not served), which runs
 * the effects of a SoundConfig in a native library. That library is not part of this build: j()
 * says so, and a processor made anyway leaves the audio as it is.
 */
public final class SuperSoundProcessor implements AudioProcessor {
  private SoundConfig config;
  private int channelCount = Format.NO_VALUE;
  private ByteBuffer outputBuffer = EMPTY_BUFFER;

  public SuperSoundProcessor(SoundConfig config) {
    this.config = config;
  }

  /** Whether the effects library is available. */
  public static boolean j() {
    return false;
  }

  /** Applies new effect settings. */
  public void a(SoundConfig config) {
    this.config = config;
  }

  /** Releases the effects. */
  public void i() {
    config = null;
  }

  @Override
  public boolean configure(int sampleRateHz, int channelCount, int encoding) {
    boolean changed = this.channelCount != channelCount;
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
