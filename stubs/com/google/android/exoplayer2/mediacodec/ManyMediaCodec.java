package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.google.android.exoplayer2.Format;

import java.nio.ByteBuffer;

/**
 * Stand-in for the decoder of the maker's ExoPlayer fork (not served), the codec its renderers
 * use: decodes through a platform MediaCodec into 16-bit PCM and, once d(rate) has set an output
 * sample rate, brings the PCM to that rate (each output frame repeats the input frame at its time).
 */
public final class ManyMediaCodec extends MediaCodecAdapter {
  private int outputSampleRate = Format.NO_VALUE;
  private int decoderSampleRate;
  private int channelCount;
  private long inputFrames;
  private long outputFrames;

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
  public ByteBuffer getOutputBuffer(int index) {
    ByteBuffer pcm = super.getOutputBuffer(index);
    if (outputSampleRate == Format.NO_VALUE || outputSampleRate == decoderSampleRate) {
      return pcm;
    }
    int frameSize = 2 * channelCount;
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
  public void flush() {
    super.flush();
    inputFrames = 0;
    outputFrames = 0;
  }
}
