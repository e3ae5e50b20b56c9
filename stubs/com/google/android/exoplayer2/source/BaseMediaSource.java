package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;

/**
 * Stand-in for ExoPlayer's BaseMediaSource (the maker's ExoPlayer fork is not served): keeps the
 * player's listener and passes on the timelines its subclass publishes.
 */
public abstract class BaseMediaSource implements MediaSource {
  private SourceInfoRefreshListener listener;

  @Override
  public final void prepareSource(ExoPlayer player, boolean isTopLevelSource,
      SourceInfoRefreshListener listener) {
    // Holds one listener, replaced by each prepare; ExoPlayer keeps a list and releases after the
    // last.
    this.listener = listener;
    prepareSourceInternal(player, isTopLevelSource);
  }

  @Override
  public final void releaseSource(SourceInfoRefreshListener listener) {
    this.listener = null;
    releaseSourceInternal();
  }

  protected final void refreshSourceInfo(Timeline timeline, Object manifest) {
    if (listener != null) {
      listener.onSourceInfoRefreshed(this, timeline, manifest);
    }
  }

  public abstract void prepareSourceInternal(ExoPlayer player, boolean isTopLevelSource);

  public abstract void releaseSourceInternal();
}
