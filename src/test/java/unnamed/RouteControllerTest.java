/*
 * Tests BaseRouteProvider, BaseRouteController and BaseItemRouteController against devices that
 * record or script what they are told. RecordingControlPoint sits behind a SessionController's
 * session manager, so session requests can be checked against one string of device calls.
 * ItemController lets a test set the state that a single-item controller reports. The first test
 * goes through the real MediaRouter after registering TestProvider. The rule tests call
 * onControlRequest directly and read the Reply callback and the broadcasts that the shadow
 * application records. Reply is also used by RemoteOutputTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouteControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A device that records the commands it gets, under what they do. */
    static class RecordingControlPoint extends ControlPoint {
        final List<String> calls = new ArrayList<>();
        int deviceState = MediaItemStatus.PLAYBACK_STATE_PLAYING;

        /**
         * Calls the listener's completion callback the way a device would at the end of a track.
         */
        void fireCompletion() { listener.onCompletion(); }
        /**
         * The position recorded is the item's start position, which is 5000 for every item built
         * by play.
         */
        @Override public void play(PlaybackItem item) { calls.add("play " + item.getUri() + " " + item.getPosition()); }
        @Override public void getStatus(PlaybackItem item, boolean notify) {
            item.setPlaybackState(deviceState);
            if (notify) listener.onStatusUpdated();
        }
        @Override public void seek(PlaybackItem item) { calls.add("seek " + item.getPosition()); }
        @Override public void pause() { calls.add("pause"); }
        @Override public void resume() { calls.add("resume"); }
        @Override public void stop() { calls.add("stop"); }
        @Override public int getVolume() { return 0; }
        @Override public PlaybackItem remove(String id) { return null; }
        @Override public void enqueue(PlaybackItem item) { }
        @Override public void setVolume(int volume) { }
        @Override public boolean isConnected() { return false; }
        @Override public boolean isActive() { return false; }
        @Override public void release(boolean stopPlaying) { }
        @Override public void connect(String routeId, Object device) { }
    }

    /**
     * Gives its session manager the recording device in the constructor, so every session request
     * this controller handles ends up in device.calls.
     */
    static class SessionController extends BaseRouteController {
        final RecordingControlPoint device = new RecordingControlPoint();

        SessionController(Context context, String routeId) {
            super(context, routeId);
            sessionManager.setControlPoint(device);
        }
    }

    /**
     * Publishes one remote route named Test speaker; registerProvider is given this class, not an
     * instance.
     */
    public static class TestProvider extends BaseRouteProvider {
        /**
         * The field is static so the test can reach the controller the router asked for; each
         * onCreateRouteController replaces it.
         */
        static SessionController controller;
        boolean removed;

        public TestProvider(Context context) {
            super(context);
            // This control filter is what lets the remote-playback category of a selector or
            // request match the route.
            IntentFilter filter = new IntentFilter(MediaControlIntent.ACTION_PLAY);
            filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(
                    new MediaRouteDescriptor.Builder("speaker", "Test speaker").addControlFilter(filter)
                            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE).build()).build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            controller = new SessionController(getContext(), routeId);
            return controller;
        }

        @Override
        protected void onRemoved() {
            removed = true;
        }
    }

    /** Keeps the last reply: its bundle, or "error: message". */
    static class Reply extends MediaRouter.ControlRequestCallback {
        Bundle data;
        String error;

        @Override public void onResult(Bundle data) { this.data = data; }
        @Override public void onError(String error, Bundle data) { this.error = error; }
    }

    /**
     * Extras are added only for non-null ids, so a null id means the key is absent.
     */
    private Intent request(String action, String sessionId, String itemId) {
        Intent intent = new Intent(action);
        intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        if (sessionId != null) intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, sessionId);
        if (itemId != null) intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId);
        return intent;
    }

    private Intent play(String action, String sessionId, String uri, PendingIntent receiver) {
        Intent intent = request(action, sessionId, null);
        intent.setDataAndType(Uri.parse(uri), "audio/mpeg");
        // Every play starts at 5000 ms, which is why each recorded play ends in 5000.
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 5000L);
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER, receiver);
        return intent;
    }

    private PendingIntent receiver(String action) {
        return PendingIntent.getBroadcast(app, 0, new Intent(action), PendingIntent.FLAG_MUTABLE);
    }

    /** The pushed updates of one receiver. */
    private List<Intent> pushed(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    private static int itemState(Bundle bundle) {
        return MediaItemStatus.fromBundle(bundle.getBundle(MediaControlIntent.EXTRA_ITEM_STATUS)).getPlaybackState();
    }

    private static int sessionState(Bundle bundle) {
        return MediaSessionStatus.fromBundle(bundle.getBundle(MediaControlIntent.EXTRA_SESSION_STATUS)).getSessionState();
    }

    @Test
    public void registeredProviderRoutePlaysAnItemThroughControlRequests() {
        // The provider is registered by class. Idling the main looper lets the router take in its
        // descriptor before the routes are listed.
        BaseRouteProvider.registerProvider(app, TestProvider.class);
        shadowOf(Looper.getMainLooper()).idle();
        MediaRouter router = MediaRouter.getInstance(app);
        MediaRouter.RouteInfo route = null;
        for (MediaRouter.RouteInfo r : router.getRoutes()) {
            if ("Test speaker".equals(r.getName())) route = r;
        }
        // Selecting the route makes the router call onCreateRouteController, which fills
        // TestProvider.controller read on the next line.
        route.select();
        RecordingControlPoint device = TestProvider.controller.device;

        Reply reply = new Reply();
        // START_SESSION with a session status receiver answers with a new session id and the
        // active state.
        Intent start = request(MediaControlIntent.ACTION_START_SESSION, null, null);
        start.putExtra(MediaControlIntent.EXTRA_SESSION_STATUS_UPDATE_RECEIVER, receiver("session"));
        route.sendControlRequest(start, reply);
        String sessionId = reply.data.getString(MediaControlIntent.EXTRA_SESSION_ID);
        assertEquals(MediaSessionStatus.SESSION_STATE_ACTIVE, sessionState(reply.data));

        // A play inside the session answers with a new item id, the same session id and the
        // playing state, and it reaches the device as exactly one play.
        route.sendControlRequest(play(MediaControlIntent.ACTION_PLAY, sessionId, "http://host/a.mp3", receiver("item")), reply);
        String itemId = reply.data.getString(MediaControlIntent.EXTRA_ITEM_ID);
        assertEquals(sessionId, reply.data.getString(MediaControlIntent.EXTRA_SESSION_ID));
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PLAYING, itemState(reply.data));
        assertEquals("[play http://host/a.mp3 5000]", device.calls.toString());

        // the device's end of track reaches the item's receiver
        device.fireCompletion();
        // Idling runs the main-looper work before the pushed updates are looked for.
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = pushed("item").get(0);
        assertEquals(itemId, update.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID));
        assertEquals(sessionId, update.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID));
        assertEquals(MediaItemStatus.PLAYBACK_STATE_FINISHED, itemState(update.getExtras()));

        // Ending the session answers ended and also pushes ended to the session receiver as its
        // newest update.
        route.sendControlRequest(request(MediaControlIntent.ACTION_END_SESSION, sessionId, null), reply);
        assertEquals(MediaSessionStatus.SESSION_STATE_ENDED, sessionState(reply.data));
        List<Intent> sessionUpdates = pushed("session");
        assertEquals(MediaSessionStatus.SESSION_STATE_ENDED, sessionState(sessionUpdates.get(sessionUpdates.size() - 1).getExtras()));

        // After unregistering and idling, the route must be gone from the router.
        BaseRouteProvider.unregisterProvider(app, TestProvider.class);
        shadowOf(Looper.getMainLooper()).idle();
        for (MediaRouter.RouteInfo r : router.getRoutes()) {
            assertNotEquals("Test speaker", r.getName());
        }
    }

    @Test
    public void sessionRules() {
        // Used without router or provider, so each request goes straight to onControlRequest.
        SessionController controller = new SessionController(app, "r");
        RecordingControlPoint device = controller.device;
        Reply reply = new Reply();

        // a play or enqueue with no URI, or for a session that is not the current one, is declined
        assertFalse(controller.onControlRequest(play(MediaControlIntent.ACTION_PLAY, "7", "http://h/a", null), reply));
        assertFalse(controller.onControlRequest(request(MediaControlIntent.ACTION_ENQUEUE, null, null), reply));
        assertFalse(controller.onControlRequest(request(MediaControlIntent.ACTION_PAUSE, "7", null), reply));
        // The error text has the form Failed to <action>, sid=<id>, and ", iid=<id>" is added when
        // the request names an item.
        assertEquals("Failed to pause, sid=7", reply.error);

        // an enqueue with no session starts one and plays at once
        assertTrue(controller.onControlRequest(play(MediaControlIntent.ACTION_ENQUEUE, null, "http://h/a", receiver("first")), reply));
        String first = reply.data.getString(MediaControlIntent.EXTRA_ITEM_ID);
        String sessionId = reply.data.getString(MediaControlIntent.EXTRA_SESSION_ID);

        // a new play stops the current item, which is pushed as canceled
        assertTrue(controller.onControlRequest(play(MediaControlIntent.ACTION_PLAY, sessionId, "http://h/b", null), reply));
        String second = reply.data.getString(MediaControlIntent.EXTRA_ITEM_ID);
        assertEquals(MediaItemStatus.PLAYBACK_STATE_CANCELED, itemState(pushed("first").get(0).getExtras()));

        // The first item is no longer current, so asking for its status fails even within the
        // right session.
        assertFalse(controller.onControlRequest(request(MediaControlIntent.ACTION_GET_STATUS, sessionId, first), reply));
        assertEquals("Failed to get status, sid=" + sessionId + ", iid=" + first, reply.error);

        Intent seek = request(MediaControlIntent.ACTION_SEEK, sessionId, second);
        seek.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 42000L);
        assertTrue(controller.onControlRequest(seek, reply));
        // The device will report paused on its next getStatus, so the pause reply carries paused,
        // and its session status marks the queue as paused.
        device.deviceState = MediaItemStatus.PLAYBACK_STATE_PAUSED;
        assertTrue(controller.onControlRequest(request(MediaControlIntent.ACTION_PAUSE, sessionId, null), reply));
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PAUSED, itemState(reply.data));
        assertTrue(MediaSessionStatus.fromBundle(reply.data.getBundle(MediaControlIntent.EXTRA_SESSION_STATUS)).isQueuePaused());

        // Removing the current item answers canceled, clears the current item and stops the
        // device.
        assertTrue(controller.onControlRequest(request(MediaControlIntent.ACTION_REMOVE, sessionId, second), reply));
        assertEquals(MediaItemStatus.PLAYBACK_STATE_CANCELED, itemState(reply.data));
        assertNull(controller.sessionManager.getCurrentItem());
        // Both plays start at 5000 and a stop sits between them; the final stop comes from the
        // remove.
        assertEquals("[play http://h/a 5000, stop, play http://h/b 5000, seek 42000, pause, stop]", device.calls.toString());

        // a new session invalidates the old one, and only the current session can be ended
        controller.onControlRequest(request(MediaControlIntent.ACTION_START_SESSION, null, null), reply);
        assertNotEquals(sessionId, reply.data.getString(MediaControlIntent.EXTRA_SESSION_ID));
        // The replaced session id now reports invalidated rather than ended.
        controller.onControlRequest(request(MediaControlIntent.ACTION_GET_SESSION_STATUS, sessionId, null), reply);
        assertEquals(MediaSessionStatus.SESSION_STATE_INVALIDATED, sessionState(reply.data));
        // Only the current session can be ended, so this request fails and the error names the old
        // id.
        assertFalse(controller.onControlRequest(request(MediaControlIntent.ACTION_END_SESSION, sessionId, null), reply));
        assertEquals("Failed to end session, sid=" + sessionId, reply.error);
    }

    /** A single-item device whose state the test sets. */
    static class ItemController extends BaseItemRouteController {
        int state = MediaItemStatus.PLAYBACK_STATE_BUFFERING;
        long seekTo = -1;

        ItemController(Context context) { super(context, "r2"); }
        @Override void prepare(PlaybackItem item) { item.setPlaybackState(state); }
        @Override boolean seek(PlaybackItem item, long newPosition) { seekTo = newPosition; return true; }
        @Override void fillStatus(PlaybackItem item) { item.setPlaybackState(state); }
        @Override void pause() { }
        @Override void play() { }
        @Override void stop() { }
    }

    @Test
    public void singleItemRules() {
        ItemController controller = new ItemController(app);
        Reply reply = new Reply();
        // A play with no URI is declined.
        assertFalse(controller.onControlRequest(request(MediaControlIntent.ACTION_PLAY, null, null), reply));

        // The first play has no receiver. The second replaces it with a new id, and its receiver
        // is the one that later gets updates.
        controller.onControlRequest(play(MediaControlIntent.ACTION_PLAY, null, "http://h/a", null), reply);
        String first = reply.data.getString(MediaControlIntent.EXTRA_ITEM_ID);
        controller.onControlRequest(play(MediaControlIntent.ACTION_PLAY, null, "http://h/b", receiver("single")), reply);
        String second = reply.data.getString(MediaControlIntent.EXTRA_ITEM_ID);
        assertNotEquals(first, second);

        // only the current item can be sought; the position comes from the request
        Intent seek = request(MediaControlIntent.ACTION_SEEK, null, first);
        seek.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 9000L);
        // The seek names the first item, which is no longer current, so it fails. Swapping the
        // item id on the same intent makes it succeed, and seekTo shows the 9000 taken from the
        // request.
        assertFalse(controller.onControlRequest(seek, reply));
        seek.putExtra(MediaControlIntent.EXTRA_ITEM_ID, second);
        assertTrue(controller.onControlRequest(seek, reply));
        assertEquals(9000L, controller.seekTo);

        // status goes to the receiver only when it changed
        controller.notifyStatusChanged();
        assertEquals(0, pushed("single").size());
        controller.state = MediaItemStatus.PLAYBACK_STATE_PLAYING;
        controller.notifyStatusChanged();
        assertEquals(1, pushed("single").size());
        assertEquals(second, pushed("single").get(0).getStringExtra(MediaControlIntent.EXTRA_ITEM_ID));
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PLAYING, itemState(pushed("single").get(0).getExtras()));
    }
}
