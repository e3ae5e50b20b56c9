package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.Allocator;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Stand-in for ExoPlayer's SampleQueue (the maker's ExoPlayer fork is not served): the samples of
 * one track between the loading thread that writes them and the playback thread that reads them.
 * Indices count every sample written since the last reset; discarded samples keep their index.
 * As in the fork, sample bytes are appended from a ByteBuffer (sampleData) and the sample is then
 * committed with its time and flags (sampleMetadata).
 */
public final class SampleQueue implements TrackOutput {

  /** Hears of a new upstream format, on the loading thread. */
  public interface UpstreamFormatChangedListener {
    void onUpstreamFormatChanged(Format format);
  }

  private static final class Sample {
    final byte[] data;
    final long timeUs;
    final int flags;
    final Format format;

    Sample(byte[] data, long timeUs, int flags, Format format) {
      this.data = data;
      this.timeUs = timeUs;
      this.flags = flags;
      this.format = format;
    }
  }

  private final Allocator allocator;
  private final ArrayList<Sample> samples = new ArrayList<>();
  private UpstreamFormatChangedListener listener;
  private int firstIndex;
  private int readPosition;
  private Format upstreamFormat;
  private Format downstreamFormat;
  private long largestQueuedTimestampUs = Long.MIN_VALUE;
  private byte[] pendingData = new byte[0];

  public SampleQueue(Allocator allocator) {
    this.allocator = allocator;
  }

  public void setUpstreamFormatChangeListener(UpstreamFormatChangedListener listener) {
    this.listener = listener;
  }

  /** Drops every sample; the upstream format stays. */
  public synchronized void reset() {
    discard(samples.size());
    firstIndex = 0;
    largestQueuedTimestampUs = Long.MIN_VALUE;
    pendingData = new byte[0];
  }

  public synchronized int getWriteIndex() {
    return firstIndex + samples.size();
  }

  public synchronized int getReadIndex() {
    return firstIndex + readPosition;
  }

  public synchronized boolean hasNextSample() {
    return readPosition < samples.size();
  }

  public synchronized Format getUpstreamFormat() {
    return upstreamFormat;
  }

  public synchronized long getLargestQueuedTimestampUs() {
    return largestQueuedTimestampUs;
  }

  /** Moves the read position back to the oldest sample held. */
  public synchronized void rewind() {
    readPosition = 0;
  }

  public synchronized void discardToEnd() {
    discard(samples.size());
  }

  /**
   * Discards the samples before the last one at or before timeUs (the last key frame there, with
   * toKeyframe), and none that is unread when stopAtReadPosition is set.
   */
  public synchronized void discardTo(long timeUs, boolean toKeyframe,
      boolean stopAtReadPosition) {
    int index = findSample(0, timeUs, toKeyframe);
    if (index > 0) {
      discard(stopAtReadPosition ? Math.min(index, readPosition) : index);
    }
  }

  /** Skips every unread sample; returns how many. */
  public synchronized int advanceToEnd() {
    int skipped = samples.size() - readPosition;
    readPosition = samples.size();
    return skipped;
  }

  /**
   * Moves the read position to the last sample at or before timeUs (the last key frame there,
   * with toKeyframe) and returns how many samples were skipped, or -1 when no such sample lies
   * ahead, or timeUs lies past the last sample and allowTimeBeyondBuffer is not set.
   */
  public synchronized int advanceTo(long timeUs, boolean toKeyframe,
      boolean allowTimeBeyondBuffer) {
    if (readPosition == samples.size() || timeUs < samples.get(readPosition).timeUs
        || (timeUs > largestQueuedTimestampUs && !allowTimeBeyondBuffer)) {
      return -1;
    }
    int index = findSample(readPosition, timeUs, toKeyframe);
    if (index < 0) {
      return -1;
    }
    int skipped = index - readPosition;
    readPosition = index;
    return skipped;
  }

  /**
   * Reads the next sample, or its format when that is required or has changed. With no sample
   * left, reads the end of the stream once loading has finished. A sample before
   * decodeOnlyUntilUs is flagged decode-only.
   */
  public synchronized int read(FormatHolder formatHolder, DecoderInputBuffer buffer,
      boolean formatRequired, boolean loadingFinished, long decodeOnlyUntilUs) {
    Format format = hasNextSample() ? samples.get(readPosition).format : upstreamFormat;
    if (format != null && (formatRequired || format != downstreamFormat)) {
      formatHolder.format = downstreamFormat = format;
      return C.RESULT_FORMAT_READ;
    }
    if (!hasNextSample()) {
      if (!loadingFinished) {
        return C.RESULT_NOTHING_READ;
      }
      buffer.flags = C.BUFFER_FLAG_END_OF_STREAM;
      return C.RESULT_BUFFER_READ;
    }
    Sample sample = samples.get(readPosition++);
    buffer.data.put(sample.data);
    buffer.timeUs = sample.timeUs;
    buffer.flags = sample.flags;
    if (sample.timeUs < decodeOnlyUntilUs) {
      buffer.flags |= C.BUFFER_FLAG_DECODE_ONLY;
    }
    return C.RESULT_BUFFER_READ;
  }

  @Override
  public void format(Format format) {
    synchronized (this) {
      if (format == upstreamFormat) {
        return;
      }
      upstreamFormat = format;
    }
    if (listener != null) {
      listener.onUpstreamFormatChanged(format);
    }
  }

  /** Appends the remaining bytes of data to the sample being written. */
  public synchronized void sampleData(ByteBuffer data) {
    // Each append copies every pending byte into a new array sized to fit, while ExoPlayer's queue
    // writes into fixed-size allocations taken from a shared allocator.
    byte[] bytes = allocator.allocate(pendingData.length + data.remaining());
    System.arraycopy(pendingData, 0, bytes, 0, pendingData.length);
    data.get(bytes, pendingData.length, bytes.length - pendingData.length);
    allocator.release(pendingData);
    pendingData = bytes;
  }

  /** Commits the last size bytes appended, less offset bytes at their end, as one sample. */
  public synchronized void sampleMetadata(long timeUs, int flags, int size, int offset,
      CryptoData cryptoData) {
    int end = pendingData.length - offset;
    byte[] data = allocator.allocate(size);
    System.arraycopy(pendingData, end - size, data, 0, size);
    allocator.release(pendingData);
    pendingData = new byte[0];
    samples.add(new Sample(data, timeUs, flags, upstreamFormat));
    largestQueuedTimestampUs = Math.max(largestQueuedTimestampUs, timeUs);
  }

  private int findSample(int from, long timeUs, boolean toKeyframe) {
    int found = -1;
    for (int i = from; i < samples.size() && samples.get(i).timeUs <= timeUs; i++) {
      if (!toKeyframe || (samples.get(i).flags & C.BUFFER_FLAG_KEY_FRAME) != 0) {
        found = i;
      }
    }
    return found;
  }

  private void discard(int count) {
    for (int i = 0; i < count; i++) {
      allocator.release(samples.get(i).data);
    }
    samples.subList(0, count).clear();
    firstIndex += count;
    readPosition = Math.max(0, readPosition - count);
  }
}
