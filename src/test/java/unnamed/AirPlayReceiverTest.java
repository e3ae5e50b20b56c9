/*
 * Plays audio on a RaopReceiver on this machine through the app's AirPlay route. start launches
 * the receiver and the app, then waits for MediaRouter to list the route by name; the tests send
 * control intents or drive the app's player and read back the receiver's events and audio
 * segments. fresh runs before and after every test to stop the player, close the receiver and
 * clear the static MediaRouter and BaseRouteProvider state. Audio is matched against the source
 * PCM at byte offsets on whole 4-byte stereo frames.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.doubleTwist.cloudPlayer.HomeActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** AirPlay routes on the stand-in receivers (RaopReceiver), driven by MediaRouter control requests and the app's player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestAudio.TimedExtractor.class)
public class AirPlayReceiverTest {
    /**
     * 352 frames of 4-byte 16-bit stereo, 1408 bytes: the audio of one packet.
     */
    private static final int PACKET = 352 * 4;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final MediaRouter.Callback discovery = new MediaRouter.Callback() { };
    private RaopReceiver receiver;
    private HomeActivity activity;

    /** MediaRouter's global router and BaseRouteProvider's providers outlive a test's application. */
    @Before
    @After
    public void fresh() throws Exception {
        StartApp.stopPlayer();
        if (receiver != null) receiver.close();
        // With sGlobal nulled, the next MediaRouter.getInstance builds a new global router for the
        // current application.
        Field global = MediaRouter.class.getDeclaredField("sGlobal");
        global.setAccessible(true);
        global.set(null, null);
        // The providers map is static, so it is emptied in place.
        Field providers = BaseRouteProvider.class.getDeclaredField("providers");
        providers.setAccessible(true);
        ((java.util.Map<?, ?>) providers.get(null)).clear();
    }

    /** A receiver on this machine, found by the app as it starts on a Wi-Fi network here with the songs of the folder. */
    private MediaRouter.RouteInfo start(String[] nameAndPin, File folder) throws Exception {
        receiver = StartApp.startReceiver(nameAndPin, folder, false);
        String name = nameAndPin[0];
        AirPlayRouteProvider.register(app);
        activity = StartApp.launch(folder);

        MediaRouter router = MediaRouter.getInstance(app);
        // A callback with CALLBACK_FLAG_REQUEST_DISCOVERY asks for active discovery of
        // remote-playback routes; the route is then polled for by name.
        router.addCallback(new MediaRouteSelector.Builder().addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build(),
                discovery, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        MediaRouter.RouteInfo[] found = new MediaRouter.RouteInfo[1];
        StartApp.stream(() -> {
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                // A one-element array carries the match out of the lambda, and when several routes
                // share the name the last one wins.
                if (name.equals(route.getName())) found[0] = route;
            }
            return found[0] != null;
        });
        assertEquals("AirPlay", found[0].getDescription());
        return found[0];
    }

    private static Intent request(String action, String itemId) {
        Intent intent = new Intent(action);
        intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId);
        return intent;
    }

    /** Plays the file; returns the item id. */
    private static String play(MediaRouter.RouteInfo route, Uri uri) {
        Intent intent = request(MediaControlIntent.ACTION_PLAY, null);
        intent.setDataAndType(uri, "audio/wav");
        Bundle metadata = new Bundle();
        metadata.putString("android.media.metadata.TITLE", "Song");
        metadata.putLong("android.media.metadata.DURATION", 3000);
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, metadata);
        // Reply collects the result, whose data carries the new item's id; the metadata supplies
        // the title the receiver logs as minm and a 3000 ms duration.
        RouteControllerTest.Reply reply = new RouteControllerTest.Reply();
        route.sendControlRequest(intent, reply);
        return reply.data.getString(MediaControlIntent.EXTRA_ITEM_ID);
    }

    private int count(String event) {
        return Collections.frequency(receiver.events(), event);
    }

    private int segments() {
        return receiver.segments().size();
    }

    private int received() {
        List<byte[]> segments = receiver.segments();
        // Only the newest segment's size is returned, or 0 before any audio, so a wait on it
        // measures the audio since the latest start, resume or seek.
        return segments.isEmpty() ? 0 : segments.get(segments.size() - 1).length;
    }

    /** Where the segment sits in the file, from from on, or -1. */
    private static int find(byte[] file, byte[] segment, int from) {
        // Offsets step by 4 bytes, so a match lands only on whole stereo frames; the result is a
        // byte offset.
        for (int offset = from; offset + segment.length <= file.length; offset += 4) {
            if (Arrays.equals(segment, Arrays.copyOfRange(file, offset, offset + segment.length))) return offset;
        }
        return -1;
    }

    @Test
    public void wavPlaysOnTheReceiverThroughPauseResumeVolumeSeekAndStop() throws Exception {
        MediaRouter.RouteInfo route = start(new String[] { "Den" }, tmp.newFolder());
        Uri uri = TestAudio.write(app, "song.wav", 5 * 44100, true);
        byte[] pcm = TestAudio.pcm(uri);
        receiver.drop(5, 6);
        route.select();
        String itemId = play(route, uri);

        // two packets lost on the way are asked for and sent again; of a range reaching back
        // before the first packet, all that are held are sent
        StartApp.stream(() -> received() >= 120 * PACKET);
        assertTrue(receiver.events().containsAll(Arrays.asList("ANNOUNCE", "RECORD", "minm: Song")));
        assertTrue(receiver.events().stream().anyMatch(event -> event.startsWith("progress: ")));
        int first = receiver.firstSequence();
        // The range starts 10 before the first sequence number and runs 20 packets, ending at
        // first + 9. Both ends are masked with 0xFFFF because sequence numbers are 16 bits and
        // wrap: with first at 3 the request starts at 65529.
        receiver.requestResend((first - 10) & 0xFFFF, 20);
        StartApp.stream(() -> receiver.resent().contains((first + 9) & 0xFFFF));

        route.sendControlRequest(request(MediaControlIntent.ACTION_PAUSE, itemId), null);
        StartApp.stream(() -> count("FLUSH") == 1);
        // TEARDOWN is awaited only after the main looper's clock has moved 2.5 s past the flush.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        StartApp.stream(() -> count("TEARDOWN") == 1);
        byte[] beforePause = receiver.segments().get(0);
        // The first segment must be the song's opening bytes exactly, for as long as it ran.
        assertArrayEquals(Arrays.copyOf(pcm, beforePause.length), beforePause);

        route.sendControlRequest(request(MediaControlIntent.ACTION_RESUME, itemId), null);
        StartApp.stream(() -> count("RECORD") == 2 && segments() == 2 && received() >= 20 * PACKET);
        route.requestSetVolume(16);
        StartApp.stream(() -> receiver.volume() == -6f);

        Intent seek = request(MediaControlIntent.ACTION_SEEK, itemId);
        seek.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 2000L);
        route.sendControlRequest(seek, null);
        // Seeking to 2000 ms must start the third segment exactly at 2 × 44100 × 4 = 352800 bytes.
        StartApp.stream(() -> count("FLUSH") == 2 && segments() == 3 && received() >= 40 * PACKET);
        route.sendControlRequest(request(MediaControlIntent.ACTION_STOP, itemId), null);
        StartApp.stream(() -> count("FLUSH") == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        StartApp.stream(() -> count("TEARDOWN") == 2);

        // after the pause the song goes on (less what was queued to send); after the seek it
        // plays from there
        List<byte[]> audio = receiver.segments();
        int resumedAt = find(pcm, audio.get(1), beforePause.length);
        // Up to 11 packets, 15488 bytes, may be skipped at the resume point.
        assertTrue(resumedAt >= beforePause.length && resumedAt <= beforePause.length + 11 * PACKET);
        assertEquals(2 * 44100 * 4, find(pcm, audio.get(2), 2 * 44100 * 4));
    }

    /**
     * The 8 kHz mono song of StartApp.writeWav from the frame from on, as the receiver is to get
     * it: each 44.1 kHz frame the song's at its time, on both channels.
     */
    private static byte[] lowRateSongFrom(int from, int frames) {
        // Bytes are the frames after from, scaled by 44100 / 8000, times 4; from 0 with 72000
        // frames that is 396900 output frames, 1587600 bytes.
        byte[] song = new byte[(int) ((frames - from) * 44100L / 8000) * 4];
        for (int frame = 0; frame < song.length / 4; frame++) {
            // Each output frame takes the source frame at or before its time, from + frame × 8000
            // / 44100, with that frame's index times 7 as its sample; output frame 6 maps to
            // source frame 1 and value 7.
            short sample = (short) ((from + frame * 8000L / 44100) * 7);
            for (int channel = 0; channel < 2; channel++) {
                song[4 * frame + 2 * channel] = (byte) sample;
                // Written low byte first, identical on both channels.
                song[4 * frame + 2 * channel + 1] = (byte) (sample >> 8);
            }
        }
        return song;
    }

    @Test
    public void lowRateMonoSongReachesTheReceiverAsStereoAt44100HzAndSeeks() throws Exception {
        File folder = tmp.newFolder();
        StartApp.writeWav(new File(folder, "low.wav"), "Low", "Sam Tone", "Samples", "Test", 8000, 1, 9 * 8000);
        MediaRouter.RouteInfo route = start(new String[] { "Den" }, folder);
        route.select();
        StartApp.playRow(activity, 0);
        // Two seconds of output: 2 × 44100 × 4 = 352800 bytes.
        StartApp.stream(() -> received() >= 2 * 44100 * 4);
        byte[] audio = receiver.segments().get(0);
        assertArrayEquals(Arrays.copyOf(lowRateSongFrom(0, 9 * 8000), audio.length), audio);

        // dragged to 5 s, inside the buffered 64 KiB sample from 4.096 s on, it plays on from the
        // first of the decoder's 743 ms parts of that sample that starts there
        StartApp.seek(activity, 5000);
        StartApp.stream(() -> segments() == 2 && received() >= 20 * PACKET);
        // 32768 source frames at 8 kHz is 4.096 s. The matched byte offset becomes milliseconds as
        // offset × 1000 / 4 / 44100, so an offset of 176400 bytes adds 1000 ms, giving 5096,
        // inside 5000 to 5743.
        int seekedTo = 4096 + find(lowRateSongFrom(32768, 9 * 8000), receiver.segments().get(1), 0) * 1000 / 4 / 44100;
        assertTrue(seekedTo >= 5000 && seekedTo < 5000 + 743);
    }

    /** The PIN dialog the app shows, with an empty field, once it is shown. */
    private void enterPin(String pin) throws Exception {
        EditText[] field = new EditText[1];
        // Polls until the airplayPin dialog shows an empty field, so the second call waits for a
        // new dialog after a refusal rather than reusing the field that still holds the wrong PIN.
        StartApp.stream(() -> {
            Fragment dialog = activity.getFragmentManager().findFragmentByTag("airplayPin");
            field[0] = dialog == null || ((AlertDialogFragment) dialog).getDialog() == null ? null
                    : (EditText) ((AlertDialogFragment) dialog).getDialog().findViewById(R.id.text_field);
            return field[0] != null && field[0].getText().length() == 0;
        });
        field[0].setText(pin);
    }

    @Test
    public void pinReceiverPairsAfterAWrongPinTearsDownOnUnselectAndIsAuthorizedAgain() throws Exception {
        File folder = tmp.newFolder();
        // As many frames as SAMPLE_RATE at that rate make one second of stereo audio.
        StartApp.writeWav(new File(folder, "short.wav"), "Short", "Sam Tone", "Samples", "Test", TestAudio.SAMPLE_RATE, 2, TestAudio.SAMPLE_RATE);
        MediaRouter.RouteInfo route = start(new String[] { "Lounge", "4321" }, folder);
        route.select();
        enterPin("1234");
        StartApp.stream(() -> count("pairing refused") == 1);
        enterPin("4321");
        StartApp.stream(() -> count("verified") == 1 && count("RECORD") == 1);
        // the player's song plays whole with its tags: the receiver's audio is the file's, up to
        // its last full packet
        StartApp.playRow(activity, 0);
        // 44100 × 4 = 176400 bytes hold 125 full packets of 1408, 176000 bytes; the last 400 bytes
        // are never sent.
        StartApp.stream(() -> received() == 44100 * 4 / PACKET * PACKET);
        assertTrue(receiver.events().containsAll(Arrays.asList("minm: Short", "asar: Sam Tone", "asal: Samples")));
        File song = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "short.wav");
        // StartApp.pcm maps the song's path in the public music folder to its PCM, cut here to
        // what the receiver got.
        assertArrayEquals(Arrays.copyOf(StartApp.pcm.get(song.getAbsolutePath()), received()), receiver.segments().get(0));

        // Selecting the default route unselects the AirPlay route, which must tear the session
        // down.
        MediaRouter.getInstance(app).getDefaultRoute().select();
        StartApp.stream(() -> count("TEARDOWN") == 1);

        // selected again, the paired receiver is verified with the stored keys; no PIN is asked
        route.select();
        StartApp.stream(() -> count("verified") == 2 && count("RECORD") == 2);
        // Still only one pairing: the second selection was verified without pairing again.
        assertEquals(1, count("paired"));
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("airplayPin"));
    }
}
