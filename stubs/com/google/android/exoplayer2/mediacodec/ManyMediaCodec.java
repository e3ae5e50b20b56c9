package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.google.android.exoplayer2.Format;

import java.nio.ByteBuffer;

/**
 * Stand-in for the decoder of the maker's ExoPlayer fork (not served), the codec its renderers
 * use: decodes through a platform MediaCodec into 16-bit PCM and, once d(rate) has set an output
 * sample rate, brings the PCM to that rate (each output frame repeats the input frame at its time).
 * As a platform decoder, it hands out no more than an output buffer's capacity at a time: the
 * rest of a buffer brought to a higher rate comes in the next dequeues, under the same index.
 */
public final class ManyMediaCodec extends MediaCodecAdapter {
  private int outputSampleRate = Format.NO_VALUE;
  private int decoderSampleRate;
  private int channelCount;
  private long inputFrames;
  private long outputFrames;
  private ByteBuffer resampled;
  private int resampledIndex;
  private long resampledTimeUs;
  private int capacity;

  public ManyMediaCodec(MediaCodec codec) {
    super(codec);
  }

  /** Sets the sample rate of the PCM handed out. */
  public void d(int sampleRate) {
    outputSampleRate = sampleRate;
  }

  @Override
  public MediaFormat getOutputFormat() {
    MediaFormat format = new MediaFormat(super.getOutputFormat());
    decoderSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    if (outputSampleRate != Format.NO_VALUE) {
      format.setInteger(MediaFormat.KEY_SAMPLE_RATE, outputSampleRate);
    }
    return format;
  }

  @Override
  public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
    if (resampled != null) {
      info.presentationTimeUs = resampledTimeUs
          + resampled.position() / (2 * channelCount) * 1000000L / outputSampleRate;
      return resampledIndex;
    }
    int index = super.dequeueOutputBuffer(info, timeoutUs);
    resampledTimeUs = info.presentationTimeUs;
    return index;
  }

  @Override
  public ByteBuffer getOutputBuffer(int index) {
    int frameSize = 2 * channelCount;
    if (resampled == null) {
      ByteBuffer pcm = super.getOutputBuffer(index);
      if (outputSampleRate == Format.NO_VALUE || outputSampleRate == decoderSampleRate) {
        return pcm;
      }
      capacity = pcm.capacity() / frameSize * frameSize;
      resampledIndex = index;
      resampled = resample(pcm, frameSize);
    }
    ByteBuffer part = resampled.duplicate();
    part.limit(Math.min(part.limit(), part.position() + capacity));
    resampled.position(part.limit());
    return part;
  }

  private ByteBuffer resample(ByteBuffer pcm, int frameSize) {
    long endFrames = inputFrames + pcm.remaining() / frameSize;
    long endOutputFrames = (endFrames * outputSampleRate + decoderSampleRate - 1)
        / decoderSampleRate;
    ByteBuffer output = ByteBuffer.allocateDirect((int) (endOutputFrames - outputFrames) * frameSize)
        .order(pcm.order());
    for (; outputFrames < endOutputFrames; outputFrames++) {
      int frame = pcm.position()
          + (int) (outputFrames * decoderSampleRate / outputSampleRate - inputFrames) * frameSize;
      for (int i = 0; i < frameSize; i++) {
        output.put(pcm.get(frame + i));
      }
    }
    inputFrames = endFrames;
    output.flip();
    return output;
  }

  @Override
  public void releaseOutputBuffer(int index, boolean render) {
    if (resampled != null && resampled.hasRemaining()) {
      return;
    }
    resampled = null;
    super.releaseOutputBuffer(index, render);
  }

  @Override
  public void flush() {
    super.flush();
    resampled = null;
    inputFrames = 0;
    outputFrames = 0;
  }
}
