/*
 * Unlike ExoPlayer's SimpleExoPlayer, this class has no volume, video surface, playback speed or
 * repeat mode controls. It only ever creates period 0 of its source, so a timeline with more
 * periods plays just its first one, where ExoPlayer moves through them all.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.SequenceableLoader;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.MediaClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for ExoPlayer's SimpleExoPlayer (the maker's ExoPlayer fork is not served): plays one
 * MediaSource through the renderers on a playback thread of its own. Its single period is prepared,
 * each renderer gets the track the selector picks, and the renderers are rendered every 10 ms
 * (every second while paused) against the clock of the renderer that has one, else against the
 * system clock. The period loads ahead as far as the load control lets it. Listeners hear of
 * changes on the thread that made the player.
 *
 * <p>prepare(mediaSource) starts from the current position, the one given to seekTo if any.
 */
public class SimpleExoPlayer implements ExoPlayer {
  private static final int RENDER_INTERVAL_MS = 10;
  private static final int PAUSED_INTERVAL_MS = 1000;

  private final Renderer[] renderers;
  private final DefaultTrackSelector trackSelector;
  private final DefaultLoadControl loadControl;
  private final Handler appHandler;
  private final HandlerThread playbackThread;
  private final Handler playbackHandler;
  private final CopyOnWriteArraySet<Player.EventListener> listeners = new CopyOnWriteArraySet<>();
  private final Runnable doSomeWork = this::doSomeWork;
  private final MediaSource.SourceInfoRefreshListener sourceListener = this::onSourceInfoRefreshed;
  private final MediaPeriod.Callback periodCallback = new MediaPeriod.Callback() {
    @Override
    public void onPrepared(MediaPeriod mediaPeriod) {
      onPeriodPrepared(mediaPeriod);
    }

    @Override
    public void onContinueLoadingRequested(SequenceableLoader source) {
      if (source == period) {
        maybeContinueLoading();
      }
    }
  };

  // Seen on the application thread.
  private boolean playWhenReady;
  private int playbackState = STATE_IDLE;
  private Timeline timeline;
  private volatile long publishedPositionUs;

  // Owned by the playback thread.
  private MediaSource mediaSource;
  private MediaPeriod period;
  private boolean prepared;
  private Renderer[] enabledRenderers = new Renderer[0];
  private boolean internalPlayWhenReady;
  private int state = STATE_IDLE;
  private boolean rendering;
  private boolean loading;
  private long positionUs;
  private long clockBaseUs;
  private long clockStartMs = -1;

  public SimpleExoPlayer(RenderersFactory renderersFactory, DefaultTrackSelector trackSelector,
      DefaultLoadControl loadControl) {
    Looper looper = Looper.myLooper();
    appHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    renderers = renderersFactory.createRenderers(appHandler, null);
    this.trackSelector = trackSelector;
    this.loadControl = loadControl;
    playbackThread = new HandlerThread("ExoPlayerImplInternal:Handler",
        Process.THREAD_PRIORITY_AUDIO);
    playbackThread.start();
    playbackHandler = new Handler(playbackThread.getLooper());
  }

  public void addListener(Player.EventListener listener) {
    listeners.add(listener);
  }

  public void setPlayWhenReady(final boolean playWhenReady) {
    this.playWhenReady = playWhenReady;
    playbackHandler.post(() -> {
      internalPlayWhenReady = playWhenReady;
      updateRendering();
      // Listeners hear onPlayerStateChanged on every call, even when playWhenReady did not change,
      // and only after the playback thread has handled it. ExoPlayer notifies them at once, on the
      // calling thread, and only on a change.
      reportState();
      schedule(0);
    });
  }

  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  public int getPlaybackState() {
    return playbackState;
  }

  public long getCurrentPosition() {
    return publishedPositionUs / 1000;
  }

  public boolean isCurrentWindowSeekable() {
    return timeline != null && timeline.isSeekable;
  }

  public void seekTo(long positionMs) {
    final long seekPositionUs = positionMs * 1000;
    publishedPositionUs = seekPositionUs;
    playbackHandler.post(() -> seekInternal(seekPositionUs));
  }

  public void prepare(MediaSource mediaSource) {
    // ExoPlayer's one-argument prepare passes resetPosition true and starts from 0. Here it is
    // false, so a position set by seekTo or left by earlier playback is kept.
    prepare(mediaSource, false, true);
  }

  /**
   * Plays mediaSource, from 0 with resetPosition, else from the current position. A new source
   * always brings its own timeline, so resetState changes nothing more.
   */
  public void prepare(final MediaSource mediaSource, final boolean resetPosition,
      boolean resetState) {
    if (resetPosition) {
      publishedPositionUs = 0;
    }
    playbackHandler.post(() -> prepareInternal(mediaSource, resetPosition));
  }

  public void stop() {
    playbackHandler.post(() -> {
      releaseSourceInternal();
      setState(STATE_IDLE);
    });
  }

  public void release() {
    listeners.clear();
    playbackHandler.post(this::releaseSourceInternal);
    playbackThread.quitSafely();
    try {
      playbackThread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    appHandler.removeCallbacksAndMessages(null);
  }

  // Playback thread.

  private void prepareInternal(MediaSource source, boolean resetPosition) {
    releaseSourceInternal();
    if (resetPosition) {
      resetPosition(0);
    }
    mediaSource = source;
    setState(STATE_BUFFERING);
    source.prepareSource(this, true, sourceListener);
    period = source.createPeriod(new MediaSource.MediaPeriodId(0), loadControl.getAllocator());
    period.prepare(periodCallback, positionUs);
    schedule(0);
  }

  private void onSourceInfoRefreshed(MediaSource source, final Timeline timeline,
      final Object manifest) {
    if (source != mediaSource) {
      return;
    }
    appHandler.post(() -> {
      this.timeline = timeline;
      for (Player.EventListener listener : listeners) {
        listener.onTimelineChanged(timeline, manifest);
      }
    });
  }

  private void onPeriodPrepared(MediaPeriod mediaPeriod) {
    if (mediaPeriod != period) {
      return;
    }
    final TrackGroupArray trackGroups = period.getTrackGroups();
    final TrackSelection[] selections = trackSelector.selectTracks(renderers, trackGroups);
    SampleStream[] streams = new SampleStream[renderers.length];
    positionUs = period.selectTracks(selections, new boolean[renderers.length], streams,
        new boolean[renderers.length], positionUs);
    ArrayList<Renderer> enabled = new ArrayList<>();
    try {
      for (int i = 0; i < renderers.length; i++) {
        if (streams[i] != null) {
          Format[] formats = new Format[selections[i].length()];
          for (int j = 0; j < formats.length; j++) {
            formats[j] = selections[i].getFormat(j);
          }
          renderers[i].enable(formats, streams[i], positionUs, false, 0);
          enabled.add(renderers[i]);
        }
      }
    } catch (ExoPlaybackException e) {
      enabledRenderers = enabled.toArray(new Renderer[0]);
      fail(e);
      return;
    }
    enabledRenderers = enabled.toArray(new Renderer[0]);
    prepared = true;
    resetPosition(positionUs);
    appHandler.post(() -> {
      for (Player.EventListener listener : listeners) {
        listener.onTracksChanged(trackGroups, new TrackSelectionArray(selections));
      }
    });
    schedule(0);
  }

  private void seekInternal(long seekPositionUs) {
    if (!prepared) {
      // Still preparing (or idle): the period starts from here once its tracks are selected.
      positionUs = seekPositionUs;
      return;
    }
    seekPositionUs = period.getAdjustedSeekPositionUs(seekPositionUs, SeekParameters.DEFAULT);
    seekPositionUs = period.seekToUs(seekPositionUs);
    for (Renderer renderer : enabledRenderers) {
      renderer.resetPosition(seekPositionUs);
    }
    resetPosition(seekPositionUs);
    setState(STATE_BUFFERING);
    updateRendering();
    appHandler.post(() -> {
      for (Player.EventListener listener : listeners) {
        listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
      }
    });
    schedule(0);
  }

  private void doSomeWork() {
    if (period == null) {
      return;
    }
    try {
      if (!prepared) {
        mediaSource.maybeThrowSourceInfoRefreshError();
        period.maybeThrowPrepareError();
        schedule(RENDER_INTERVAL_MS);
        return;
      }
      updatePosition();
      long discontinuityUs = period.readDiscontinuity();
      // The renderers and the clock move to the new position, but listeners get no
      // onPositionDiscontinuity here. ExoPlayer reports such a jump with
      // DISCONTINUITY_REASON_INTERNAL.
      if (discontinuityUs != C.TIME_UNSET) {
        for (Renderer renderer : enabledRenderers) {
          renderer.resetPosition(discontinuityUs);
        }
        resetPosition(discontinuityUs);
      }
      period.discardBuffer(positionUs, false);
      long elapsedRealtimeUs = SystemClock.elapsedRealtime() * 1000;
      boolean allEnded = true;
      boolean allReady = true;
      for (Renderer renderer : enabledRenderers) {
        renderer.render(positionUs, elapsedRealtimeUs);
        boolean ended = renderer.isEnded();
        boolean ready = ended || renderer.isReady();
        allEnded &= ended;
        allReady &= ready;
        if (!ready) {
          renderer.maybeThrowStreamError();
        }
      }
      if (allEnded) {
        setState(STATE_ENDED);
      } else if (allReady) {
        setState(STATE_READY);
      } else if (state == STATE_READY) {
        setState(STATE_BUFFERING);
      }
      updateRendering();
      maybeContinueLoading();
      if (state != STATE_ENDED) {
        schedule(state == STATE_READY && !internalPlayWhenReady
            ? PAUSED_INTERVAL_MS : RENDER_INTERVAL_MS);
      }
    } catch (ExoPlaybackException e) {
      fail(e);
    } catch (IOException | RuntimeException e) {
      fail(new ExoPlaybackException("Playback failed", e));
    }
  }

  private void maybeContinueLoading() {
    boolean shouldLoad = false;
    if (prepared) {
      period.reevaluateBuffer(positionUs);
      long nextLoadPositionUs = period.getNextLoadPositionUs();
      shouldLoad = nextLoadPositionUs != C.TIME_END_OF_SOURCE
          && loadControl.shouldContinueLoading(nextLoadPositionUs - positionUs);
      if (shouldLoad) {
        period.continueLoading(positionUs);
      }
    }
    if (loading != shouldLoad) {
      final boolean isLoading = loading = shouldLoad;
      appHandler.post(() -> {
        for (Player.EventListener listener : listeners) {
          listener.onLoadingChanged(isLoading);
        }
      });
    }
  }

  private void updatePosition() {
    MediaClock clock = null;
    for (Renderer renderer : enabledRenderers) {
      if (renderer.getMediaClock() != null) {
        clock = renderer.getMediaClock();
      }
    }
    if (clock != null) {
      positionUs = clock.getPositionUs();
    } else if (clockStartMs >= 0) {
      positionUs = clockBaseUs + (SystemClock.elapsedRealtime() - clockStartMs) * 1000;
    }
    publishedPositionUs = positionUs;
  }

  private void resetPosition(long newPositionUs) {
    positionUs = newPositionUs;
    clockBaseUs = newPositionUs;
    if (clockStartMs >= 0) {
      clockStartMs = SystemClock.elapsedRealtime();
    }
    publishedPositionUs = newPositionUs;
  }

  /** Starts the renderers while playing and ready, and stops them otherwise. */
  private void updateRendering() {
    boolean shouldRender = internalPlayWhenReady && state == STATE_READY;
    if (shouldRender == rendering) {
      return;
    }
    rendering = shouldRender;
    if (shouldRender) {
      clockBaseUs = positionUs;
      clockStartMs = SystemClock.elapsedRealtime();
    } else {
      updatePosition();
      clockBaseUs = positionUs;
      clockStartMs = -1;
    }
    for (Renderer renderer : enabledRenderers) {
      if (shouldRender) {
        renderer.start();
      } else {
        renderer.stop();
      }
    }
  }

  private void releaseSourceInternal() {
    playbackHandler.removeCallbacks(doSomeWork);
    stopRendering();
    for (Renderer renderer : enabledRenderers) {
      renderer.disable();
    }
    enabledRenderers = new Renderer[0];
    if (period != null) {
      mediaSource.releasePeriod(period);
      period = null;
    }
    if (mediaSource != null) {
      mediaSource.releaseSource(sourceListener);
      mediaSource = null;
    }
    prepared = false;
    loading = false;
  }

  private void stopRendering() {
    if (rendering) {
      rendering = false;
      clockStartMs = -1;
      for (Renderer renderer : enabledRenderers) {
        renderer.stop();
      }
    }
  }

  private void fail(final ExoPlaybackException error) {
    releaseSourceInternal();
    setState(STATE_IDLE);
    appHandler.post(() -> {
      for (Player.EventListener listener : listeners) {
        listener.onPlayerError(error);
      }
    });
  }

  private void setState(int newState) {
    if (state != newState) {
      state = newState;
      reportState();
    }
  }

  private void reportState() {
    final boolean reportedPlayWhenReady = internalPlayWhenReady;
    final int reportedState = state;
    appHandler.post(() -> {
      playbackState = reportedState;
      for (Player.EventListener listener : listeners) {
        listener.onPlayerStateChanged(reportedPlayWhenReady, reportedState);
      }
    });
  }

  private void schedule(long delayMs) {
    playbackHandler.removeCallbacks(doSomeWork);
    playbackHandler.postDelayed(doSomeWork, delayMs);
  }
}
