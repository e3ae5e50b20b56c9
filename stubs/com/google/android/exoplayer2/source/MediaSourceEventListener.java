package com.google.android.exoplayer2.source;

import android.os.Handler;

import com.google.android.exoplayer2.Format;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's MediaSourceEventListener (the maker's ExoPlayer fork is not served).
 * Nothing in the app listens to a source's load events, so the listener has no events to hear and
 * the dispatcher, which sources call at each load step, has nothing to pass on.
 */
public interface MediaSourceEventListener {

  /** Takes a source's load events; with no events on the listener they go no further. */
  final class EventDispatcher {
    /**
     * The handler and listener are dropped here; ExoPlayer's dispatcher posts each event to the
     * listener on the handler's thread.
     */
    public EventDispatcher(Handler handler, MediaSourceEventListener listener) {}

    public void loadStarted(Object dataSpec, int dataType, int trackType, Format trackFormat,
        int trackSelectionReason, Object trackSelectionData, long mediaStartTimeUs,
        long mediaEndTimeUs, long elapsedRealtimeMs) {}

    public void loadCompleted(Object dataSpec, int dataType, int trackType, Format trackFormat,
        int trackSelectionReason, Object trackSelectionData, long mediaStartTimeUs,
        long mediaEndTimeUs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {}

    public void loadCanceled(Object dataSpec, int dataType, int trackType, Format trackFormat,
        int trackSelectionReason, Object trackSelectionData, long mediaStartTimeUs,
        long mediaEndTimeUs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {}

    public void loadError(Object dataSpec, int dataType, int trackType, Format trackFormat,
        int trackSelectionReason, Object trackSelectionData, long mediaStartTimeUs,
        long mediaEndTimeUs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded,
        IOException error, boolean wasCanceled) {}

    public void downstreamFormatChanged(int trackType, Format trackFormat,
        int trackSelectionReason, Object trackSelectionData, long mediaTimeUs) {}
  }
}
