package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.util.MediaClock;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's Renderer (the maker's ExoPlayer fork is not served): renders the
 * samples of one track, driven by the player's playback thread. supportsFormat answers with a
 * FORMAT_ value, or'ed with ADAPTIVE_ and TUNNELING_ flags.
 */
public interface Renderer {
  int FORMAT_SUPPORT_MASK = 0b111;
  int FORMAT_HANDLED = 4;
  int FORMAT_EXCEEDS_CAPABILITIES = 3;
  int FORMAT_UNSUPPORTED_SUBTYPE = 1;
  int FORMAT_UNSUPPORTED_TYPE = 0;
  int ADAPTIVE_NOT_SEAMLESS = 0b1000;
  int TUNNELING_SUPPORTED = 0b100000;
  int TUNNELING_NOT_SUPPORTED = 0;

  int supportsFormat(Format format);

  /** Starts reading stream, whose samples are offsetUs ahead of the period, from positionUs. */
  void enable(Format[] formats, SampleStream stream, long positionUs, boolean joining,
      long offsetUs) throws ExoPlaybackException;

  void start();

  void stop();

  /** Continues from positionUs after a seek, dropping what was read before. */
  void resetPosition(long positionUs);

  void disable();

  void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException;

  boolean isReady();

  boolean isEnded();

  void maybeThrowStreamError() throws IOException;

  /** The clock of a renderer that keeps the playback position itself, or null. */
  MediaClock getMediaClock();
}
