/*
 * Feeds generated PCM through Robolectric's media shadows, so playback code runs without real
 * codecs. write produces the WAV and hands its bytes to register. register adds the extractor
 * track and replaces the codec list with one raw decoder whose callback copies input to output
 * unchanged. TimedExtractor derives times from the shadow's private per-track read offset, so time
 * and position stay in step. It converts between bytes and microseconds using the sample rate and
 * channel count in the track format.
 */
package unnamed;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio for tests of the media path: a run writes a WAV file of 16-bit stereo PCM at 44.1 kHz and
 * registers it with Robolectric's media shadows, which read no files: its data chunk as the one
 * audio/raw track of its uri (ShadowMediaExtractor), and a pass-through audio/raw decoder
 * (ShadowMediaCodecList, ShadowMediaCodec). The shadow extractor tells no sample times or flags
 * and cannot seek; TimedExtractor adds them from its read position in the track's frames (every
 * sample a sync sample).
 * Tests that play or seek use it with @Config(shadows = TestAudio.TimedExtractor.class).
 */
final class TestAudio {
    /**
     * The rate every written file and the decoder's format use.
     */
    static final int SAMPLE_RATE = 44100;
    /**
     * One name shared by the codec-list entry and the decoder config, so the two match.
     */
    private static final String DECODER = "test.decoder.raw";

    private TestAudio() {}

    /**
     * Robolectric uses this shadow only in tests that list it in their config.
     */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        @Implementation
        protected long getSampleTime() {
            // Converts a byte offset to frames, then to microseconds. In stereo 16-bit a frame is
            // 4 bytes, so at 44100 Hz offset 176400 is 44100 frames, which is 1000000 us.
            // Multiplying by 1000000L before dividing moves the sum into long.
            return position()[0] / frameSize() * 1000000L / rate();
        }

        @Implementation
        protected int getSampleFlags() {
            // Every frame can be a seek target, so every sample reports itself as a sync sample.
            return MediaExtractor.SAMPLE_FLAG_SYNC;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // Rounds down to a whole frame: 500000 us at 44100 Hz is 22050 frames, which is offset
            // 88200. The mode argument is ignored, and timeUs * rate is computed in long.
            position()[0] = (int) (timeUs * rate() / 1000000) * frameSize();
        }

        private int rate() {
            // Only track 0 is read; register gives each uri one track.
            return getTrackFormat(0).getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }

        private int frameSize() {
            // Two bytes per 16-bit sample, per channel.
            return 2 * getTrackFormat(0).getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        private int[] position() {
            // Writing into the returned array moves the shadow's own read offset, since the array
            // is the field itself.
            return ReflectionHelpers.getField(this, "trackSampleReadPositions");
        }
    }

    /**
     * Writes frames of a stereo signal as a WAV file and registers it; with duration set, its
     * track format tells the duration (which makes it seekable). Returns the file's uri.
     */
    static Uri write(Context context, String name, int frames, boolean duration)
            throws IOException {
        File file = new File(context.getCacheDir(), name);
        StartApp.writeWav(file, null, null, null, null, SAMPLE_RATE, 2, frames);
        Uri uri = Uri.fromFile(file);
        // When duration is false, the 0 frames make register leave KEY_DURATION out. pcm rereads
        // the file just written, so the track holds exactly its data chunk.
        register(context, uri, SAMPLE_RATE, 2, duration ? frames : 0, pcm(uri));
        return uri;
    }

    /**
     * Registers 16-bit PCM as the one audio/raw track of uri (telling its length when frames is
     * not 0), and the pass-through decoder.
     */
    static void register(Context context, Uri uri, int rate, int channels, int frames, byte[] pcm) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
        if (frames > 0) {
            // Duration in microseconds: 88200 frames at 44100 Hz is 2000000 us.
            format.setLong(MediaFormat.KEY_DURATION, frames * 1000000L / rate);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, null), format, pcm);
        // Resetting first stops repeated registrations from stacking decoder entries.
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(DECODER)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/raw", SAMPLE_RATE, 2))
                        .build())
                .build());
        // Input and output buffers of 65536 bytes each. The callback copies every input buffer to
        // the output, so decoding returns the PCM unchanged.
        ShadowMediaCodec.addDecoder(DECODER, new ShadowMediaCodec.CodecConfig(65536, 65536,
                (in, out) -> out.put(in)));
    }

    /** The PCM in the data chunk of a file written by write. */
    static byte[] pcm(Uri uri) throws IOException {
        byte[] wav = Files.readAllBytes(new File(uri.getPath()).toPath());
        // Drops the first 44 bytes, the size of a canonical WAV header, leaving the samples after
        // it.
        return Arrays.copyOfRange(wav, 44, wav.length);
    }
}
