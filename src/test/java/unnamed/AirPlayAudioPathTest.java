package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCrypto;
import android.net.Uri;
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
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestAudio.TimedExtractor.class)
public class AirPlayAudioPathTest {

    /** Takes the decoded PCM where AirPlayAudioRenderer hands it to the streamer. */
    static final class PcmRenderer extends MediaCodecRenderer {
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

        PcmRenderer(DrmSessionManager<FrameworkMediaCrypto> drmSessionManager) {
            super(C.TRACK_TYPE_AUDIO, MediaCodecSelector.DEFAULT, drmSessionManager, true);
        }

        @Override
        protected int supportsFormat(MediaCodecSelector mediaCodecSelector,
                DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, Format format) {
            return mediaCodecSelector.getDecoderInfo(format.sampleMimeType, false) != null
                    ? FORMAT_HANDLED : FORMAT_UNSUPPORTED_SUBTYPE;
        }

        @Override
        protected void configureCodec(MediaCodecInfo codecInfo, MediaCodecAdapter codec,
                Format format, MediaCrypto crypto) {
            codec.configure(format.toMediaFormat(), null, crypto, 0);
        }

        @Override
        protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs,
                MediaCodecAdapter codec, ByteBuffer buffer, int bufferIndex, int bufferFlags,
                long bufferPresentationTimeUs, boolean shouldSkip) {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            pcm.write(bytes, 0, bytes.length);
            codec.releaseOutputBuffer(bufferIndex, false);
            return true;
        }
    }

    @Test
    public void wavPlaysThroughTheEngineAndItsAlacFramesDecodeBackToThePcm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = TestAudio.write(context, "tone.wav", 70000, true);
        final PcmRenderer renderer = new PcmRenderer(null);
        // Built as AirPlayRouteProvider's controller builds its player.
        SimpleExoPlayer player = new SimpleExoPlayer(new DefaultRenderersFactory(context) {
            @Override
            protected void buildAudioRenderers(Context context,
                    DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                    AudioProcessor[] processors, Handler eventHandler,
                    AudioRendererEventListener eventListener, int extensionRendererMode,
                    ArrayList<Renderer> renderers) {
                renderers.add(renderer);
            }
        }, new DefaultTrackSelector(), new DefaultLoadControl());
        player.setPlayWhenReady(true);
        player.prepare(new ExtractorMediaSource(context, uri, new HashMap<>(), null, null));
        for (int i = 0; i < 1000 && player.getPlaybackState() != Player.STATE_ENDED; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());
        assertTrue(player.isCurrentWindowSeekable());
        player.release();
        byte[] pcm = TestAudio.pcm(uri);
        assertArrayEquals(pcm, renderer.pcm.toByteArray());

        // As AirPlayStreamer sends it: 352 frames a packet, after a 12-byte RTP header.
        ALACEncoder encoder = new ALACEncoder();
        encoder.init(44100, 2, 16, 352);
        byte[] packet = new byte[1428];
        for (int start = 0; start + 1408 <= pcm.length; start += 1408) {
            byte[] frame = java.util.Arrays.copyOfRange(pcm, start, start + 1408);
            assertEquals(1412, encoder.encode(frame, packet, 12));
            BitReader reader = new BitReader(packet, 12 * 8);
            assertEquals(1, reader.readBits(3));   // a channel pair
            assertEquals(0, reader.readBits(17));  // instance tag, unused bits, no sample count
            assertEquals(0, reader.readBits(2));   // no shift
            assertEquals(1, reader.readBits(1));   // not compressed
            for (int i = 0; i < 1408; i += 2) {
                assertEquals((short) (frame[i + 1] << 8 | frame[i] & 0xFF), reader.readShort());
            }
            assertEquals(7, reader.readBits(3));   // end
        }
        encoder.release();
    }
}
