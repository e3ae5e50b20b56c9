package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.trackselection.TrackSelection;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's MediaPeriod (the maker's ExoPlayer fork is not served): the loaded media
 * of one period, read by the renderers through the sample streams selectTracks hands out.
 */
public interface MediaPeriod extends SequenceableLoader {

  /** Hears that the period is prepared, and that it asks to go on loading. */
  interface Callback {
    void onPrepared(MediaPeriod mediaPeriod);

    void onContinueLoadingRequested(SequenceableLoader source);
  }

  void prepare(Callback callback, long positionUs);

  void maybeThrowPrepareError() throws IOException;

  TrackGroupArray getTrackGroups();

  long selectTracks(TrackSelection[] selections, boolean[] mayRetainStreamFlags,
      SampleStream[] streams, boolean[] streamResetFlags, long positionUs);

  void discardBuffer(long positionUs, boolean toKeyframe);

  /** A position to jump to after a reset inside the period, or C.TIME_UNSET. */
  long readDiscontinuity();

  long seekToUs(long positionUs);

  long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters);
}
