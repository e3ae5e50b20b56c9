package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.Allocator;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's MediaSource (the maker's ExoPlayer fork is not served): a media item
 * that a player prepares, publishing its timeline, and that makes the period the player reads.
 */
public interface MediaSource {

  /** Hears each timeline the source publishes. */
  interface SourceInfoRefreshListener {
    void onSourceInfoRefreshed(MediaSource source, Timeline timeline, Object manifest);
  }

  /** Which period of the timeline is meant; a single-item source has only period 0. */
  final class MediaPeriodId {
    /**
     * Only the period index is held; ExoPlayer's id also carries the ad group, ad index and window
     * sequence number.
     */
    public final int periodIndex;

    public MediaPeriodId(int periodIndex) {
      this.periodIndex = periodIndex;
    }
  }

  void prepareSource(ExoPlayer player, boolean isTopLevelSource,
      SourceInfoRefreshListener listener);

  void maybeThrowSourceInfoRefreshError() throws IOException;

  MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator);

  void releasePeriod(MediaPeriod mediaPeriod);

  void releaseSource(SourceInfoRefreshListener listener);
}
