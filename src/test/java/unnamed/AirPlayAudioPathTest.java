/*
 * Runs audio through AirPlayRouteProvider.AirPlayAudioRenderer with a PcmStreamer that records
 * what it is handed instead of sending it. The first test plays a WAV file through an ExoPlayer
 * built like the route provider's and checks that the recorded PCM equals the file's. It then
 * encodes that PCM packet by packet with ALACEncoder and reads each uncompressed frame back bit by
 * bit. The other two tests check which formats the renderer accepts against one registered
 * decoder, and that mono output reaches the sink as stereo with the matching position.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.doubleTwist.media.ALACEncoder;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestAudio.TimedExtractor.class)
public class AirPlayAudioPathTest {

    /** The streamer, taking the PCM the renderer hands it instead of sending it. */
    static final class PcmStreamer extends AirPlayStreamer {
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

        PcmStreamer(Context context) {
            // The direct executor service runs each submitted task on the thread that submits it.
            super(context, MoreExecutors.newDirectExecutorService());
            setMetadata(new Bundle());
        }

        @Override
        public int writeAudio(ByteBuffer data) {
            // Drains the buffer from its position to its limit into pcm and reports every byte as
            // written.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            pcm.write(bytes, 0, bytes.length);
            return bytes.length;
        }
    }

    @Test
    public void wavPlaysThroughTheEngineAndItsAlacFramesDecodeBackToThePcm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = TestAudio.write(context, "tone.wav", 70000, true);
        final PcmStreamer streamer = new PcmStreamer(context);
        // Built as AirPlayRouteProvider's controller builds its player.
        SimpleExoPlayer player = new SimpleExoPlayer(new DefaultRenderersFactory(context) {
            @Override
            protected void buildAudioRenderers(Context context,
                    DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                    AudioProcessor[] processors, Handler eventHandler,
                    AudioRendererEventListener eventListener, int extensionRendererMode,
                    ArrayList<Renderer> renderers) {
                renderers.add(new AirPlayRouteProvider.AirPlayAudioRenderer(streamer, C.TRACK_TYPE_AUDIO,
                        MediaCodecSelector.DEFAULT, drmSessionManager, true, processors));
            }
        }, new DefaultTrackSelector(), new DefaultLoadControl());
        player.setPlayWhenReady(true);
        player.prepare(new ExtractorMediaSource(context, uri, new HashMap<>(), null, null));
        // Waits at most 1000 rounds of 5 ms real time plus 10 ms of main-looper time, since
        // ExoPlayer plays on its own thread and posts back to the main looper; the assertion below
        // catches a timeout.
        for (int i = 0; i < 1000 && player.getPlaybackState() != Player.STATE_ENDED; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());
        assertTrue(player.isCurrentWindowSeekable());
        player.release();
        // The file's samples must arrive at the streamer byte for byte.
        byte[] pcm = TestAudio.pcm(uri);
        assertArrayEquals(pcm, streamer.pcm.toByteArray());
        streamer.stop();

        // As AirPlayStreamer sends it: 352 frames a packet, after a 12-byte RTP header.
        ALACEncoder encoder = new ALACEncoder();
        // 44100 Hz, 2 channels, 16 bits and 352 frames a packet make 352 × 2 × 2 = 1408 PCM bytes
        // a packet, the loop's step; a trailing part shorter than that is not encoded.
        encoder.init(44100, 2, 16, 352);
        byte[] packet = new byte[1428];
        for (int start = 0; start + 1408 <= pcm.length; start += 1408) {
            byte[] frame = java.util.Arrays.copyOfRange(pcm, start, start + 1408);
            // The result counts the ALAC bytes after the 12-byte offset: 3 + 17 + 2 + 1 header
            // bits, 704 samples of 16 bits and 3 end bits make 11290 bits, which round up to 1412
            // bytes.
            assertEquals(1412, encoder.encode(frame, packet, 12));
            // Reading starts at bit 96, just past the 12 bytes left for the header.
            BitReader reader = new BitReader(packet, 12 * 8);
            assertEquals(1, reader.readBits(3));   // a channel pair
            assertEquals(0, reader.readBits(17));  // instance tag, unused bits, no sample count
            assertEquals(0, reader.readBits(2));   // no shift
            assertEquals(1, reader.readBits(1));   // not compressed
            for (int i = 0; i < 1408; i += 2) {
                // The PCM is little-endian, so each expected sample is the high byte shifted left
                // 8 over the low byte masked with 0xFF, which stops its sign from spreading.
                assertEquals((short) (frame[i + 1] << 8 | frame[i] & 0xFF), reader.readShort());
            }
            assertEquals(7, reader.readBits(3));   // end
        }
        encoder.release();
    }

    @Test
    public void rendererTakesAudioItsDecoderCanPlay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a decoder of raw audio up to 48 kHz and two channels
        MediaFormat caps = MediaFormat.createAudioFormat("audio/raw", 44100, 2);
        caps.setString("sample-rate-ranges", "8000-48000");
        caps.setString("max-channel-count", "2");
        // Resetting the codec list first leaves the decoder added here as the only one the
        // renderer can find.
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.decoder.raw")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(caps).build())
                .build());
        PcmStreamer streamer = new PcmStreamer(context);
        AirPlayRouteProvider.AirPlayAudioRenderer renderer = new AirPlayRouteProvider.AirPlayAudioRenderer(
                streamer, C.TRACK_TYPE_AUDIO, MediaCodecSelector.DEFAULT, null, true, new AudioProcessor[0]);
        assertEquals(Renderer.FORMAT_HANDLED, support(renderer, "audio/raw", 2, 44100));
        assertEquals(Renderer.FORMAT_HANDLED, support(renderer, "audio/raw", Format.NO_VALUE, Format.NO_VALUE));
        // Unknown channels and rate are accepted; 192000 Hz lies past the 8000-48000 range and 8
        // channels past the maximum of 2. audio/mpeg is audio with no decoder listed, while
        // video/avc is not audio at all.
        assertEquals(Renderer.FORMAT_EXCEEDS_CAPABILITIES, support(renderer, "audio/raw", 2, 192000));
        assertEquals(Renderer.FORMAT_EXCEEDS_CAPABILITIES, support(renderer, "audio/raw", 8, 44100));
        assertEquals(Renderer.FORMAT_UNSUPPORTED_SUBTYPE, support(renderer, "audio/mpeg", 2, 44100));
        assertEquals(Renderer.FORMAT_UNSUPPORTED_TYPE, support(renderer, "video/avc", Format.NO_VALUE, Format.NO_VALUE));
        streamer.stop();
    }

    @Test
    public void monoOutputIsCountedInTheStereoFramesWrittenToTheSink() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PcmStreamer streamer = new PcmStreamer(context);
        AirPlayRouteProvider.AirPlayAudioRenderer renderer = new AirPlayRouteProvider.AirPlayAudioRenderer(
                streamer, C.TRACK_TYPE_AUDIO, MediaCodecSelector.DEFAULT, null, true, new AudioProcessor[0]);
        // An adapter over no codec whose releaseOutputBuffer does nothing.
        MediaCodecAdapter codec = new MediaCodecAdapter(null) {
            @Override
            public void releaseOutputBuffer(int index, boolean render) {
            }
        };
        renderer.onOutputFormatChanged(codec, MediaFormat.createAudioFormat("audio/raw", 44100, 1));
        // 4410 mono frames, 100 ms, reach the sink as 4410 stereo frames
        assertTrue(renderer.processOutputBuffer(0, 0, codec, ByteBuffer.allocate(2 * 4410), 0, 0, 0, false));
        // A 16-bit stereo frame is 4 bytes, so 4410 frames are 17640 bytes; 4410 / 44100 s is
        // 100000 microseconds.
        assertEquals(4 * 4410, streamer.pcm.size());
        assertEquals(100000, renderer.getPositionUs());
        streamer.stop();
    }

    private static int support(Renderer renderer, String mimeType, int channels, int rate) {
        // Only the sample MIME type, channel count and rate are set, with every other field
        // NO_VALUE or null. The mask keeps the format-support bits of the result and drops the
        // adaptive and tunneling flags.
        return renderer.supportsFormat(Format.createAudioSampleFormat(null, mimeType, null, Format.NO_VALUE,
                Format.NO_VALUE, channels, rate, null, null, 0, null)) & Renderer.FORMAT_SUPPORT_MASK;
    }
}
