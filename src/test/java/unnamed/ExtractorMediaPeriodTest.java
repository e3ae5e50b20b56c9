/*
 * Drives ExtractorMediaPeriod over a generated WAV file to check seeking. open prepares the
 * period, selects its only track and waits until the buffered position reaches the second sample.
 * read pulls one sample, skipping any format reads. Loading continues only when the test calls
 * continueLoading or, once loadOnRequest is set, when the callback asks for it, so the buffer
 * holds a known amount when a seek starts. The listener given to the constructor records whether
 * the source reported itself seekable, and release frees the period after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.SequenceableLoader;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestAudio.TimedExtractor.class)
public class ExtractorMediaPeriodTest {
    // 65536-byte samples (the shadow extractor fills the period's 64 KiB buffer) last 371519 us.
    private static final long SECOND_SAMPLE_US = 371519;

    private ExtractorMediaPeriod period;
    private SampleStream stream;
    private boolean prepared;
    private boolean seekable;
    /**
     * When true, requests to continue loading are granted at positionUs, the position a seek
     * beyond the buffer loads from.
     */
    private boolean loadOnRequest;
    private long positionUs;

    private void open(boolean duration) throws Exception {
        // duration chooses whether the file states its length; without it the source reports
        // itself unseekable, as the first test shows.
        Uri uri = TestAudio.write(RuntimeEnvironment.getApplication(), "seek.wav", 3 * 44100,
                duration);
        // Loading pauses after every 64 KiB until continueLoading, as the player asks for it.
        period = new ExtractorMediaPeriod(RuntimeEnvironment.getApplication(), uri, null, -1,
                new MediaSourceEventListener.EventDispatcher(null, null),
                (durationUs, isSeekable) -> seekable = isSeekable, new Allocator(), null, 65536);
        period.prepare(new MediaPeriod.Callback() {
            @Override
            public void onPrepared(MediaPeriod mediaPeriod) {
                prepared = true;
            }

            @Override
            public void onContinueLoadingRequested(SequenceableLoader source) {
                if (loadOnRequest) {
                    source.continueLoading(positionUs);
                }
            }
        }, 0);
        StartApp.await(() -> prepared);
        SampleStream[] streams = new SampleStream[1];
        period.selectTracks(new TrackSelection[] {
                new TrackSelection(period.getTrackGroups().get(0), 0)}, new boolean[1], streams,
                new boolean[1], 0);
        stream = streams[0];
        period.continueLoading(0);
        // Waiting past SECOND_SAMPLE_US ensures the first sample, which spans 0 to 371519 us and
        // so holds 100000, is fully buffered before any seek.
        StartApp.await(() -> period.getBufferedPositionUs() >= SECOND_SAMPLE_US);
    }

    @After
    public void release() {
        period.release();
    }

    private DecoderInputBuffer read() {
        DecoderInputBuffer buffer = new DecoderInputBuffer();
        // The buffer matches the 65536-byte sample size, so a whole sample fits.
        buffer.data = ByteBuffer.allocate(65536);
        FormatHolder formatHolder = new FormatHolder();
        int result;
        while ((result = stream.readData(formatHolder, buffer, false)) == C.RESULT_FORMAT_READ) {}
        assertEquals(C.RESULT_BUFFER_READ, result);
        return buffer;
    }

    @Test
    public void withoutDurationEverySeekGoesToTheStart() throws Exception {
        open(false);
        assertFalse(seekable);
        // An unseekable source adjusts every target to 0, and the sample read after the seek
        // starts at 0.
        assertEquals(0, period.getAdjustedSeekPositionUs(2000000, SeekParameters.DEFAULT));
        assertEquals(0, period.seekToUs(2000000));
        assertEquals(0, read().timeUs);
    }

    @Test
    public void seeksInsideTheBufferKeepItAndSeeksBeyondItReloadFromThere() throws Exception {
        open(true);
        assertTrue(seekable);
        assertEquals(100000, period.getAdjustedSeekPositionUs(100000, SeekParameters.DEFAULT));

        // Inside: read on from the sample holding the position, decoded only to reach it.
        assertEquals(100000, period.seekToUs(100000));
        assertTrue(stream.isReady());
        DecoderInputBuffer buffer = read();
        assertEquals(0, buffer.timeUs);
        assertTrue(buffer.isDecodeOnly());

        // Beyond: the queue is dropped and the extractor reopened at the position.
        loadOnRequest = true;
        // The callback now loads from 2500000, far beyond what open buffered, so this seek has to
        // reload.
        positionUs = 2500000;
        assertEquals(2500000, period.seekToUs(2500000));
        assertFalse(stream.isReady());
        StartApp.await(stream::isReady);
        buffer = read();
        assertEquals(2500000, buffer.timeUs);
        assertFalse(buffer.isDecodeOnly());
        // No discontinuity is pending after either seek.
        assertEquals(C.TIME_UNSET, period.readDiscontinuity());
    }
}
