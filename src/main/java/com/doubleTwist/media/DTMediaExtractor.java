/*
 * Wraps MediaExtractor so that a single reader gets all tracks together. setDataSource selects
 * every track, so readSample returns the samples of all tracks interleaved. Each call also fills a
 * reusable SampleInfo that names the sample's track. seekTo moves all the selected tracks
 * together.
 */
package com.doubleTwist.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Reads the samples of every track of a media file, in file order, through the platform's
 * MediaExtractor.
 */
public class DTMediaExtractor {

    /** The track, time and flags of the sample last read. */
    public static final class SampleInfo {
        private int index;
        private long time;
        private int flags;

        public int getIndex() {
            return index;
        }

        public long getTime() {
            return time;
        }

        public int getFlags() {
            return flags;
        }
    }

    private final MediaExtractor extractor = new MediaExtractor();

    /** Opens the media at uri, with headers for a network request, and selects all its tracks. */
    public void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IOException {
        extractor.setDataSource(context, uri, headers);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            extractor.selectTrack(i);
        }
    }

    public int getTrackCount() {
        return extractor.getTrackCount();
    }

    public MediaFormat getTrackFormat(int index) {
        return extractor.getTrackFormat(index);
    }

    /** Moves to the sync sample at or before timeUs. */
    public void seekTo(long timeUs) {
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    /**
     * Reads the next sample into buffer, from its position on, and leaves the buffer's position
     * and limit around it. Returns false at the end of the media.
     */
    public boolean readSample(ByteBuffer buffer, SampleInfo info) {
        int offset = buffer.position();
        // A negative size marks the end; the buffer and info are left as they were.
        int size = extractor.readSampleData(buffer, offset);
        if (size < 0) {
            return false;
        }
        // Position and limit are set here so the caller sees exactly the sample's bytes.
        buffer.position(offset);
        buffer.limit(offset + size);
        info.index = extractor.getSampleTrackIndex();
        info.time = extractor.getSampleTime();
        info.flags = extractor.getSampleFlags();
        // Track, time and flags are read before advance, since they describe the current sample.
        extractor.advance();
        return true;
    }

    public void release() {
        extractor.release();
    }
}
