/*
 * Drives the app's player onto three outputs in one test: a media route this test registers
 * itself, whose controller only records what it is told, a DLNA renderer added to a local control
 * point, and this device. StartApp launches the app on a generated folder and hands the player
 * service its commands, and the test reads the service's metadata and playback state to see what
 * plays. The Speaker that MediaRouter creates is kept in a static field, so the test can read its
 * calls, set the state it reports and fetch the address it was given. The @After method destroys
 * the player service so no playback carries into another test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.KeyEvent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.doubleTwist.cloudPlayer.AudioPlayerService;
import com.doubleTwist.cloudPlayer.HomeActivity;
import com.plutonisoft.platinum.MediaController;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The player on an output picked in the chooser: a speaker of the test's own, a DLNA renderer (its
 * provider registered by the app's start), this device.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutePlayerTest {
    /**
     * A fresh folder for the generated songs, which JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /** A speaker that fetches http audio; the test says when its track ends. */
    static class Speaker extends BaseItemRouteController {
        /**
         * Every command the route gets, in order, as text, so one assertion checks the whole
         * sequence at the end of the speaker part.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Address of the last prepared item; the test fetches it to check what the app's server
         * serves.
         */
        String uri;
        /**
         * The MediaItemStatus playback state that fillStatus reports. prepare sets it to playing,
         * and the test sets it to finished to end the track.
         */
        int state;

        /**
         * "porch" must equal the route id in the provider's descriptor, or the controller would
         * belong to no listed route.
         */
        Speaker(Context context) { super(context, "porch"); }
        @Override void prepare(PlaybackItem item) {
            uri = item.getUri().toString();
            // Records the title and start position, so the log shows where each track began, for
            // example "play Morning at 0".
            calls.add("play " + item.getMetadata().getString("android.media.metadata.TITLE") + " at " + item.getPosition());
            state = MediaItemStatus.PLAYBACK_STATE_PLAYING;
        }
        /**
         * Stores the position on the item and returns true, so the app sees the seek as done at
         * once.
         */
        @Override boolean seek(PlaybackItem item, long position) { calls.add("seek " + position); item.setPosition(position); return true; }
        @Override void pause() { calls.add("pause"); }
        @Override void play() { calls.add("resume"); }
        @Override void stop() { calls.add("stop"); }
        /**
         * Runs when the app asks for status; it only copies the test's state onto the item.
         */
        @Override void fillStatus(PlaybackItem item) { item.setPlaybackState(state); }
    }

    /**
     * Public, with a Context constructor, so BaseRouteProvider.registerProvider can build it from
     * its class.
     */
    public static class SpeakerProvider extends BaseRouteProvider {
        static Speaker speaker;

        public SpeakerProvider(Context context) throws IntentFilter.MalformedMimeTypeException {
            super(context);
            // The route accepts only remote-playback play requests for http audio, so the app must
            // hand it an address on its own server and not a file path.
            IntentFilter filter = new IntentFilter(MediaControlIntent.ACTION_PLAY);
            filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            filter.addDataScheme("http");
            filter.addDataType("audio/*");
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(new MediaRouteDescriptor.Builder("porch", "Porch")
                    .addControlFilter(filter).setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE).build()).build());
        }

        /**
         * Each new controller replaces the static speaker, so the test always sees the one
         * MediaRouter created last.
         */
        @Override
        public RouteController onCreateRouteController(String routeId) {
            return speaker = new Speaker(getContext());
        }
    }

    @After
    public void stop() {
        // The player controller in StartApp is static and would otherwise carry its service into
        // the next test.
        StartApp.stopPlayer();
    }

    /**
     * Gives "playing Title" or "paused Title", so one assertEquals checks both the state and the
     * track. Any state other than playing reads as paused.
     */
    private static String playing() {
        MediaMetadataCompat metadata = AudioPlayerService.getMetadata();
        boolean playing = AudioPlayerService.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING;
        return (playing ? "playing " : "paused ") + metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    /**
     * Asserts that the server answers 206 to a Range request and 200 without one, and that it
     * serves the WAV as audio/x-wav, then returns the body.
     */
    private static byte[] fetch(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        try (InputStream in = connection.getInputStream()) {
            assertEquals(range != null ? 206 : 200, connection.getResponseCode());
            assertEquals("audio/x-wav", connection.getContentType());
            return in.readAllBytes();
        }
    }

    /**
     * Sends the action with a position extra to the player service. runPlayer then hands it over,
     * since the emulated device starts no services by itself.
     */
    private void command(HomeActivity activity, String action, int position) throws InterruptedException {
        activity.startService(new Intent(activity, AudioPlayerService.class).setAction(action).putExtra("position", position));
        StartApp.runPlayer();
    }

    @Test
    public void playsTheQueueOnThePickedOutputAndComesBack() throws Exception {
        // the emulated media retriever also reads a composer, disc 1 and track 2 from Morning
        File morning = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "morning.wav");
        // The shadow looks metadata up by absolute path, so these entries are set for the path in
        // the device's music folder, where launch copies the file.
        ShadowMediaMetadataRetriever.addMetadata(morning.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_COMPOSER, "Ann Writer");
        ShadowMediaMetadataRetriever.addMetadata(morning.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER, "1");
        ShadowMediaMetadataRetriever.addMetadata(morning.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "2");
        HomeActivity activity = StartApp.launch(StartApp.writeSampleFolder(tmp.newFolder()));
        // Registered after launch, so the chooser lists the porch route beside the app's own
        // outputs.
        BaseRouteProvider.registerProvider(app, SpeakerProvider.class);
        StartApp.pickRoute(activity, "Porch");
        // Row 0 of the list on the screen; the assertion below shows that it is Evening.
        StartApp.playRow(activity, 0);
        Speaker speaker = SpeakerProvider.speaker;
        assertEquals("playing Evening", playing());

        // the speaker gets the file from the app's server
        File evening = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Live/evening.wav");
        // The whole file must match byte for byte. Bytes 8 to 11 of a WAV are its "WAVE" form
        // type, so the ranged request must return exactly those four bytes.
        assertArrayEquals(Files.readAllBytes(evening.toPath()), fetch(speaker.uri, null));
        assertEquals("WAVE", new String(fetch(speaker.uri, "bytes=8-11"), "US-ASCII"));

        // the status asked for every second ends the track, and the queue goes on there
        speaker.state = MediaItemStatus.PLAYBACK_STATE_FINISHED;
        // A second of emulated time lets the app's status poll run once and see the finished
        // state. runPlayer then lets the service move on to the next track.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        StartApp.runPlayer();
        assertEquals("playing Morning", playing());
        command(activity, AudioPlayerService.ACTION_PAUSE, 0);
        command(activity, AudioPlayerService.ACTION_PLAY, 0);
        command(activity, AudioPlayerService.ACTION_SEEK, 250);
        // Each command reaches the route once and in order, and the seek carries the 250 passed to
        // command.
        assertEquals("[play Evening at 0, play Morning at 0, pause, resume, seek 250]", speaker.calls.toString());

        // on a DLNA renderer the track goes on from its place, fetched from the app's server, with
        // its tags in the DIDL-Lite
        Map<String, String> transportUris = new ConcurrentHashMap<>();
        // The control point fills both maps from its own threads, so concurrent maps are used and
        // the test polls them with await.
        Map<String, String> didl = new ConcurrentHashMap<>();
        MediaController controlPoint = new MediaController();
        controlPoint.startSearching(new MediaController.Callbacks() {
            public boolean mediaRendererAdded(String uuid, String name, String desc) { return true; }
            public void mediaRendererRemoved(String uuid) { }
            public void mediaRendererStateVariableChanged(String uuid, String name, String value) {
                // Keyed by renderer uuid, so only the renderer this test adds is read.
                if (name.equals("AVTransportURI")) transportUris.put(uuid, value);
                if (name.equals("AVTransportURIMetaData")) didl.put(uuid, value);
            }
        });
        String kitchen = MediaController.addRenderer("Kitchen");
        StartApp.pickRoute(activity, "Kitchen");
        // Switching output is asynchronous; the arrival of the transport URI shows that the app
        // has sent the track.
        StartApp.await(() -> transportUris.containsKey(kitchen));
        assertArrayEquals(Files.readAllBytes(morning.toPath()), fetch(transportUris.get(kitchen), null));
        // These tags come from the metadata given to the shadow retriever for morning.wav, and the
        // size attribute must equal the file's length.
        assertTrue(didl.get(kitchen).contains("<upnp:artist role=\"Composer\">Ann Writer</upnp:artist>"));
        assertTrue(didl.get(kitchen).contains("<upnp:originalTrackNumber>2</upnp:originalTrackNumber>"));
        assertTrue(didl.get(kitchen).contains("size=\"" + morning.length() + "\""));
        // Switching output keeps the queue's current track playing.
        assertEquals("playing Morning", playing());
        // the volume keys, while the chooser shows, set the renderer's volume
        shadowOf(activity).clickMenuItem(R.id.route_chooser);
        // The key is dispatched to the chooser dialog while it shows; the wait below shows that it
        // reaches the selected renderer.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        MediaRouter.RouteInfo renderer = MediaRouter.getInstance(app).getSelectedRoute();
        // The renderer's volume comes back asynchronously, so the test waits for the value.
        StartApp.await(() -> renderer.getVolume() == 21);
        ShadowDialog.getLatestDialog().dismiss();

        // back on this device the track plays to its end here
        StartApp.pickRoute(activity, "This device");
        // Back on this device, the emulated player runs Morning to its end and the queue moves on
        // to the untagged song, shown under its file name.
        StartApp.endTrack();
        assertEquals("playing untagged song", playing());
        // Stops the control point and removes the renderer, so neither stays around for another
        // test.
        controlPoint.stopSearching();
        MediaController.removeRenderer(kitchen);
    }
}
