package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.util.Map;

public final class ExtractorMediaSource extends aqr implements
        ExtractorMediaPeriod.TimelineListener {

  private static final long TIME_UNSET = -9223372036854775807L;

  private final Context context;
  private final Uri uri;
  private final Map<String, String> headers;
  private final int minLoadableRetryCount;
  private final ard.a eventDispatcher;
  private final String customCacheKey;
  private final int continueLoadingCheckIntervalBytes;

  private long durationUs;
  private boolean seekable;

  /**
   * Creates a source for the media at the given uri.
   */
  public ExtractorMediaSource(Context context, Uri uri, Map<String, String> headers, int minLoadableRetryCount,
                              Handler eventHandler, ard eventListener,
                              String customCacheKey,
                              int continueLoadingCheckIntervalBytes) {
    this.context = context;
    this.uri = uri;
    this.headers = headers;
    this.minLoadableRetryCount = minLoadableRetryCount;
    eventDispatcher = new ard.a(eventHandler, eventListener);
    this.customCacheKey = customCacheKey;
    this.continueLoadingCheckIntervalBytes = continueLoadingCheckIntervalBytes;
    this.durationUs = TIME_UNSET;
  }


  /**
   * Creates a source for the media at the given uri.
   */
  public ExtractorMediaSource(Context context, Uri uri, Map<String, String> headers,
                              Handler eventHandler, ard eventListener) {
    this(context, uri, headers, eventHandler, eventListener, null);
  }

  /**
   * Creates a source for the media at the given uri.
   */
  public ExtractorMediaSource(Context context, Uri uri, Map<String, String> headers,
                              Handler eventHandler, ard eventListener,
                              String customCacheKey) {
    // Defaults: a retry count of -1, meaning 3 retries or 6 when neither length nor duration is
    // known, and a check interval of 1 MiB.
    this(context, uri, headers, -1, eventHandler, eventListener, customCacheKey, 1024 * 1024);
  }

  @Override
  public void a() {
    // Do nothing.
  }

  @Override
  public arb a(arc.a id, atw allocator) {
    avf.a(id.a == 0);
    return new ExtractorMediaPeriod(context, uri, headers, minLoadableRetryCount, eventDispatcher, this,
            allocator, customCacheKey, continueLoadingCheckIntervalBytes);
  }

  @Override
  public void a(arb mediaPeriod) {
    ((ExtractorMediaPeriod) mediaPeriod).release();
  }

  @Override
  public void b() {
    // Do nothing.
  }

  // ExtractorMediaPeriod.TimelineListener implementation.

  @Override
  public void onSourceInfoRefreshed(long durationUs, boolean isSeekable) {
    if (durationUs == TIME_UNSET) {
      durationUs = this.durationUs;
    }
    // A TIME_UNSET duration keeps the last known one, and listeners hear only of real changes.
    // Going from 60000000 seekable to TIME_UNSET seekable sends nothing.
    if (this.durationUs != durationUs || seekable != isSeekable) {
      notifySourceInfoRefreshed(durationUs, isSeekable);
    }
  }

  private void notifySourceInfoRefreshed(long durationUs,
                                         boolean seekable) {
    this.durationUs = durationUs;
    this.seekable = seekable;
    a(
            new arj(this.durationUs, this.seekable, false /* isDynamic */),
            /* manifest= */ null);
  }

  public void a( akb player, boolean infoChanged) {
    // Always republishes the current duration as not seekable, whatever infoChanged says.
    notifySourceInfoRefreshed(durationUs, false);
  }
}
