/*
 * Drives the remote-playback routes of FireTvRouteProvider and PlatinumProvider through the
 * AndroidX MediaRouter under Robolectric, as an app would. Each test registers a device with
 * DiscoveryController or MediaController and lets discovery turn it into a route found by name. It
 * then sends MediaControlIntent control requests to the route. Item state is read back from the
 * broadcasts sent by the status-update PendingIntent, which Robolectric's shadow application
 * records. playPauseSeekStop is the shared scenario run on both route kinds, while the two
 * status-rule tests skip the router and call each provider's route controller directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.plutonisoft.platinum.MediaController;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Fire TV and DLNA outputs, on the stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class RemoteOutputTest {
    /**
     * The Robolectric application is the context for the router and the PendingIntents, and its
     * shadow keeps the log of sent broadcasts that lastState reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only routes that accept the remote-playback control category match; the same selector serves
     * the router callbacks and the discovery requests handed to providers by hand.
     */
    private final MediaRouteSelector selector = new MediaRouteSelector.Builder()
            .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
    /**
     * The callback does nothing itself: it exists so addCallback can request active discovery, and
     * this same instance is what release removes.
     */
    private final MediaRouter.Callback discovery = new MediaRouter.Callback() { };

    /**
     * A null itemId still adds the extra key, with a null value; the status-rule tests rely on
     * this to pause and stop without naming an item.
     */
    private static Intent request(String action, String itemId) {
        Intent intent = new Intent(action);
        intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId);
        return intent;
    }

    /**
     * The position is in milliseconds. For example, 30000 is the middle of the one-minute song
     * built by play.
     */
    private static Intent seek(String itemId, long position) {
        Intent intent = request(MediaControlIntent.ACTION_SEEK, itemId);
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, position);
        return intent;
    }

    /** A one-minute song whose status goes to the receiver named by the action. */
    Intent play(String receiverAction) {
        // A play request names no item; the controller assigns the id and returns it in the reply.
        Intent intent = request(MediaControlIntent.ACTION_PLAY, null);
        intent.setDataAndType(Uri.parse("http://host/song.mp3"), "audio/mpeg");
        Bundle metadata = new Bundle();
        metadata.putString("android.media.metadata.TITLE", "Song");
        // The 60000 ms duration is what the seeks to 59900 and 59500 in the status-rule tests are
        // measured against, landing 100 ms and 500 ms before the end.
        metadata.putLong("android.media.metadata.DURATION", 60000);
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, metadata);
        // Request code 0 is shared, but PendingIntents whose intents differ in action are
        // distinct, so each receiverAction gets its own. FLAG_MUTABLE lets the sender add the item
        // status extras when it fires.
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER,
                PendingIntent.getBroadcast(app, 0, new Intent(receiverAction), PendingIntent.FLAG_MUTABLE));
        return intent;
    }

    /** The item state last pushed to a receiver, or -1. */
    int lastState(String receiverAction) {
        // Stays -1 when nothing was broadcast to this action yet, so an await on a real playback
        // state keeps waiting.
        int state = -1;
        // The shadow keeps broadcasts in send order, so each match overwrites the last and the
        // loop ends on the newest one.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (receiverAction.equals(intent.getAction())) {
                state = MediaItemStatus.fromBundle(intent.getBundleExtra(MediaControlIntent.EXTRA_ITEM_STATUS)).getPlaybackState();
            }
        }
        return state;
    }

    /**
     * Adds the discovery callback so providers start searching, then the await condition rescans
     * the router's routes until one has the exact display name. The one-element array lets the
     * lambda hand the match back out.
     */
    MediaRouter.RouteInfo discover(String name) throws Exception {
        MediaRouter router = MediaRouter.getInstance(app);
        router.addCallback(selector, discovery, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        MediaRouter.RouteInfo[] found = new MediaRouter.RouteInfo[1];
        StartApp.await(() -> {
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                if (name.equals(route.getName())) found[0] = route;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Undoes discover and the provider registration. Idling the main looper runs whatever the
     * removal posted there before the next test starts.
     */
    private void release(Class provider) {
        MediaRouter.getInstance(app).removeCallback(discovery);
        BaseRouteProvider.unregisterProvider(app, provider);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays a song on the route, pauses, resumes, seeks and stops it, through control requests. */
    private void playPauseSeekStop(MediaRouter.RouteInfo route) throws Exception {
        // The router passes control requests only to the selected route's controller, so the route
        // is selected before anything is sent.
        route.select();
        RouteControllerTest.Reply reply = new RouteControllerTest.Reply();
        // The single Reply is reused: after each request its data holds that request's result, and
        // here that result carries the item id that every later request names.
        route.sendControlRequest(play("song"), reply);
        String itemId = reply.data.getString(MediaControlIntent.EXTRA_ITEM_ID);
        // Playback state comes through the receiver broadcast, not the reply, so each step waits
        // for the pushed state.
        StartApp.await(() -> lastState("song") == MediaItemStatus.PLAYBACK_STATE_PLAYING);
        route.sendControlRequest(request(MediaControlIntent.ACTION_PAUSE, itemId), reply);
        StartApp.await(() -> lastState("song") == MediaItemStatus.PLAYBACK_STATE_PAUSED);
        route.sendControlRequest(request(MediaControlIntent.ACTION_RESUME, itemId), reply);
        StartApp.await(() -> lastState("song") == MediaItemStatus.PLAYBACK_STATE_PLAYING);

        // The seek reply must already report the requested 30000 ms.
        route.sendControlRequest(seek(itemId, 30000), reply);
        assertEquals(30000, MediaItemStatus.fromBundle(reply.data.getBundle(MediaControlIntent.EXTRA_ITEM_STATUS)).getContentPosition());
        // Playback must then carry on from the new point, so GET_STATUS is sent again on each
        // check until the item is playing at 30000 ms or later.
        StartApp.await(() -> {
            route.sendControlRequest(request(MediaControlIntent.ACTION_GET_STATUS, itemId), reply);
            MediaItemStatus status = MediaItemStatus.fromBundle(reply.data.getBundle(MediaControlIntent.EXTRA_ITEM_STATUS));
            return status.getPlaybackState() == MediaItemStatus.PLAYBACK_STATE_PLAYING && status.getContentPosition() >= 30000;
        });

        // A stopped item is pushed as canceled, not finished.
        route.sendControlRequest(request(MediaControlIntent.ACTION_STOP, itemId), reply);
        StartApp.await(() -> lastState("song") == MediaItemStatus.PLAYBACK_STATE_CANCELED);
    }

    @Test
    @Config(shadows = NsdNetwork.class)
    public void fireTvFoundOnTheNetworkIsARouteThatPlaysASong() throws Exception {
        // The name given here must match the one announced below and the one discover looks for.
        RemoteMediaPlayer tv = DiscoveryController.addPlayer("Den TV", 60000);
        // the AirPlay provider of the app's start finds it by DNS-SD a second after discovery starts
        NsdNetwork.announce("_amzn-wplay._tcp.", "Den TV", 0, "t=7");
        // Discovery is requested here, before discover is called, so that the loop below gives the
        // DNS-SD lookup time to run.
        MediaRouter.getInstance(app).addCallback(selector, discovery, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        // Each of the 20 rounds sleeps 10 ms of real time, for work on other threads, and advances
        // the paused main looper by 100 ms. That makes 2 s of looper time, past the one-second
        // delay noted above.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        MediaRouter.RouteInfo route = discover("Den TV");
        assertEquals("Fire TV", route.getDescription());
        // The route has fixed volume, so unlike the DLNA route, it takes no volume requests.
        assertEquals(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED, route.getVolumeHandling());

        playPauseSeekStop(route);
        // lost while it plays, its route goes once another output is chosen
        DiscoveryController.removePlayer(tv);
        // Once the player is gone, the still-selected route must accept a new play and push that
        // item as playing.
        route.sendControlRequest(play("lost"), new RouteControllerTest.Reply());
        StartApp.await(() -> lastState("lost") == MediaItemStatus.PLAYBACK_STATE_PLAYING);
        // Selecting the default route deselects the lost one, and only then does it drop out of
        // the router's route list.
        MediaRouter.getInstance(app).getDefaultRoute().select();
        StartApp.await(() -> !MediaRouter.getInstance(app).getRoutes().contains(route));
        release(FireTvRouteProvider.class);
    }

    @Test
    public void dlnaRendererIsARouteThatPlaysASongAndSetsVolume() throws Exception {
        // The returned uuid is the renderer's route id; it is used again to open a track from
        // another control point and to remove the renderer.
        String uuid = MediaController.addRenderer("Kitchen");
        // The test registers this provider itself, and release unregisters it by class at the end.
        PlatinumProvider.register(app);
        MediaRouter.RouteInfo route = discover("Kitchen");
        assertEquals("DLNA", route.getDescription());
        // the renderer's 40 of 100 is 20 of 50
        StartApp.await(() -> route.getVolume() == 20);

        playPauseSeekStop(route);
        // 30 is on the route's own scale, the same scale as the 20 read above; the wait lasts
        // until the route reports it back.
        route.requestSetVolume(30);
        StartApp.await(() -> route.getVolume() == 30);

        // another control point loads its own track on the renderer: the route is given up
        new MediaController().open2(uuid, "http://other/b.mp3", "");
        // The route must end up deselected by the provider itself, without the test selecting
        // another route.
        StartApp.await(() -> !route.isSelected());
        release(PlatinumProvider.class);
        // The renderer is removed only after its provider has been unregistered.
        MediaController.removeRenderer(uuid);
    }

    @Test
    public void fireTvStatusRules() throws Exception {
        RemoteMediaPlayer tv = DiscoveryController.addPlayer("Rules TV", 60000);
        // The provider is built without the router, so discovery is switched on by hand with an
        // active request and switched off at the end with null.
        FireTvRouteProvider provider = new FireTvRouteProvider(app);
        provider.onDiscoveryRequestChanged(new MediaRouteDiscoveryRequest(selector, true));
        // No controller exists until the player has been seen. The one built inside the wait is
        // not kept, and a new one is asked for below.
        StartApp.await(() -> provider.onCreateRouteController(tv.getUniqueIdentifier()) != null);
        BaseItemRouteController controller = (BaseItemRouteController) provider.onCreateRouteController(tv.getUniqueIdentifier());
        RouteControllerTest.Reply reply = new RouteControllerTest.Reply();

        // a song played to its end is finished
        controller.onControlRequest(play("ftv"), reply);
        StartApp.await(() -> lastState("ftv") == MediaItemStatus.PLAYBACK_STATE_PLAYING);
        // Seeking to 59900, 100 ms before the 60000 ms end, lets the song run out so that it is
        // pushed as finished.
        controller.onControlRequest(seek(reply.data.getString(MediaControlIntent.EXTRA_ITEM_ID), 59900), reply);
        StartApp.await(() -> lastState("ftv") == MediaItemStatus.PLAYBACK_STATE_FINISHED);

        // one stopped is canceled
        controller.onControlRequest(play("ftv"), reply);
        StartApp.await(() -> lastState("ftv") == MediaItemStatus.PLAYBACK_STATE_PLAYING);
        // The stop names no item and still acts on the current one, giving canceled.
        controller.onControlRequest(request(MediaControlIntent.ACTION_STOP, null), reply);
        StartApp.await(() -> lastState("ftv") == MediaItemStatus.PLAYBACK_STATE_CANCELED);

        // one stopped after more than a minute of pause is invalidated
        controller.onControlRequest(play("ftv"), reply);
        StartApp.await(() -> lastState("ftv") == MediaItemStatus.PLAYBACK_STATE_PLAYING);
        controller.onControlRequest(request(MediaControlIntent.ACTION_PAUSE, null), reply);
        StartApp.await(() -> lastState("ftv") == MediaItemStatus.PLAYBACK_STATE_PAUSED);
        // lastStatusTime is moved back 61000 ms by reflection, so the pause looks more than a
        // minute old without any waiting. The string must match the field declared on the
        // controller's own class.
        Field pausedSince = controller.getClass().getDeclaredField("lastStatusTime");
        pausedSince.setAccessible(true);
        pausedSince.setLong(controller, pausedSince.getLong(controller) - 61000);
        controller.onControlRequest(request(MediaControlIntent.ACTION_STOP, null), reply);
        // The same stop that gave canceled above now gives invalidated, only because the pause is
        // older than a minute.
        StartApp.await(() -> lastState("ftv") == MediaItemStatus.PLAYBACK_STATE_INVALIDATED);

        // A null discovery request stops discovery before the player is removed.
        provider.onDiscoveryRequestChanged(null);
        DiscoveryController.removePlayer(tv);
    }

    @Test
    public void dlnaStatusRules() throws Exception {
        String uuid = MediaController.addRenderer("Rules renderer");
        PlatinumProvider provider = new PlatinumProvider(app);
        provider.onDiscoveryRequestChanged(new MediaRouteDiscoveryRequest(selector, true));
        StartApp.await(() -> provider.onCreateRouteController(uuid) != null);
        BaseItemRouteController controller = (BaseItemRouteController) provider.onCreateRouteController(uuid);
        RouteControllerTest.Reply reply = new RouteControllerTest.Reply();

        // a song played to its end is finished, one stopped is canceled
        controller.onControlRequest(play("dlna"), reply);
        StartApp.await(() -> lastState("dlna") == MediaItemStatus.PLAYBACK_STATE_PLAYING);
        // Seeking to 59500, 500 ms before the end, lets this song finish as well.
        controller.onControlRequest(seek(reply.data.getString(MediaControlIntent.EXTRA_ITEM_ID), 59500), reply);
        StartApp.await(() -> lastState("dlna") == MediaItemStatus.PLAYBACK_STATE_FINISHED);
        controller.onControlRequest(play("dlna"), reply);
        StartApp.await(() -> lastState("dlna") == MediaItemStatus.PLAYBACK_STATE_PLAYING);
        controller.onControlRequest(request(MediaControlIntent.ACTION_STOP, null), reply);
        StartApp.await(() -> lastState("dlna") == MediaItemStatus.PLAYBACK_STATE_CANCELED);

        // the DIDL protocolInfo profile of a known MIME type, its stream-type fallback, "*" otherwise
        assertEquals("DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000",
                PlatinumProvider.getDlnaProfile(0, "audio/mpeg"));
        // The same MIME type with first argument 1 gives the shorter string without the flags.
        assertEquals("DLNA.ORG_PN=MP3;DLNA.ORG_OP=01", PlatinumProvider.getDlnaProfile(1, "audio/mpeg"));
        // An unknown MIME type gives "*".
        assertEquals("*", PlatinumProvider.getDlnaProfile(0, "audio/x-unknown"));

        // Discovery stops before the renderer goes away, in the same order as the Fire TV test.
        provider.onDiscoveryRequestChanged(null);
        MediaController.removeRenderer(uuid);
    }
}
