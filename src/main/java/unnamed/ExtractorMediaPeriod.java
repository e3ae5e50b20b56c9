/*
 * Exposes media decoded by a DTMediaExtractor to ExoPlayer as one MediaPeriod. A background
 * ExtractingLoadable opens the extractor, and on the first open it registers one SampleQueue per
 * extractor track plus a fixed-duration seek map, then copies each sample into its track's queue.
 * Track registration, the seek map and each queue's first format post maybeFinishPrepare to the
 * handler, which builds one TrackGroup per queue and reports preparation once every queue has a
 * format. The player reads through ExtractorSampleStream, which forwards to readData, skipData and
 * isReady by track index. loadCondition throttles the load thread between continueLoading calls,
 * and extractorLock serializes opening, reading and releasing the extractor across threads.
 */
package unnamed;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.doubleTwist.media.DTMediaExtractor;
import com.doubleTwist.media.DTMediaExtractor.SampleInfo;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.SeekPoint;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.SampleQueue;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ConditionVariable;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A MediaPeriod that extracts data using a {@link DTMediaExtractor}.
 */
final class ExtractorMediaPeriod implements ExtractorOutput, MediaPeriod, SampleQueue.UpstreamFormatChangedListener,
         Loader.Callback<ExtractorMediaPeriod.ExtractingLoadable>, Loader.ReleaseCallback {

  /** Listener interface. */
  interface TimelineListener {
    /**
     * Called from maybeFinishPrepare with the seek map's duration, and from onLoadCompleted when
     * the duration was still unset at that point.
     */
    void onSourceInfoRefreshed(long durationUs, boolean isSeekable);
  }

  private static final long TIME_UNSET = C.TIME_UNSET;

  private final Context context;
  private final Uri uri;
  private final Map<String, String> headers;
  /**
   * A value of -1 makes the constructor choose 3 retries; a value of 0 makes readSampleData log an
   * early end of stream instead of throwing.
   */
  private final int minLoadableRetryCount;
  private final MediaSourceEventListener.EventDispatcher eventDispatcher;
  private final TimelineListener listener;
  private final Allocator allocator;
  private final String customCacheKey;

  private final Loader loader;
  /**
   * Gate the load thread blocks on before each sample: prepare and continueLoading open it, while
   * maybeFinishPrepare and the byte-count check in load() close it.
   */
  private final ConditionVariable loadCondition;
  private final Runnable maybeFinishPrepareRunnable;
  private final Runnable continueLoadingRunnable;
  /**
   * Runs maybeFinishPrepareRunnable and continueLoadingRunnable, which the load thread posts, on
   * the thread that built this period.
   */
  private final Handler handler;

  private MediaPeriod.Callback callback;
  private SeekMap seekMap;
  
  /**
   * Stays TIME_UNSET until maybeFinishPrepare copies it from the seek map or onLoadCompleted
   * estimates it from queued timestamps.
   */
  private long durationUs;
  private boolean tracksDetected;
  private boolean prepared;
  /**
   * trackEnabled, isAudioOrVideoTrack and formatSent are indexed by track index and are allocated
   * in maybeFinishPrepare with one slot per sample queue, so they are null before preparation.
   */
  private boolean[] trackEnabled;
  private boolean[] isAudioOrVideoTrack;
  private boolean[] formatSent;
  /**
   * When true, the buffered position and in-buffer seeks consider only audio and video queues.
   */
  private boolean hasAudioOrVideoTrack;

  private int enabledTrackCount;
  /**
   * Parallel to sampleQueues: sampleQueues[i] receives the samples of extractor track trackIds[i];
   * track() grows both arrays together.
   */
  private int[] trackIds;
  private SampleQueue[] sampleQueues;
  private TrackGroupArray trackGroups;
  private boolean released;
  /**
   * Minimum retry count handed to the Loader; 3 by default, raised to 6 in maybeFinishPrepare when
   * neither the stream length nor the duration is known.
   */
  private int loadMinRetryCount;
  /**
   * Time at which the next load must start after the queues were cleared, or TIME_UNSET when none
   * is pending; startLoading consumes it.
   */
  private long pendingResetPositionUs;
  /**
   * Set when maybeRestartFromPosition needs a restart from 0 but must defer it;
   * maybeResumeAfterReset carries it out.
   */
  private boolean pendingReset;

  /**
   * Last seek target: passed as the decode-only threshold when reading, used as the buffered
   * position while the queues are empty, and reported by readDiscontinuity.
   */
  private long lastSeekPositionUs;
  // The number of samples extracted when the current load started.
  private int extractedSampleCount;
  /**
   * Marks a restart at 0 that readDiscontinuity still has to report; while set, reads return
   * nothing.
   */
  private boolean pendingSeek;

  /**
   * Once set, every track is ready, the buffered position becomes Long.MIN_VALUE and
   * continueLoading refuses to load more.
   */
  private boolean loadingFinished;
  private final ByteBuffer sampleBuffer;
  private final long continueLoadingCheckIntervalBytes;
  /**
   * Copied from the loadable's loadStartOffset the first time a load ends while this is still -1;
   * together with an unknown duration, -1 here leads to restarts from 0 and a higher retry count.
   */
  private long firstSampleOffset = -1L;
  /**
   * False until the first selectTracks call, which changes how that method decides whether a reset
   * is needed.
   */
  private boolean hasSelectedTracks;

  /**
   * Created by openExtractorAt and closed by releaseExtractor; every access holds extractorLock so
   * the load thread and the loader release callback never use it at the same time.
   */
  private DTMediaExtractor extractor = null;
  private ReentrantLock extractorLock = new ReentrantLock();

  /**
   * @param uri The {@link Uri} of the media stream.
   * @param headers The headers to attach to any network request.
   * @param minLoadableRetryCount The minimum number of times loads must be retried before errors are
   *     propagated.
   * @param eventDispatcher A dispatcher to notify of events.
   * @param listener A listener to notify when information about the period changes.
   * @param allocator An {@link Allocator} from which to obtain memory allocations.
   * @param continueLoadingCheckIntervalBytes The number of bytes that should be loaded between each
   *     request to continue loading.
   */
  public ExtractorMediaPeriod(Context context,
                              Uri uri,
                              Map<String, String> headers,
                              int minLoadableRetryCount,
                              MediaSourceEventListener.EventDispatcher eventDispatcher,
                              TimelineListener listener,
                              Allocator allocator,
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
    // 64 * 1024 = 65,536 bytes, cleared and reused for every sample read in load().
    sampleBuffer = ByteBuffer.allocateDirect(64*1024);
    loader = new Loader("Loader:ManyMediaPeriod");
    loadCondition = new ConditionVariable();

    maybeFinishPrepareRunnable = new Runnable() {
      @Override
      public void run() {
        maybeFinishPrepare();
      }
    };
    continueLoadingRunnable = new Runnable() {
      @Override
      public void run() {
        // Requests that reach this point after release() are dropped.
        if (!released) {
          callback.onContinueLoadingRequested(ExtractorMediaPeriod.this);
        }
      }
    };
    // The no-argument Handler binds to the constructing thread's Looper, so posted runnables run
    // on that thread.
    handler = new Handler();
    trackIds = new int[0];
    sampleQueues = new SampleQueue[0];
    pendingResetPositionUs = TIME_UNSET;
    firstSampleOffset = -1;
    durationUs = TIME_UNSET;
    // For example, -1 gives 3 retries and 5 gives 5.
    loadMinRetryCount = minLoadableRetryCount == -1 ? 3 : minLoadableRetryCount;
  }

  /**
   * Maps an Android MediaFormat to an ExoPlayer Format: absent optional keys become null or -1,
   * codec-specific buffers csd-0, csd-1 and so on are copied in order, and the result is built as
   * an audio sample format that keeps fmt attached.
   */
  static private Format convertFormat( MediaFormat fmt )
  {
    final String mime = fmt.getString( MediaFormat.KEY_MIME );
    final String language = getOptionalString(fmt, MediaFormat.KEY_LANGUAGE);
    final int maxInputSize = getOptionalInt(fmt, MediaFormat.KEY_MAX_INPUT_SIZE);
    final int channelCount = getOptionalInt(fmt, MediaFormat.KEY_CHANNEL_COUNT);
    final int sampleRate = getOptionalInt(fmt, MediaFormat.KEY_SAMPLE_RATE);

    ArrayList<byte[]> csd = new ArrayList<>();
    int i = 0;
    // Copying stops at the first missing index, so csd-0 and csd-2 without csd-1 copies only
    // csd-0.
    while(fmt.containsKey("csd-" + i)) {
      ByteBuffer bb = fmt.getByteBuffer("csd-" + i);
      // Copies limit() bytes from the current position, so the buffer is expected to start at
      // position 0.
      byte[] bytes = new byte[ bb.limit() ];
      bb.get( bytes );
      csd.add( bytes );
      // After the read, position equals limit, so flip() moves position back to 0 and keeps the
      // limit, leaving the buffer readable again.
      bb.flip();
      i++;
    }

    // Ints missing from fmt arrive as -1, the same value as Format.NO_VALUE.
    final Format format = Format.createAudioSampleFormat(
      null,
      mime, null, Format.NO_VALUE, maxInputSize, channelCount, sampleRate, csd, null, 0, language);

    format.setMediaFormat( fmt ); // set the MediaFormat

    return format;
  }

  static private final String getOptionalString(MediaFormat fmt, String key) {
    if (fmt.containsKey(key)) {
      return fmt.getString(key);
    }
    return null;
  }

  /**
   * Returns -1 when the key is absent, matching Format.NO_VALUE.
   */
  static private final int getOptionalInt(MediaFormat fmt, String key) {
    if (fmt.containsKey(key)) {
      return fmt.getInteger(key);
    }
    return -1;
  }

  /**
   * First pass drops streams whose selection vanished or may not be kept; second pass creates an
   * ExtractorSampleStream for each new selection. Each group holds one format, so a selection must
   * cover exactly index 0; the returned position may differ from positionUs when a seek is needed.
   */
  @Override
  public long selectTracks(TrackSelection[] selections,
          boolean[] mayRetainStreamFlags,
          SampleStream[] streams,
          boolean[] streamResetFlags,
          long positionUs) {
    Assertions.checkState(prepared);
    int oldEnabledTrackCount = enabledTrackCount;

    // Unselect old tracks.
    for (int i = 0; i < selections.length; i++) {
      if (streams[i] != null && (selections[i] == null || !mayRetainStreamFlags[i])) {
        int track = ((ExtractorSampleStream) streams[i]).trackIndex;
        Assertions.checkState(trackEnabled[track]);
        enabledTrackCount--;
        trackEnabled[track] = false;
        streams[i] = null;
      }
    }

    // Select new tracks.
    boolean needsReset = hasSelectedTracks ? oldEnabledTrackCount == 0 : positionUs != 0;
    for (int i = 0; i < selections.length; i++) {
      if (streams[i] == null && selections[i] != null) {
        TrackSelection selection = selections[i];
        Assertions.checkState(selection.length() == 1);
        Assertions.checkState(selection.getIndexInTrackGroup( 0 ) == 0 );
        int track = trackGroups.indexOf(selection.getTrackGroup());
        Assertions.checkState(!trackEnabled[track]);
        enabledTrackCount++;
        trackEnabled[track] = true;
        streams[i] = new ExtractorSampleStream(track);
        streamResetFlags[i] = true;
        if (!needsReset) {
          // Try to seek within the sample queue to avoid a reset.
          SampleQueue sampleQueue = sampleQueues[track];
          // Rewinds to the oldest queued sample and tries to move to the keyframe at or before
          // positionUs; a failed advance forces a reset only when the rewound read index is not 0.
          sampleQueue.rewind();
          needsReset = sampleQueue.advanceTo(positionUs, true, true) == -1
                  && sampleQueue.getReadIndex() != 0;
        }
      }
    }
    // With no enabled tracks, loading stops: a running load has its queued data dropped now and is
    // cancelled, and its cancel callback then resets the queues; otherwise the queues are reset
    // immediately.
    if (enabledTrackCount == 0) {
      pendingReset = false;
      pendingSeek = false;
      if (loader.isLoading()) {
        // Discard as much as we can synchronously.
        for (SampleQueue sampleQueue : sampleQueues) {
          sampleQueue.discardToEnd();
        }
        loader.cancelLoading();
      } else {
        for (SampleQueue sampleQueue : sampleQueues) {
          sampleQueue.reset();
        }
      }
    } else if (needsReset) {
      // seekToUs() may change the position, for example to 0 when the media is not seekable, so its
      // result is what is returned.
      positionUs = seekToUs(positionUs);
      // A seek was performed, so flag every stream for reset.
      for (int i = 0; i < streams.length; i++) {
        if (streams[i] != null) {
          streamResetFlags[i] = true;
        }
      }
    }
    // From now on, needsReset depends on the previous enabled track count.
    hasSelectedTracks = true;
    return positionUs;
  }

  @Override
  public void discardBuffer(long positionUs, boolean toKeyframe) {
    int trackCount = sampleQueues.length;
    for (int i = 0; i < trackCount; i++) {
      // Enabled tracks keep samples they have not read yet; disabled tracks may drop everything
      // before positionUs.
      sampleQueues[i].discardTo(positionUs, toKeyframe, trackEnabled[i]);
    }
  }

  @Override
  public boolean continueLoading(long playbackPositionUs) {
    // Nothing more is loaded after the stream finished, while a deferred restart waits, or once
    // prepared with no track enabled.
    if (loadingFinished || pendingReset
        || (prepared && enabledTrackCount == 0)) {
      return false;
    }
    // Opening wakes a load blocked in loadCondition.block(); open() returns true only if the gate
    // was closed before.
    boolean continuedLoading = loadCondition.open();
    // No load runs after a cancel from seekToUs or selectTracks, so a new one starts at
    // pendingResetPositionUs.
    if (!loader.isLoading()) {
      startLoading();
      return true;
    }
    return continuedLoading;
  }

  @Override
  public long getNextLoadPositionUs() {
    if (enabledTrackCount == 0) {
      // Long.MIN_VALUE tells the player that this period will load nothing more.
      return Long.MIN_VALUE;
    }
    return getBufferedPositionUs();
  }

  @Override
  public void reevaluateBuffer(long positionUs) {
    // Do nothing.
  }

  /**
   * Drops queued samples, releases the loader with this as its release callback so
   * onLoaderReleased closes the extractor, and removes posted runnables so no prepare or
   * continue-loading callback fires afterwards.
   */
  public void release() {
    if (prepared) {
      for (SampleQueue sampleQueue : sampleQueues) {
        sampleQueue.discardToEnd();
      }
    }
    loader.release(this);
    handler.removeCallbacksAndMessages(null);
    released = true;
  }

  @Override
  public TrackGroupArray getTrackGroups() {
    return trackGroups;
  }

  @Override
  public void prepare(MediaPeriod.Callback callback, long positionUs) {
    // Before preparation startLoading sets no seek position, so the first load opens the extractor
    // at time 0.
    this.callback = callback;
    // Opened so the load thread can run while tracks and formats are discovered.
    loadCondition.open();
    startLoading();
  }

  @Override
  public void maybeThrowPrepareError() throws IOException {
    maybeThrowLoadError();
  }

  @Override
  public long readDiscontinuity() {
    // Reports the seek position once, after the new load has written more samples than its
    // starting baseline or has finished; for example, after a restart with baseline 0, the first
    // written sample allows position 0 to be reported.
    if (pendingSeek && (loadingFinished || getExtractedSampleCount() > extractedSampleCount)) {
      pendingSeek = false;
      return lastSeekPositionUs;
    }
    return TIME_UNSET;
  }

  @Override
  public long getBufferedPositionUs() {
    if (loadingFinished) {
      return Long.MIN_VALUE;
    } else if (isPendingResetPosition()) {
      return pendingResetPositionUs;
    } else {
      // With AV tracks, the result is the minimum over AV queues of the largest queued timestamp:
      // audio queued to 5 s and video to 3 s gives 3 s.
      long largestQueuedTimestampUs = Long.MAX_VALUE;
      if (hasAudioOrVideoTrack) {
        // Ignore non-AV tracks, which may be sparse or poorly interleaved.
        int trackCount = sampleQueues.length;
        for (int i = 0; i < trackCount; i++) {
          if (isAudioOrVideoTrack[i]) {
            largestQueuedTimestampUs = Math.min(largestQueuedTimestampUs,
                    sampleQueues[i].getLargestQueuedTimestampUs());
          }
        }
      } else {
        largestQueuedTimestampUs = getLargestQueuedTimestampUs();
      }
      // Long.MIN_VALUE means nothing is queued yet, so the last seek position stands in.
      return largestQueuedTimestampUs == Long.MIN_VALUE ? lastSeekPositionUs
              : largestQueuedTimestampUs;
    }
  }

  @Override
  public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
    // Unseekable media always resolves to 0; seekToUs() does the same.
    if (!seekMap.isSeekable()) {
      return 0;
    }
    // ExtractorSeekMap returns the requested time as its only seek point, so both bounds equal
    // positionUs and the result is positionUs.
    SeekMap.SeekPoints seekPoints = seekMap.getSeekPoints(positionUs);
    return Util.resolveSeekPositionUs(positionUs, seekParameters, seekPoints.first.timeUs,
            seekPoints.second.timeUs);
  }

  @Override
  public long seekToUs(long positionUs) {
    if (!seekMap.isSeekable()) {
      positionUs = 0;
    }
    lastSeekPositionUs = positionUs;
    // A new seek replaces any restart at 0 still waiting to be reported.
    pendingSeek = false;
    // With a reset pending the queues are already cleared, so the in-buffer attempt is skipped by
    // short-circuit.
    if (isPendingResetPosition() || !seekToUsInsideBuffers(positionUs)) {
      // The fresh start at positionUs also replaces a deferred restart from 0.
      pendingReset = false;
      pendingResetPositionUs = positionUs;
      loadingFinished = false;
      if (loader.isLoading()) {
        loader.cancelLoading();
      } else {
        for (SampleQueue sampleQueue : sampleQueues) {
          sampleQueue.reset();
        }
      }
    }
    return positionUs;
  }

  // Loader.Callback implementation.

  @Override
  public void onLoadCompleted(ExtractingLoadable loadable,
          long elapsedRealtimeMs, long loadDurationMs) {
    // Determine the duration. The loadable may not have read the first sample, so fall back to
    // the largest queued timestamp (plus 10 ms) if necessary.
    if (durationUs == TIME_UNSET) {
      long largestQueuedTimestampUs = getLargestQueuedTimestampUs();
      // For example, a largest queued timestamp of 59,990,000 µs gives a duration of 60,000,000
      // µs; no queued samples gives 0.
      durationUs = largestQueuedTimestampUs == Long.MIN_VALUE ? 0
              : largestQueuedTimestampUs + 10000;
      listener.onSourceInfoRefreshed(durationUs, seekMap.isSeekable());
    }
    // Media data (1) of unknown track type (-1).
    eventDispatcher.loadCompleted(null, 1, C.TRACK_TYPE_UNKNOWN, null,
      0, null, loadable.loadPositionUs, durationUs,
      elapsedRealtimeMs, loadDurationMs, 0);
    setFirstSampleOffset(loadable);
    // The following request lets the player see the end: continueLoading then returns false and
    // getBufferedPositionUs returns Long.MIN_VALUE.
    loadingFinished = true;
    callback.onContinueLoadingRequested(this);
  }

  @Override
  public void onLoadCanceled(ExtractingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs,
          boolean released) {
    eventDispatcher.loadCanceled(null, 1, C.TRACK_TYPE_UNKNOWN, null,
      0, null, loadable.loadPositionUs, durationUs,
      elapsedRealtimeMs, loadDurationMs, 0);
    // A cancel caused by releasing the loader needs no cleanup here, since onLoaderReleased clears
    // the queues; a cancel from a seek or deselection clears them and, if tracks are still
    // enabled, requests a load that starts at pendingResetPositionUs.
    if (!released) {
      setFirstSampleOffset(loadable);
      for (SampleQueue sampleQueue : sampleQueues) {
        sampleQueue.reset();
      }
      if (enabledTrackCount > 0) {
        callback.onContinueLoadingRequested(this);
      }
    }
  }

  @Override
  public int onLoadError(ExtractingLoadable loadable,
          long elapsedRealtimeMs, long loadDurationMs, IOException error) {
    // An unrecognized format or the message "buffer too small" counts as fatal.
    boolean isErrorFatal = isFatalLoadError(error);
    eventDispatcher.loadError(null, 1, C.TRACK_TYPE_UNKNOWN, null,
      0, null, loadable.loadPositionUs, durationUs,
      elapsedRealtimeMs, loadDurationMs, 0, error, isErrorFatal);
    setFirstSampleOffset(loadable);
    if (isErrorFatal) {
      // Fatal error, no more retries.
      return Loader.DONT_RETRY_FATAL;
    }
    // Progress is measured against the baseline set when this load started or last restarted.
    int extractedSamplesCount = getExtractedSampleCount();
    boolean madeProgress = extractedSamplesCount > extractedSampleCount;
    // A retry runs the same loadable again; after an early end of stream it reopens the extractor
    // just past the last written sample.
    if (maybeRestartFromPosition(loadable, extractedSamplesCount)) {
      // Retry, resetting the error count if progress was made.
      return madeProgress ? Loader.RETRY_RESET_ERROR_COUNT : Loader.RETRY;
    } else {
      // Don't retry.
      return Loader.DONT_RETRY;
    }
  }

  // ExtractorOutput implementation.

  @Override
  public TrackOutput track(int id, int type) {
    int trackCount = sampleQueues.length;
    for (int i = 0; i < trackCount; i++) {
      if (trackIds[i] == id) {
        return sampleQueues[i];
      }
    }
    SampleQueue trackOutput = new SampleQueue(allocator);
    trackOutput.setUpstreamFormatChangeListener(this);
    trackIds = Arrays.copyOf(trackIds, trackCount + 1);
    trackIds[trackCount] = id;
    sampleQueues = Arrays.copyOf(sampleQueues, trackCount + 1);
    sampleQueues[trackCount] = trackOutput;
    return trackOutput;
  }

  /**
   * Called from the load thread, so preparation is checked on the handler thread instead.
   */
  @Override
  public void endTracks() {
    tracksDetected = true;
    handler.post(maybeFinishPrepareRunnable);
  }

  @Override
  public void seekMap(SeekMap seekMap) {
    this.seekMap = seekMap;
    handler.post(maybeFinishPrepareRunnable);
  }

  @Override
  public void onUpstreamFormatChanged(Format format) {
    // Each queue's format arrival is one of the conditions maybeFinishPrepare waits for.
    handler.post(maybeFinishPrepareRunnable);
  }

  // Internal methods.

  private long getLargestQueuedTimestampUs() {
    // Takes the maximum over all queues, unlike the minimum over AV queues in
    // getBufferedPositionUs; Long.MIN_VALUE when nothing is queued.
    long largestQueuedTimestampUs = Long.MIN_VALUE;
    for (SampleQueue sampleQueue : sampleQueues) {
      largestQueuedTimestampUs = Math.max(largestQueuedTimestampUs, sampleQueue.getLargestQueuedTimestampUs());
    }
    return largestQueuedTimestampUs;
  }

  private boolean isPendingResetPosition() {
    return pendingResetPositionUs != TIME_UNSET;
  }

  private boolean isPendingReset() {
    // While true, readData and skipData return nothing and isReady is false.
    return pendingSeek || isPendingResetPosition();
  }

  private void maybeFinishPrepare() {
    // Runs on the handler thread after each of endTracks(), seekMap(seekMap) and
    // onUpstreamFormatChanged(format). It finishes only once the seek map is set, the tracks are
    // detected, and every queue has a format.
    if (released || prepared || seekMap == null || !tracksDetected) {
      return;
    }
    for (SampleQueue sampleQueue : sampleQueues) {
      if (sampleQueue.getUpstreamFormat() == null) {
        return;
      }
    }

    // Stops the load thread after preparation until the player calls continueLoading.
    loadCondition.close();
    int trackCount = sampleQueues.length;
    TrackGroup[] trackArray = new TrackGroup[trackCount];
    isAudioOrVideoTrack = new boolean[trackCount];
    trackEnabled = new boolean[trackCount];
    formatSent = new boolean[trackCount];
    // TIME_UNSET when no extractor track reported durationUs.
    durationUs = seekMap.getDurationUs();
    for (int i = 0; i < trackCount; i++) {
      Format trackFormat = sampleQueues[i].getUpstreamFormat();
      // One single-format group per queue, so a group's index equals its track index, which
      // selectTracks relies on through indexOf.
      trackArray[i] = new TrackGroup(new Format[]{trackFormat});
      String mime = trackFormat.sampleMimeType;
      boolean isAudioVideo = MimeTypes.isVideo(mime) || MimeTypes.isAudio(mime);
      isAudioOrVideoTrack[i] = isAudioVideo;
      // Only ever becomes true, so one audio or video track is enough.
      hasAudioOrVideoTrack |= isAudioVideo;
    }
    trackGroups = new TrackGroupArray(trackArray);
    if (minLoadableRetryCount == -1 && firstSampleOffset == -1
            && seekMap.getDurationUs() == TIME_UNSET) {
      // Neither the length nor the duration is known, so allow more retries.
      loadMinRetryCount = 6;
    }
    prepared = true;
    // The listener is told the duration before onPrepared so the timeline carries it first.
    listener.onSourceInfoRefreshed(durationUs, seekMap.isSeekable());
    callback.onPrepared(this);
  }

  /**
   * Before preparation the load starts at 0; afterwards a pending reset position is required, and
   * a position at or past a known duration ends loading without starting, e.g. a seek to 60 s in a
   * 60 s stream.
   */
  private void startLoading() {
    ExtractingLoadable loadable = new ExtractingLoadable();
    if (prepared) {
      Assertions.checkState(isPendingResetPosition());
      if (durationUs != TIME_UNSET && pendingResetPositionUs >= durationUs) {
        loadingFinished = true;
        pendingResetPositionUs = TIME_UNSET;
        return;
      }
      // ExtractorSeekMap gives byte position 0 for any time, and setSeekPosition keeps only the
      // time, which openExtractorAt seeks to.
      loadable.setSeekPosition(seekMap.getSeekPoints(pendingResetPositionUs).first.position, pendingResetPositionUs);
      pendingResetPositionUs = TIME_UNSET;
    }
    // Baseline for madeProgress in the error callback and for the seek report in readDiscontinuity().
    extractedSampleCount = getExtractedSampleCount();
    // The Loader surfaces errors through maybeThrowError only after loadMinRetryCount retries
    // fail, or at once for fatal ones.
    long elapsedRealtimeMs = loader.startLoading(loadable, this, loadMinRetryCount);
    eventDispatcher.loadStarted(null, 1, C.TRACK_TYPE_UNKNOWN, null, 0, null, loadable.loadPositionUs, durationUs,
      elapsedRealtimeMs);
  }

  void maybeThrowLoadError() throws IOException {
    loader.maybeThrowError(loadMinRetryCount);
  }

  /**
   * Returns nothing while a seek or reset is pending. Samples before lastSeekPositionUs are read
   * as decode-only; a read buffer reports the track format once, and nothing read may trigger a
   * deferred restart.
   */
  int readData(int track, FormatHolder formatHolder, DecoderInputBuffer buffer, boolean mayNotExist) {
    if (isPendingReset()) {
      // Nothing read.
      return C.RESULT_NOTHING_READ;
    }
    SampleQueue sampleQueue = sampleQueues[track];
    int result = sampleQueue.read(formatHolder, buffer, mayNotExist,
            loadingFinished, lastSeekPositionUs);
    if (result == C.RESULT_BUFFER_READ) {
      // A buffer was read.
      maybeReportTrackFormat(track);
    } else if (result == C.RESULT_NOTHING_READ) {
      maybeResumeAfterReset(track);
    }
    return result;
  }

  /**
   * After loading finished and past the last queued sample, every remaining sample is skipped;
   * otherwise the read position moves to the keyframe at or before positionUs, and -1 (no move)
   * counts as 0 skipped.
   */
  int skipData(int track, long positionUs) {
    if (isPendingReset()) {
      return 0;
    }
    SampleQueue sampleQueue = sampleQueues[track];
    int skipCount;
    if (loadingFinished && positionUs > sampleQueue.getLargestQueuedTimestampUs()) {
      skipCount = sampleQueue.advanceToEnd();
    } else {
      skipCount = sampleQueue.advanceTo(positionUs, true, true);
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
      && (loadingFinished || sampleQueues[track].hasNextSample());
  }

  private void maybeReportTrackFormat(int track) {
    // formatSent is allocated once in maybeFinishPrepare, so each track's format is reported once
    // for the life of the period.
    if (!formatSent[track]) {
      Format trackFormat = trackGroups.get(track).getFormat(0);
      eventDispatcher.downstreamFormatChanged(MimeTypes.getTrackType(trackFormat.sampleMimeType), trackFormat, 0, null, lastSeekPositionUs);
      formatSent[track] = true;
    }
  }

  private void maybeResumeAfterReset(int track) {
    // A restart from 0 was deferred by maybeRestartFromPosition. Once an AV track has nothing
    // ready, it is carried out: queues are cleared, the next load starts at 0, and
    // readDiscontinuity() reports position 0.
    if (pendingReset && isAudioOrVideoTrack[track] && !sampleQueues[track].hasNextSample()) {
      pendingResetPositionUs = 0;
      pendingReset = false;
      pendingSeek = true;
      lastSeekPositionUs = 0;
      extractedSampleCount = 0;
      for (SampleQueue sampleQueue : sampleQueues) {
        sampleQueue.reset();
      }
      callback.onContinueLoadingRequested(this);
    }
  }

  /**
   * Sum of write indices, which counts samples written since each queue's last reset.
   */
  private int getExtractedSampleCount() {
    int count = 0;
    for (SampleQueue sampleQueue : sampleQueues) {
      count += sampleQueue.getWriteIndex();
    }
    return count;
  }

  private boolean seekToUsInsideBuffers(long positionUs) {
    int trackCount = sampleQueues.length;
    for (int i = 0; i < trackCount; i++) {
      SampleQueue sampleQueue = sampleQueues[i];
      // Read positions moved before a failure need no undo, because seekToUs then resets or
      // cancels the queues anyway.
      sampleQueue.rewind();
      boolean inBuffer = sampleQueue.advanceTo(positionUs, true, false) != -1;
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
      // The first recorded value is kept; later loads do not overwrite it.
      firstSampleOffset = loadable.loadStartOffset;
    }
  }

  /**
   * Returns whether to retry. With a known start offset or duration the retry continues where it
   * stopped and the baseline becomes sampleCount; otherwise the load restarts at 0, or, when
   * prepared with nothing pending, the restart is deferred to maybeResumeAfterReset and no retry
   * is made.
   */
  private boolean maybeRestartFromPosition(ExtractingLoadable loadable, int sampleCount) {
    if (firstSampleOffset == -1 && (seekMap == null || seekMap.getDurationUs() == TIME_UNSET)) {
      // Neither the length nor the duration is known, so the load restarts from the beginning.
      if (prepared && !isPendingReset()) {
        // Not possible right now; wait until a reset is handled.
        pendingReset = true;
        return false;
      }
      // A position-0 discontinuity is reported through readDiscontinuity() only when tracks have
      // already been published.
      pendingSeek = prepared;
      lastSeekPositionUs = 0;
      extractedSampleCount = 0;
      for (SampleQueue sampleQueue : sampleQueues) {
        sampleQueue.reset();
      }
      loadable.setSeekPosition(0, 0);
      return true;
    }
    extractedSampleCount = sampleCount;
    return true;
  }

  /**
   * Runs once the loader is released: clears the queues and closes the extractor.
   */
  public void onLoaderReleased() {
    for (SampleQueue sampleQueue : sampleQueues) {
      sampleQueue.reset();
    }
    releaseExtractor();
  }

  private void releaseExtractor() {

    // Waits for any read in progress; readSampleData sees null afterwards and stops.
    extractorLock.lock();
    try {
      if (extractor != null) {
        extractor.release();
        extractor = null;
      }
    } finally {
      extractorLock.unlock();
    }
  }

  /**
   * Opens the extractor if none is held and, on the first open only, registers tracks and a seek
   * map; then seeks when timeUs is positive or the extractor was kept from a cancelled load. A
   * fresh open at 0 skips the seek, while a kept extractor at 0 still calls seekTo(0).
   */
  private void openExtractorAt(long timeUs) throws IOException {
    extractorLock.lock();
    try {
      final boolean justOpened = (extractor == null);
      if (justOpened) {
        extractor = new DTMediaExtractor();
        try {
          extractor.setDataSource(context, uri, headers);

          // Tracks and the seek map are registered only on the first open. A later reopen finds
          // the same queues again, because track(id, type) returns the queue it has for a known id.
          if (!tracksDetected) {

            final int trackCount = extractor.getTrackCount();

            long maxTrackDuration = TIME_UNSET;

            for(int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
              // The extractor track index serves as the id, so the index each sample carries finds
              // the same queue.
              final TrackOutput trackOutput = track(trackIndex, 0);

              final MediaFormat mediaFormat = extractor.getTrackFormat(trackIndex);
              // Setting the format fires onUpstreamFormatChanged, which retries preparation.
              trackOutput.format(convertFormat(mediaFormat));

              if (mediaFormat.containsKey("durationUs")) {

                final long trackDuration = mediaFormat.getLong("durationUs");

                // Keeps the longest duration present: 30,000,000 and 31,500,000 give 31,500,000;
                // with none, TIME_UNSET yields an unseekable seek map.
                maxTrackDuration = (maxTrackDuration == TIME_UNSET) ? trackDuration
                                   : Math.max( maxTrackDuration, trackDuration );
              }

            }

            // Both calls post maybeFinishPrepare, which completes once every queue also has its
            // format.
            endTracks();
            seekMap( new ExtractorSeekMap( maxTrackDuration ) );
          }

        } catch( Exception e ) {
          // A failed open leaves no extractor, so the next attempt opens from scratch.
          extractor.release();
          extractor = null;
          if (e instanceof IllegalStateException) {
            final String msg = e.getMessage();
            // Only this exact message becomes UnrecognizedInputFormatException, which
            // isFatalLoadError treats as fatal so no
            // retry follows. Every other exception is rethrown unchanged.
            if ("Invalid data found when processing input".equals(msg)) {
              throw new UnrecognizedInputFormatException(e.getMessage(), uri);
            } else {
              throw e;
            }
          } else {
            throw e;
          }
        }
      }

      // A kept extractor is positioned by seeking, even to 0.
      if ((timeUs > 0) || !justOpened) {
        extractor.seekTo(timeUs);
      }

    } finally {
      extractorLock.unlock();
    }

  }

  /**
   * Returns true with a sample in ioBuffer and its info, or false at the end or when the extractor
   * is gone. If the duration is known and the buffered position is more than 2,000,000 µs short of
   * it, e.g. 150 s buffered of 180 s, the end is treated as early and thrown as a retryable error,
   * unless minLoadableRetryCount is 0.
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
        long bufferedPositionUs = this.getBufferedPositionUs();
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
      super(message);
    }
  }

  /**
   * Fatal errors end loading with no retry; every other IOException is retried.
   */
  private static boolean isFatalLoadError(IOException e) {
    return  e instanceof UnrecognizedInputFormatException
            || "buffer too small".equals(e.getMessage());
  }

  /**
   * One loading pass of the extractor; after an early end of stream its fields carry the resume
   * point into the retry.
   */
  final class ExtractingLoadable implements Loader.Loadable {

    /**
     * Volatile because cancelLoad runs on another thread while load() polls this flag.
     */
    private volatile boolean loadCanceled;
    private boolean skipUntilSeek;
    /**
     * Starts as the time to open at and then follows each written sample's time, so a retry
     * resumes from the last written sample.
     */
    private long loadPositionUs;
    private long loadStartOffset = -1L;

    public ExtractingLoadable() {}

    @Override
    public void cancelLoad() {
      loadCanceled = true;
    }

    public void setSeekPosition(long position, long timeUs) {
      loadPositionUs = timeUs;
    }

    @Override
    public boolean isLoadCanceled() {
      return loadCanceled;
    }

    /**
     * Opens the extractor at loadPositionUs, then repeatedly waits on loadCondition, reads one
     * sample, drops it if it lies before the resume point, and writes it to its track's queue,
     * until cancelled or the extractor has no more samples.
     */
    @SuppressWarnings("NonAtomicVolatileUpdate")
    @Override
    public void load() throws IOException, InterruptedException {

      try {
        openExtractorAt( loadPositionUs );

        SampleInfo sampleInfo = new SampleInfo();

        // Bytes loaded since the last request to continue loading.
        long bytesRead = 0;

        while (!loadCanceled) {
          // Wait until loading is allowed.
          loadCondition.block();
          // Resets position and limit before the extractor fills the buffer.
          sampleBuffer.clear();

          if (!readSampleData(sampleBuffer, sampleInfo)) {
            break;
          }
          final long time = sampleInfo.getTime();
          // For example, after an early end at 42,000,000 µs the retry starts at 42,000,001 µs,
          // drops a sample at 41,980,000 µs, and the first sample at or after the resume point
          // clears the flag.
          final boolean toSkip = skipUntilSeek && (time < loadPositionUs);
          if (toSkip) {
            continue;
          }
          if (skipUntilSeek) {
            skipUntilSeek = false;
          }
          loadPositionUs = time;

          // Write the sample to its track's queue.
          final int dataSize = sampleBuffer.limit() - sampleBuffer.position();

          final SampleQueue trackOutput = (SampleQueue) ExtractorMediaPeriod.this.track(sampleInfo.getIndex(), 0);
          // sampleMetadata then commits the dataSize bytes just written as one sample; offset 0
          // means the sample ends at the last written byte.
          trackOutput.sampleData( sampleBuffer );
          trackOutput.sampleMetadata(
            time,
            sampleInfo.getFlags(),
            dataSize,
            0,
            null);

          // Every sample's size counts here. Once more than continueLoadingCheckIntervalBytes have
          // been read, loadCondition.close() is called and the main thread is asked to continue
          // loading.
          bytesRead += dataSize;
          // With the default interval of 1,048,576 bytes, the gate closes after just over 1 MiB
          // has been written, until the player asks for more.
          if (bytesRead > continueLoadingCheckIntervalBytes) {
            bytesRead = 0;
            loadCondition.close();
            handler.post(continueLoadingRunnable);
          }

        }

      } catch (EarlyEndOfStreamException e) {
        // A nonzero position means a sample was written, so the retry resumes one microsecond
        // later and skips earlier samples.
        if (loadPositionUs != 0) {
          skipUntilSeek = true;
          loadPositionUs += 1L; // next time, seek past the last position
        }
        throw e;
      } finally {
        // The extractor is kept only when the load was cancelled while tracks remain enabled, so
        // the next load after a seek reuses it and seeks; completion, errors and cancels with no
        // enabled track close it.
        if ((!loadCanceled) || (ExtractorMediaPeriod.this.enabledTrackCount == 0)) {
          releaseExtractor();
        }
      }
    }

  }

  /**
   * Player-facing stream for one track index; every call forwards to the period.
   */
  final class ExtractorSampleStream implements SampleStream {

    private final int trackIndex;

    public ExtractorSampleStream(int trackIndex) {
      this.trackIndex = trackIndex;
    }

    @Override
    public boolean isReady() {
      return ExtractorMediaPeriod.this.isReady(trackIndex);
    }

    @Override
    public void maybeThrowError() throws IOException {
      ExtractorMediaPeriod.this.maybeThrowLoadError();
    }

    @Override
    public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired) {
      return ExtractorMediaPeriod.this.readData(trackIndex, formatHolder, buffer, formatRequired);
    }

    @Override
    public int skipData(long positionUs) {
      return ExtractorMediaPeriod.this.skipData(trackIndex, positionUs);
    }

  }

  /** A seek map with a fixed duration that seeks to the requested time. */
  final class ExtractorSeekMap implements SeekMap {

    private final long durationUs;

    public ExtractorSeekMap(long durationUs) {
      this.durationUs = durationUs;
    }

    @Override
    public boolean isSeekable() {
      // Seekable only when some extractor track reported a duration.
      return durationUs != TIME_UNSET;
    }

    @Override
    public long getDurationUs() {
      return durationUs;
    }

    @Override
    public SeekMap.SeekPoints getSeekPoints(long timeUs) {
      // Every time maps to byte position 0; openExtractorAt seeks by time instead.
      return new SeekMap.SeekPoints(new SeekPoint(timeUs,  0));
    }

  }

}
