package unnamed;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.doubleTwist.media.DTMediaExtractor;
import com.doubleTwist.media.DTMediaExtractor.SampleInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A MediaPeriod that extracts data using a {@link DTMediaExtractor}.
 */
final class ExtractorMediaPeriod implements amn, arb, arf.b,
         auo.a<ExtractorMediaPeriod.ExtractingLoadable>, auo.d {

  /** Listener interface. */
  interface TimelineListener {
    void onSourceInfoRefreshed(long durationUs, boolean isSeekable);
  }

  private static final long TIME_UNSET = -9223372036854775807L;

  private final Context context;
  private final Uri uri;
  private final Map<String, String> headers;
  private final int minLoadableRetryCount;
  private final ard.a eventDispatcher;
  private final TimelineListener listener;
  private final atw allocator;
  private final String customCacheKey;

  private final auo loader;
  private final avk loadCondition;
  private final Runnable maybeFinishPrepareRunnable;
  private final Runnable continueLoadingRunnable;
  private final Handler handler;

  private arb.a callback;
  private ams seekMap;
  
  private long durationUs;
  private boolean tracksDetected;
  private boolean prepared;
  private boolean[] trackEnabled;
  private boolean[] isAudioOrVideoTrack;
  private boolean[] formatSent;
  private boolean hasAudioOrVideoTrack;

  private int enabledTrackCount;
  private int[] trackIds;
  private arf[] sampleQueues;
  private arl trackGroups;
  private boolean released;
  private int loadMinRetryCount;
  private long pendingResetPositionUs;
  private boolean pendingReset;

  private long lastSeekPositionUs;
  // The number of samples extracted when the current load started.
  private int extractedSampleCount;
  private boolean pendingSeek;

  private boolean loadingFinished;
  private final ByteBuffer sampleBuffer;
  private final long continueLoadingCheckIntervalBytes;
  private long firstSampleOffset = -1L;
  private boolean hasSelectedTracks;

  private DTMediaExtractor extractor = null;
  private ReentrantLock extractorLock = new ReentrantLock();

  /**
   * @param uri The {@link Uri} of the media stream.
   * @param headers The headers to attach to any network request.
   * @param minLoadableRetryCount The minimum number of times loads must be retried before errors are
   *     propagated.
   * @param eventDispatcher A dispatcher to notify of events.
   * @param listener A listener to notify when information about the period changes.
   * @param allocator An {@link atw} from which to obtain memory allocations.
   * @param continueLoadingCheckIntervalBytes The number of bytes that should be loaded between each
   *     request to continue loading.
   */
  public ExtractorMediaPeriod(Context context,
                              Uri uri,
                              Map<String, String> headers,
                              int minLoadableRetryCount,
                              ard.a eventDispatcher,
                              TimelineListener listener,
                              atw allocator,
                              String customCacheKey,
                              int continueLoadingCheckIntervalBytes) {

    this.context = context;
    this.uri = uri;
    this.headers = headers;
    this.minLoadableRetryCount = minLoadableRetryCount;
    this.eventDispatcher = eventDispatcher;
    this.listener = listener;
    this.allocator = allocator;
    this.customCacheKey = customCacheKey;
    this.continueLoadingCheckIntervalBytes = continueLoadingCheckIntervalBytes;
    sampleBuffer = ByteBuffer.allocateDirect(64*1024);
    loader = new auo("Loader:ManyMediaPeriod");
    loadCondition = new avk();

    maybeFinishPrepareRunnable = new Runnable() {
      @Override
      public void run() {
        maybeFinishPrepare();
      }
    };
    continueLoadingRunnable = new Runnable() {
      @Override
      public void run() {
        if (!released) {
          callback.a((arh) ExtractorMediaPeriod.this);
        }
      }
    };
    handler = new Handler();
    trackIds = new int[0];
    sampleQueues = new arf[0];
    pendingResetPositionUs = TIME_UNSET;
    firstSampleOffset = -1;
    durationUs = TIME_UNSET;
    loadMinRetryCount = minLoadableRetryCount == -1 ? 3 : minLoadableRetryCount;
  }

  static private akg convertFormat( MediaFormat fmt )
  {
    final String mime = fmt.getString( MediaFormat.KEY_MIME );
    final String language = getOptionalString(fmt, MediaFormat.KEY_LANGUAGE);
    final int maxInputSize = getOptionalInt(fmt, MediaFormat.KEY_MAX_INPUT_SIZE);
    final int channelCount = getOptionalInt(fmt, MediaFormat.KEY_CHANNEL_COUNT);
    final int sampleRate = getOptionalInt(fmt, MediaFormat.KEY_SAMPLE_RATE);

    ArrayList<byte[]> csd = new ArrayList<>();
    int i = 0;
    // Reads csd-0, csd-1 and so on, stopping at the first missing index. A csd-0 with limit 35
    // yields 35 bytes. flip() then sets position back to 0 with limit 35, so the buffer stays
    // readable in the MediaFormat stored at the end.
    while(fmt.containsKey("csd-" + i)) {
      ByteBuffer bb = fmt.getByteBuffer("csd-" + i);
      byte[] bytes = new byte[ bb.limit() ];
      bb.get( bytes );
      csd.add( bytes );
      bb.flip();
      i++;
    }

    final akg format = akg.a(
      null,
      mime, null, -1, maxInputSize, channelCount, sampleRate, csd, null, 0, language);

    format.a( fmt ); // set the MediaFormat

    return format;
  }

  static private final String getOptionalString(MediaFormat fmt, String key) {
    if (fmt.containsKey(key)) {
      return fmt.getString(key);
    }
    return null;
  }

  /**
   * Returns -1 when the key is absent; getOptionalString returns null instead.
   */
  static private final int getOptionalInt(MediaFormat fmt, String key) {
    if (fmt.containsKey(key)) {
      return fmt.getInteger(key);
    }
    return -1;
  }

  @Override
  public long a(atn[] selections,
          boolean[] mayRetainStreamFlags,
          arg[] streams,
          boolean[] streamResetFlags,
          long positionUs) {
    avf.b(prepared);
    int oldEnabledTrackCount = enabledTrackCount;

    // Unselect old tracks.
    for (int i = 0; i < selections.length; i++) {
      if (streams[i] != null && (selections[i] == null || !mayRetainStreamFlags[i])) {
        int track = ((ExtractorSampleStream) streams[i]).trackIndex;
        avf.b(trackEnabled[track]);
        enabledTrackCount--;
        trackEnabled[track] = false;
        streams[i] = null;
      }
    }

    // Select new tracks.
    boolean needsReset = hasSelectedTracks ? oldEnabledTrackCount == 0 : positionUs != 0;
    for (int i = 0; i < selections.length; i++) {
      if (streams[i] == null && selections[i] != null) {
        atn selection = selections[i];
        avf.b(selection.e() == 1);
        avf.b(selection.b( 0 ) == 0 );
        int track = trackGroups.a(selection.d());
        avf.b(!trackEnabled[track]);
        enabledTrackCount++;
        trackEnabled[track] = true;
        streams[i] = new ExtractorSampleStream(track);
        streamResetFlags[i] = true;
        if (!needsReset) {
          // Try to seek within the sample queue to avoid a reset.
          arf sampleQueue = sampleQueues[track];
          sampleQueue.g();
          needsReset = sampleQueue.b(positionUs, true, true) == -1
                  && sampleQueue.d() != 0;
        }
      }
    }
    // With nothing enabled, any pending reset or seek is dropped, and loading is canceled or the
    // queues are cleared.
    if (enabledTrackCount == 0) {
      pendingReset = false;
      pendingSeek = false;
      if (loader.a()) {
        // Discard as much as we can synchronously.
        for (arf sampleQueue : sampleQueues) {
          sampleQueue.h();
        }
        loader.b();
      } else {
        for (arf sampleQueue : sampleQueues) {
          sampleQueue.a();
        }
      }
    } else if (needsReset) {
      // c() may change the position, for example to 0 when the media is not seekable, so its
      // result is what is returned.
      positionUs = c(positionUs);
      // A seek was performed, so flag every stream for reset.
      for (int i = 0; i < streams.length; i++) {
        if (streams[i] != null) {
          streamResetFlags[i] = true;
        }
      }
    }
    hasSelectedTracks = true;
    return positionUs;
  }

  @Override
  public void a(long positionUs, boolean toKeyframe) {
    int trackCount = sampleQueues.length;
    for (int i = 0; i < trackCount; i++) {
      sampleQueues[i].a(positionUs, toKeyframe, trackEnabled[i]);
    }
  }

  @Override
  public boolean b(long playbackPositionUs) {
    if (loadingFinished || pendingReset
        || (prepared && enabledTrackCount == 0)) {
      return false;
    }
    boolean continuedLoading = loadCondition.a();
    if (!loader.a()) {
      startLoading();
      return true;
    }
    return continuedLoading;
  }

  @Override
  public long e() {
    if (enabledTrackCount == 0) {
      return Long.MIN_VALUE;
    }
    return g();
  }

  @Override
  public void a(long positionUs) {
    // Do nothing.
  }

  public void release() {
    if (prepared) {
      for (arf sampleQueue : sampleQueues) {
        sampleQueue.h();
      }
    }
    loader.a(this);
    // Drops posted prepare and continue runnables; both also check released.
    handler.removeCallbacksAndMessages(null);
    released = true;
  }

  @Override
  public arl d() {
    return trackGroups;
  }

  @Override
  public void a(arb.a callback, long positionUs) {
    this.callback = callback;
    loadCondition.a();
    startLoading();
  }

  @Override
  public void c() {
    maybeThrowLoadError();
  }

  @Override
  public long f() {
    // Reports the seek position once, only after new samples have arrived since the load started
    // or loading has finished.
    if (pendingSeek && (loadingFinished || getExtractedSampleCount() > extractedSampleCount)) {
      pendingSeek = false;
      return lastSeekPositionUs;
    }
    return TIME_UNSET;
  }

  @Override
  public long g() {
    if (loadingFinished) {
      return Long.MIN_VALUE;
    } else if (isPendingResetPosition()) {
      return pendingResetPositionUs;
    } else {
      long largestQueuedTimestampUs = Long.MAX_VALUE;
      if (hasAudioOrVideoTrack) {
        // Ignore non-AV tracks, which may be sparse or poorly interleaved.
        int trackCount = sampleQueues.length;
        for (int i = 0; i < trackCount; i++) {
          if (isAudioOrVideoTrack[i]) {
            // The least advanced AV track bounds the buffered position. Audio at 5000000 and video
            // at 4200000 give 4200000.
            largestQueuedTimestampUs = Math.min(largestQueuedTimestampUs,
                    sampleQueues[i].f());
          }
        }
      } else {
        largestQueuedTimestampUs = getLargestQueuedTimestampUs();
      }
      // With no sample queued anywhere, the last seek position stands in.
      return largestQueuedTimestampUs == Long.MIN_VALUE ? lastSeekPositionUs
              : largestQueuedTimestampUs;
    }
  }

  @Override
  public long a(long positionUs, akx seekParameters) {
    // Unseekable media always resolves to 0; c() does the same.
    if (!seekMap.a()) {
      return 0;
    }
    ams.a seekPoints = seekMap.a(positionUs);
    return awf.a(positionUs, seekParameters, seekPoints.a.b,
            seekPoints.b.b);
  }

  @Override
  public long c(long positionUs) {
    if (!seekMap.a()) {
      positionUs = 0;
    }
    lastSeekPositionUs = positionUs;
    pendingSeek = false;
    // When a reset is already pending or the position is not buffered in every required queue,
    // loading restarts from positionUs.
    if (isPendingResetPosition() || !seekToUsInsideBuffers(positionUs)) {
      pendingReset = false;
      pendingResetPositionUs = positionUs;
      loadingFinished = false;
      if (loader.a()) {
        loader.b();
      } else {
        for (arf sampleQueue : sampleQueues) {
          sampleQueue.a();
        }
      }
    }
    return positionUs;
  }

  // Loader.Callback implementation.

  @Override
  public void a(ExtractingLoadable loadable,
          long elapsedRealtimeMs, long loadDurationMs) {
    // Determine the duration. The loadable may not have read the first sample, so fall back to
    // the largest queued timestamp (plus 10 ms) if necessary.
    if (durationUs == TIME_UNSET) {
      long largestQueuedTimestampUs = getLargestQueuedTimestampUs();
      // The fallback adds 10 ms. A largest timestamp of 59990000 gives 60000000, and no samples at
      // all give 0.
      durationUs = largestQueuedTimestampUs == Long.MIN_VALUE ? 0
              : largestQueuedTimestampUs + 10000;
      listener.onSourceInfoRefreshed(durationUs, seekMap.a());
    }
    // Media data (1) of unknown track type (-1).
    eventDispatcher.a(null, 1, -1, null,
      0, null, loadable.loadPositionUs, durationUs,
      elapsedRealtimeMs, loadDurationMs, 0);
    setFirstSampleOffset(loadable);
    loadingFinished = true;
    callback.a((arh)this);
  }

  @Override
  public void a(ExtractingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs,
          boolean released) {
    eventDispatcher.b(null, 1, -1, null,
      0, null, loadable.loadPositionUs, durationUs,
      elapsedRealtimeMs, loadDurationMs, 0);
    // This parameter shadows the field of the same name.
    if (!released) {
      setFirstSampleOffset(loadable);
      for (arf sampleQueue : sampleQueues) {
        sampleQueue.a();
      }
      if (enabledTrackCount > 0) {
        callback.a((arh) this);
      }
    }
  }

  @Override
  public int a(ExtractingLoadable loadable,
          long elapsedRealtimeMs, long loadDurationMs, IOException error) {
    boolean isErrorFatal = isFatalLoadError(error);
    eventDispatcher.a(null, 1, -1, null,
      0, null, loadable.loadPositionUs, durationUs,
      elapsedRealtimeMs, loadDurationMs, 0, error, isErrorFatal);
    setFirstSampleOffset(loadable);
    if (isErrorFatal) {
      // Fatal error, no more retries.
      return 3;
    }
    int extractedSamplesCount = getExtractedSampleCount();
    boolean madeProgress = extractedSamplesCount > extractedSampleCount;
    if (maybeRestartFromPosition(loadable, extractedSamplesCount)) {
      // Retry, resetting the error count if progress was made.
      return madeProgress ? 1 : 0;
    } else {
      // Don't retry.
      return 2;
    }
  }

  // ExtractorOutput implementation.

  @Override
  public amu a(int id, int type) {
    int trackCount = sampleQueues.length;
    for (int i = 0; i < trackCount; i++) {
      if (trackIds[i] == id) {
        return sampleQueues[i];
      }
    }
    arf trackOutput = new arf(allocator);
    trackOutput.a(this);
    // trackIds[i] and sampleQueues[i] always grow together. The index i is the track index used
    // everywhere else, and type is ignored.
    trackIds = Arrays.copyOf(trackIds, trackCount + 1);
    trackIds[trackCount] = id;
    sampleQueues = Arrays.copyOf(sampleQueues, trackCount + 1);
    sampleQueues[trackCount] = trackOutput;
    return trackOutput;
  }

  @Override
  public void i() {
    tracksDetected = true;
    handler.post(maybeFinishPrepareRunnable);
  }

  @Override
  public void a(ams seekMap) {
    this.seekMap = seekMap;
    handler.post(maybeFinishPrepareRunnable);
  }

  @Override
  public void a(akg format) {
    handler.post(maybeFinishPrepareRunnable);
  }

  // Internal methods.

  private long getLargestQueuedTimestampUs() {
    long largestQueuedTimestampUs = Long.MIN_VALUE;
    for (arf sampleQueue : sampleQueues) {
      largestQueuedTimestampUs = Math.max(largestQueuedTimestampUs, sampleQueue.f());
    }
    return largestQueuedTimestampUs;
  }

  private boolean isPendingResetPosition() {
    return pendingResetPositionUs != TIME_UNSET;
  }

  private boolean isPendingReset() {
    return pendingSeek || isPendingResetPosition();
  }

  private void maybeFinishPrepare() {
    // Runs on the handler thread after each of i(), a(seekMap) and a(format). It finishes only
    // once the seek map is set, the tracks are detected, and every queue has a format.
    if (released || prepared || seekMap == null || !tracksDetected) {
      return;
    }
    for (arf sampleQueue : sampleQueues) {
      if (sampleQueue.e() == null) {
        return;
      }
    }

    loadCondition.b();
    int trackCount = sampleQueues.length;
    ark[] trackArray = new ark[trackCount];
    isAudioOrVideoTrack = new boolean[trackCount];
    trackEnabled = new boolean[trackCount];
    formatSent = new boolean[trackCount];
    durationUs = seekMap.b();
    for (int i = 0; i < trackCount; i++) {
      akg trackFormat = sampleQueues[i].e();
      trackArray[i] = new ark(new akg[]{trackFormat});
      String mime = trackFormat.f;
      boolean isAudioVideo = avq.b(mime) || avq.a(mime);
      isAudioOrVideoTrack[i] = isAudioVideo;
      hasAudioOrVideoTrack |= isAudioVideo;
    }
    trackGroups = new arl(trackArray);
    // Applies only when the caller left the retry count at -1.
    if (minLoadableRetryCount == -1 && firstSampleOffset == -1
            && seekMap.b() == TIME_UNSET) {
      // Neither the length nor the duration is known, so allow more retries.
      loadMinRetryCount = 6;
    }
    prepared = true;
    listener.onSourceInfoRefreshed(durationUs, seekMap.a());
    callback.a((arb) this);
  }

  private void startLoading() {
    ExtractingLoadable loadable = new ExtractingLoadable();
    if (prepared) {
      avf.b(isPendingResetPosition());
      // A reset position at or past the known duration means nothing is left to load.
      if (durationUs != TIME_UNSET && pendingResetPositionUs >= durationUs) {
        loadingFinished = true;
        pendingResetPositionUs = TIME_UNSET;
        return;
      }
      loadable.setSeekPosition(seekMap.a(pendingResetPositionUs).a.c, pendingResetPositionUs);
      pendingResetPositionUs = TIME_UNSET;
    }
    // Baseline for madeProgress in the error callback and for the seek report in f().
    extractedSampleCount = getExtractedSampleCount();
    long elapsedRealtimeMs = loader.a(loadable, this, loadMinRetryCount);
    eventDispatcher.a(null, 1, -1, null, 0, null, loadable.loadPositionUs, durationUs,
      elapsedRealtimeMs);
  }

  void maybeThrowLoadError() {
    loader.a(loadMinRetryCount);
  }

  int readData(int track, akh formatHolder, alv buffer, boolean mayNotExist) {
    // While a seek or reset is pending, readers get -3 and nothing is read.
    if (isPendingReset()) {
      // Nothing read.
      return -3;
    }
    arf sampleQueue = sampleQueues[track];
    int result = sampleQueue.a(formatHolder, buffer, mayNotExist,
            loadingFinished, lastSeekPositionUs);
    if (result == -4) {
      // A buffer was read.
      maybeReportTrackFormat(track);
    } else if (result == -3) {
      maybeResumeAfterReset(track);
    }
    return result;
  }

  int skipData(int track, long positionUs) {
    if (isPendingReset()) {
      return 0;
    }
    arf sampleQueue = sampleQueues[track];
    int skipCount;
    // Once loading has finished and the position is past the last queued sample, everything left
    // is skipped. A failed seek (-1) counts as 0 skipped.
    if (loadingFinished && positionUs > sampleQueue.f()) {
      skipCount = sampleQueue.i();
    } else {
      skipCount = sampleQueue.b(positionUs, true, true);
      if (skipCount == -1) {
        skipCount = 0;
      }
    }

    if (skipCount > 0) {
      maybeReportTrackFormat(track);
    } else {
      maybeResumeAfterReset(track);
    }

    return skipCount;
  }

  boolean isReady(int track) {
    return !isPendingReset()
      && (loadingFinished || sampleQueues[track].c());
  }

  private void maybeReportTrackFormat(int track) {
    if (!formatSent[track]) {
      akg trackFormat = trackGroups.a(track).a(0);
      eventDispatcher.a(avq.e(trackFormat.f), trackFormat, 0, null, lastSeekPositionUs);
      formatSent[track] = true;
    }
  }

  private void maybeResumeAfterReset(int track) {
    // A restart from 0 was deferred by maybeRestartFromPosition. Once an AV track has nothing
    // ready, it is carried out: queues are cleared, the next load starts at 0, and f() reports
    // position 0.
    if (pendingReset && isAudioOrVideoTrack[track] && !sampleQueues[track].c()) {
      pendingResetPositionUs = 0;
      pendingReset = false;
      pendingSeek = true;
      lastSeekPositionUs = 0;
      extractedSampleCount = 0;
      for (arf sampleQueue : sampleQueues) {
        sampleQueue.a();
      }
      callback.a((arh) this);
    }
  }

  private int getExtractedSampleCount() {
    int count = 0;
    for (arf sampleQueue : sampleQueues) {
      count += sampleQueue.b();
    }
    return count;
  }

  private boolean seekToUsInsideBuffers(long positionUs) {
    int trackCount = sampleQueues.length;
    for (int i = 0; i < trackCount; i++) {
      arf sampleQueue = sampleQueues[i];
      sampleQueue.g();
      boolean inBuffer = sampleQueue.b(positionUs, true, false) != -1;
      // If we have AV tracks then an in-buffer seek is successful if the seek into every AV queue
      // is successful. We ignore whether seeks within non-AV queues are successful in this case, as
      // they may be sparse or poorly interleaved. If we only have non-AV tracks then a seek is
      // successful only if the seek into every queue succeeds.
      if (!inBuffer && (isAudioOrVideoTrack[i] || !hasAudioOrVideoTrack)) {
        return false;
      }
    }
    return true;
  }

  private void setFirstSampleOffset(ExtractingLoadable loadable) {
    if (firstSampleOffset == -1) {
      firstSampleOffset = loadable.loadStartOffset;
    }
  }

  private boolean maybeRestartFromPosition(ExtractingLoadable loadable, int sampleCount) {
    // Only when neither firstSampleOffset nor a duration is known does a retry restart at 0.
    // Otherwise it continues, with the progress baseline moved to the current count.
    if (firstSampleOffset == -1 && (seekMap == null || seekMap.b() == TIME_UNSET)) {
      // Neither the length nor the duration is known, so the load restarts from the beginning.
      if (prepared && !isPendingReset()) {
        // Not possible right now; wait until a reset is handled.
        pendingReset = true;
        return false;
      }
      // A position-0 discontinuity is reported through f() only when tracks have already been
      // published.
      pendingSeek = prepared;
      lastSeekPositionUs = 0;
      extractedSampleCount = 0;
      for (arf sampleQueue : sampleQueues) {
        sampleQueue.a();
      }
      loadable.setSeekPosition(0, 0);
      return true;
    }
    extractedSampleCount = sampleCount;
    return true;
  }

  public void b() {
    for (arf sampleQueue : sampleQueues) {
      sampleQueue.a();
    }
    releaseExtractor();
  }

  /**
   * Taking the lock keeps release from racing readSampleData on the loading thread.
   */
  private void releaseExtractor() {

    extractorLock.lock();
    try {
      if (extractor != null) {
        extractor.a();
        extractor = null;
      }
    } finally {
      extractorLock.unlock();
    }
  }

  private void openExtractorAt(long timeUs) throws IOException {
    extractorLock.lock();
    try {
      final boolean justOpened = (extractor == null);
      if (justOpened) {
        extractor = new DTMediaExtractor();
        try {
          extractor.a(context, uri, headers);

          // Tracks and the seek map are registered only on the first open. A later reopen finds
          // the same queues again, because a(id, type) returns the existing queue for a known id.
          if (!tracksDetected) {

            final int trackCount = extractor.getTrackCount();

            long maxTrackDuration = TIME_UNSET;

            for(int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
              final amu trackOutput = a(trackIndex, 0);

              final MediaFormat mediaFormat = extractor.getTrackFormat(trackIndex);
              trackOutput.a(convertFormat(mediaFormat));

              if (mediaFormat.containsKey("durationUs")) {

                final long trackDuration = mediaFormat.getLong("durationUs");

                // Keeps the longest track. For durations 10000000 and 9500000 this gives 10000000.
                // If no track has durationUs the value stays TIME_UNSET, and the seek map then
                // reports itself not seekable.
                maxTrackDuration = (maxTrackDuration == TIME_UNSET) ? trackDuration
                                   : Math.max( maxTrackDuration, trackDuration );
              }

            }

            // Marks the tracks as detected before the seek map is set, so both are in place before
            // the posted prepare runnable runs.
            i();
            a( new ExtractorSeekMap( maxTrackDuration ) );
          }

        } catch( Exception e ) {
          // The failed extractor is dropped, so the next load opens a new one.
          extractor.a();
          extractor = null;
          if (e instanceof IllegalStateException) {
            final String msg = e.getMessage();
            // Only this exact message becomes arm, which isFatalLoadError treats as fatal so no
            // retry follows. Every other exception is rethrown unchanged.
            if ("Invalid data found when processing input".equals(msg)) {
              throw new arm(e.getMessage(), uri);
            } else {
              throw e;
            }
          } else {
            throw e;
          }
        }
      }

      // A freshly opened extractor is not repositioned for a start time of 0 or less, but a reused
      // one is always seeked, even to 0.
      if ((timeUs > 0) || !justOpened) {
        extractor.seekTo(timeUs);
      }

    } finally {
      extractorLock.unlock();
    }

  }

  /**
   * Returns false at end of stream or when the extractor has already been released. Ending well
   * short of the known duration throws EarlyEndOfStreamException instead.
   */
  private boolean readSampleData(ByteBuffer ioBuffer, SampleInfo sampleInfo) throws IOException {
    extractorLock.lock();
    try {
      if (extractor == null) {

        // The extractor may have been released while waiting on the extractorLock.
        return false;
      }
      if (extractor.readSample(ioBuffer, sampleInfo)) {
        return true;
      }
      if (durationUs != TIME_UNSET) {
        long bufferedPositionUs = this.g();
        // The margin is 2000000 us, or 2 s. With a duration of 180000000 and a buffered position
        // of 170000000, the stream ends 10 s short. That throws unless minLoadableRetryCount is 0,
        // including the default of -1; at 0 it is only logged and treated as a normal end.
        if ((bufferedPositionUs + 2000000) < durationUs) {
          // The stream ended well before the known duration.
          String msg = "early EOS bufferedPositionUs=" + bufferedPositionUs
                  + ", durationUs=" + durationUs + ", uri=" + this.uri;
          if (this.minLoadableRetryCount != 0) {
            throw new EarlyEndOfStreamException(msg);
          }
          Log.d("ManyMediaPeriod", msg);
        }
      }
      return false;
    } finally {
      extractorLock.unlock();
    }
  }

  static final class EarlyEndOfStreamException extends IOException {
    public EarlyEndOfStreamException(String message) {
      // Every sample is written through the same 64 KiB direct buffer, which is cleared before
      // each read.
      super(message);
    }
  }

  private static boolean isFatalLoadError(IOException e) {
    // Any IOException carrying exactly this message is fatal as well.
    return  e instanceof arm
            || "buffer too small".equals(e.getMessage());
  }

  final class ExtractingLoadable implements auo.c {

    private volatile boolean loadCanceled;
    private boolean skipUntilSeek;
    private long loadPositionUs;
    private long loadStartOffset = -1L;

    public ExtractingLoadable() {}

    @Override
    public void a() {
      loadCanceled = true;
    }

    public void setSeekPosition(long position, long timeUs) {
      loadPositionUs = timeUs;
    }

    @Override
    public boolean b() {
      return loadCanceled;
    }

    @SuppressWarnings("NonAtomicVolatileUpdate")
    @Override
    public void c() throws IOException, InterruptedException {

      try {
        openExtractorAt( loadPositionUs );

        SampleInfo sampleInfo = new SampleInfo();

        // Bytes loaded since the last request to continue loading.
        long nonAvBytesRead = 0;

        while (!loadCanceled) {
          // Wait until loading is allowed.
          loadCondition.c();
          sampleBuffer.clear();

          if (!readSampleData(sampleBuffer, sampleInfo)) {
            break;
          }
          final long time = sampleInfo.getTime();
          // Samples earlier than loadPositionUs were queued before the early end, so they are
          // dropped until the first one at or after it.
          final boolean toSkip = skipUntilSeek && (time < loadPositionUs);
          if (toSkip) {
            continue;
          }
          if (skipUntilSeek) {
            skipUntilSeek = false;
          }
          // Records the time of the last queued sample, so a retry resumes after it.
          loadPositionUs = time;

          // Write the sample to its track's queue.
          final int dataSize = sampleBuffer.limit() - sampleBuffer.position();

          final arf trackOutput = (arf) ExtractorMediaPeriod.this.a(sampleInfo.getIndex(), 0);
          trackOutput.a( sampleBuffer );
          trackOutput.a(
            time,
            sampleInfo.getFlags(),
            dataSize,
            0,
            null);

          // Every sample's size counts here. Once more than continueLoadingCheckIntervalBytes have
          // been read, loadCondition.b() is called and the main thread is asked to continue
          // loading.
          nonAvBytesRead += dataSize;
          if (nonAvBytesRead > continueLoadingCheckIntervalBytes) {
            nonAvBytesRead = 0;
            loadCondition.b();
            handler.post(continueLoadingRunnable);
          }

        }

      } catch (EarlyEndOfStreamException e) {
        // When this loadable runs again it reopens at loadPositionUs + 1 and drops earlier
        // samples, so the last sample already queued is not queued twice. At position 0 it simply
        // restarts without skipping.
        if (loadPositionUs != 0) {
          skipUntilSeek = true;
          loadPositionUs += 1L; // next time, seek past the last position
        }
        throw e;
      } finally {
        // The extractor stays open only when the load was canceled while tracks are still enabled,
        // so the next load reuses it and seeks. In every other case it is released.
        if ((!loadCanceled) || (ExtractorMediaPeriod.this.enabledTrackCount == 0)) {
          releaseExtractor();
        }
      }
    }

  }

  final class ExtractorSampleStream implements arg {

    private final int trackIndex;

    public ExtractorSampleStream(int trackIndex) {
      this.trackIndex = trackIndex;
    }

    @Override
    public boolean a() {
      return ExtractorMediaPeriod.this.isReady(trackIndex);
    }

    @Override
    public void b() {
      ExtractorMediaPeriod.this.maybeThrowLoadError();
    }

    @Override
    public int a(akh formatHolder, alv buffer, boolean formatRequired) {
      return ExtractorMediaPeriod.this.readData(trackIndex, formatHolder, buffer, formatRequired);
    }

    @Override
    public int a(long positionUs) {
      return ExtractorMediaPeriod.this.skipData(trackIndex, positionUs);
    }

  }

  /** A seek map with a fixed duration that seeks to the requested time. */
  final class ExtractorSeekMap implements ams {

    private final long durationUs;

    public ExtractorSeekMap(long durationUs) {
      this.durationUs = durationUs;
    }

    @Override
    public boolean a() {
      // Seekable only when some track reported a duration.
      return durationUs != TIME_UNSET;
    }

    @Override
    public long b() {
      return durationUs;
    }

    @Override
    public ams.a a(long timeUs) {
      // Every time maps to itself, with position 0.
      return new ams.a(new amt(timeUs,  0));
    }

  }

}
