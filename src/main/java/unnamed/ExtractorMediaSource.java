/*
 * Creates ExtractorMediaPeriod instances for a source with a single period and publishes a
 * SinglePeriodTimeline whenever that period reports a new duration or seekability.
 * prepareSourceInternal publishes a first unseekable timeline with the stored duration, TIME_UNSET
 * at the start; onSourceInfoRefreshed replaces it only when a value changes.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.util.Assertions;

import java.util.Map;

public final class ExtractorMediaSource extends BaseMediaSource implements
        ExtractorMediaPeriod.TimelineListener {

  private static final long TIME_UNSET = C.TIME_UNSET;

  private final Context context;
  private final Uri uri;
  private final Map<String, String> headers;
  /**
   * Passed to each period, where -1 selects 3 retries.
   */
  private final int minLoadableRetryCount;
  private final MediaSourceEventListener.EventDispatcher eventDispatcher;
  private final String customCacheKey;
  private final int continueLoadingCheckIntervalBytes;

  private long durationUs;
  private boolean seekable;

  /**
   * Creates a source for the media at the given uri.
   */
  public ExtractorMediaSource(Context context, Uri uri, Map<String, String> headers, int minLoadableRetryCount,
                              Handler eventHandler, MediaSourceEventListener eventListener,
                              String customCacheKey,
                              int continueLoadingCheckIntervalBytes) {
    this.context = context;
    this.uri = uri;
    this.headers = headers;
    this.minLoadableRetryCount = minLoadableRetryCount;
    eventDispatcher = new MediaSourceEventListener.EventDispatcher(eventHandler, eventListener);
    this.customCacheKey = customCacheKey;
    this.continueLoadingCheckIntervalBytes = continueLoadingCheckIntervalBytes;
    this.durationUs = TIME_UNSET;
  }


  /**
   * Creates a source for the media at the given uri.
   */
  public ExtractorMediaSource(Context context, Uri uri, Map<String, String> headers,
                              Handler eventHandler, MediaSourceEventListener eventListener) {
    this(context, uri, headers, eventHandler, eventListener, null);
  }

  /**
   * Creates a source for the media at the given uri.
   */
  public ExtractorMediaSource(Context context, Uri uri, Map<String, String> headers,
                              Handler eventHandler, MediaSourceEventListener eventListener,
                              String customCacheKey) {
    // Uses -1 for the default retry count and 1024 * 1024 = 1,048,576 bytes between
    // continue-loading checks.
    this(context, uri, headers, -1, eventHandler, eventListener, customCacheKey, 1024 * 1024);
  }

  @Override
  public void maybeThrowSourceInfoRefreshError() {
    // Do nothing.
  }

  @Override
  public MediaPeriod createPeriod(MediaSource.MediaPeriodId id, Allocator allocator) {
    // Only period index 0 is accepted.
    Assertions.checkArgument(id.periodIndex == 0);
    return new ExtractorMediaPeriod(context, uri, headers, minLoadableRetryCount, eventDispatcher, this,
            allocator, customCacheKey, continueLoadingCheckIntervalBytes);
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {
    ((ExtractorMediaPeriod) mediaPeriod).release();
  }

  @Override
  public void releaseSourceInternal() {
    // Do nothing.
  }

  // ExtractorMediaPeriod.TimelineListener implementation.

  @Override
  public void onSourceInfoRefreshed(long durationUs, boolean isSeekable) {
    if (durationUs == TIME_UNSET) {
      // An unset duration keeps the known one: with 60 s stored, an unset duration and seekable
      // true still publish a timeline of 60 s that is seekable.
      durationUs = this.durationUs;
    }
    // Identical values publish nothing new.
    if (this.durationUs != durationUs || seekable != isSeekable) {
      notifySourceInfoRefreshed(durationUs, isSeekable);
    }
  }

  private void notifySourceInfoRefreshed(long durationUs,
                                         boolean seekable) {
    this.durationUs = durationUs;
    this.seekable = seekable;
    // The timeline is never dynamic; its duration and seekability come from the fields just set.
    refreshSourceInfo(
            new SinglePeriodTimeline(this.durationUs, this.seekable, false /* isDynamic */),
            /* manifest= */ null);
  }

  public void prepareSourceInternal( ExoPlayer player, boolean infoChanged) {
    // Publishes the initial timeline, unseekable, before any period has reported.
    notifySourceInfoRefreshed(durationUs, false);
  }
}
