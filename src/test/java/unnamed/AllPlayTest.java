/*
 * Exercises the AllPlay speaker support end to end on in-memory speakers that PlayerManager adds
 * and removes, driving it through AllPlayManager, the speaker dialog and the media-router
 * provider. Each test adds speakers with speaker(), lets the manager see them as zones, and waits
 * with StartApp.await because zone changes settle on the main looper. Handover stands for the
 * app's own player: it offers a two-song queue when a zone asks for the session and records every
 * callback, so tests can check both the order of hand-offs and what came back. The manager is
 * reached through getInstance, so removeSpeakers must deactivate the active zone, drop the
 * provider and remove the speakers before the next test starts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;

import com.doubleTwist.cloudPlayer.AudioPlayerService;
import com.doubleTwist.cloudPlayer.HomeActivity;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.PlayerManager;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AllPlay speakers, on the stand-in SDK's in-memory speakers. */
@RunWith(RobolectricTestRunner.class)
public class AllPlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Obtained through getInstance rather than built per test, which is why removeSpeakers resets
     * it after every test.
     */
    private final AllPlayManager manager = AllPlayManager.getInstance();
    /**
     * Every speaker a test adds, kept so removeSpeakers can take each one off PlayerManager again.
     */
    private final List<Player> speakers = new ArrayList<>();
    /**
     * Passed to manager.init in the tests that need a session source; its calls list grows over a
     * whole test unless cleared, so assertions on it count every earlier hand-off.
     */
    private final Handover handover = new Handover();

    /** The app's player as the controller sees it: it plays song B of two, 5 s in, and notes what it is handed. */
    static class Handover implements PlaybackListener {
        /**
         * Callback names in the order they arrived; onError entries carry the error after a space,
         * such as "onError PLAYER_OFFLINE".
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The last session handed back, by replaceSession or onSessionChanged; tests read its
         * index, offset and isPlayImmediately.
         */
        AllPlayStreamInfo received;

        /**
         * Builds a fresh queue on each call: songs A and B, current index 1 and offset 5000 ms, so
         * a zone that takes it should start Song B five seconds in.
         */
        public AllPlayStreamInfo getSession(AllPlayPlayer player) {
            calls.add("getSession");
            AllPlayStreamInfo queue = new AllPlayStreamInfo();
            queue.setPlaylist(new PlaylistSnapshot(Arrays.asList(song("A"), song("B"))));
            queue.setCurrentIndex(1);
            queue.setOffset(5000);
            return queue;
        }

        private static MediaItemWrapper song(String name) {
            MediaItem item = new MediaItem("Song " + name, "http://host/" + name + ".mp3");
            item.setArtist("Band");
            item.setDuration(60000);
            return new MediaItemWrapper(item);
        }

        /**
         * Stores and returns the very session it was given, so the manager carries on with that
         * object unchanged.
         */
        public AllPlayStreamInfo replaceSession(AllPlayPlayer player, AllPlayStreamInfo session) {
            calls.add("replaceSession");
            return received = session;
        }

        public void onError(PlaybackError error) { calls.add("onError " + error); }
        public void onSessionChanged(AllPlayStreamInfo info) { calls.add("onSessionChanged"); received = info; }
        public void onZonesAvailableChanged(boolean zonesAvailable) { }
        public void onSessionRemoved(AllPlayStreamInfo info) { calls.add("onSessionRemoved"); }
        /**
         * Always true, so no session is ever treated as unbound from a player.
         */
        public boolean isSessionBound(AllPlayPlayer player, AllPlayStreamInfo session) { return true; }
    }

    /**
     * Order matters here: deactivating the zone first hands any remote playback back, then the
     * provider is unregistered, the speakers removed, and the main looper idled so queued
     * callbacks finish before the next test.
     */
    @After
    public void removeSpeakers() throws Exception {
        manager.setZoneActive(null, true);
        BaseRouteProvider.unregisterProvider(app, AllPlayProvider.class);
        for (Player speaker : speakers) PlayerManager.removePlayer(speaker);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds the speaker to PlayerManager and records it for teardown.
     */
    private Player speaker(String name) {
        Player speaker = PlayerManager.addPlayer(name);
        speakers.add(speaker);
        return speaker;
    }

    /**
     * Display names of the manager's zones in the order getZones gives them; a group shows as its
     * members joined with " + ".
     */
    private List<String> zones() {
        List<String> names = new ArrayList<>();
        for (Zone zone : manager.getZones()) names.add(zone.getDisplayName());
        return names;
    }

    /**
     * Returns null while no zone has that name yet, which playing() relies on as it polls.
     */
    private Zone zone(String name) {
        for (Zone zone : manager.getZones()) if (zone.getDisplayName().equals(name)) return zone;
        return null;
    }

    /**
     * Polls until the named zone exists and reports PLAYING, then looks it up again, since zone()
     * searches afresh on each call.
     */
    private Zone playing(String name) throws Exception {
        StartApp.await(() -> zone(name) != null && zone(name).getPlayerState() == PlayerState.PLAYING);
        return zone(name);
    }

    /** Starts the app and taps its speaker button, which shows once there are speakers. */
    private AllPlayDeviceDialog openDialog() throws Exception {
        // setup() takes the activity through its lifecycle; manager.init then gives it the
        // Handover as its session source.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        manager.init(activity, handover);
        return openDialog(activity);
    }

    /**
     * Waits for the speaker button to become visible, clicks it, and idles the main looper so the
     * dialog is shown before getInstance fetches it.
     */
    private AllPlayDeviceDialog openDialog(HomeActivity activity) throws Exception {
        View button = activity.findViewById(R.id.allplay_gray_actionbar);
        StartApp.await(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AllPlayDeviceDialog dialog = AllPlayDeviceDialog.getInstance(activity);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Asks the adapter for a row with no view to reuse, so each call binds a new view for that
     * position.
     */
    private static View row(AllPlayDeviceDialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.allplay_dialog_devices_list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * In the picker, row 0 is the header and row 1 This Device, so speakers start at row 2: row 3
     * here is Kitchen.
     */
    @Test
    public void theQueueGoesToAChosenSpeakerAndComesBackToThisDevice() throws Exception {
        speaker("Living Room");
        speaker("Kitchen");
        speaker("Bedroom");
        AllPlayDeviceDialog dialog = openDialog();
        assertEquals(Arrays.asList("Choose where to play", "This Device", "Living Room", "Kitchen", "Bedroom"), StartApp.speakerRows(dialog));

        row(dialog, 3).performClick();
        // Kitchen starts Song B from the handed offset, so its position is at least 5000 ms.
        Zone kitchen = playing("Kitchen");
        assertEquals("Song B", kitchen.getPlaylist().getCurrentItem().getTitle());
        assertTrue(kitchen.getPlayerPosition() >= 5000);
        StartApp.await(() -> !dialog.isShowing());

        // The dialog is fetched again for the same context and shown; with a zone playing, its
        // header reads the current title and artist.
        AllPlayDeviceDialog again = AllPlayDeviceDialog.getInstance(dialog.getContext());
        again.showDeferred();
        assertEquals("Now playing Song B - Band", StartApp.speakerRows(again).get(0));
        // Row 1, This Device, takes playback back: the manager asks once for the session, returns
        // it through onSessionChanged and empties the speaker's playlist.
        row(again, 1).performClick();
        StartApp.await(() -> handover.calls.contains("onSessionChanged") && kitchen.getPlaylist().size() == 0);
        assertEquals(Arrays.asList("getSession", "onSessionChanged"), handover.calls);
        // Index 1 and an offset of at least 5000 ms show that Song B comes back where the speaker
        // had got to.
        assertEquals(1, handover.received.getCurrentIndex());
        assertTrue(handover.received.getOffset() >= 5000);
        // A zone that was playing hands back with isPlayImmediately false; the paused case in
        // playbackMovesFromZoneToZoneAndBackAsItWas gives true.
        assertFalse("it was playing", handover.received.isPlayImmediately());
        assertFalse(manager.hasActiveZone());
        StartApp.await(() -> !again.isShowing());
    }

    /**
     * Uses the app's real player on a temporary music folder instead of Handover, so the speaker
     * follows what the service plays and the service follows the speaker.
     */
    @Test
    public void theAppsPlayerHandsItsQueueToASpeakerAndTakesItBackWhereTheSpeakerIs() throws Exception {
        speaker("Kitchen");
        HomeActivity activity = StartApp.launch(StartApp.writeSampleFolder(Files.createTempDirectory("music").toFile()));
        StartApp.playRow(activity, 1);
        // Rows here are header, This Device and Kitchen, so row 2 hands the queue to Kitchen.
        row(openDialog(activity), 2).performClick();
        Zone kitchen = playing("Kitchen");
        StartApp.runPlayer();
        // The whole queue of three songs reaches the speaker, starting at Morning, each with an
        // http URL.
        assertEquals(3, kitchen.getPlaylist().size());
        assertEquals("Morning", kitchen.getPlaylist().getCurrentItem().getTitle());
        assertTrue(kitchen.getPlaylist().getCurrentItem().getUrl().startsWith("http://"));

        // the half-second song ends on the speaker, which goes on with the next one; so does the app
        kitchen.setPlayerPosition(490);
        // Position 490 ms plus 100 ms of looper time passes the end of the half-second song, so
        // the speaker moves to the next item and the app's metadata must follow it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        StartApp.await(() -> "untagged song".equals(AudioPlayerService.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
        // Returning to This Device then resumes the app's player on the song the speaker had
        // reached, not the one first handed over.
        row(openDialog(activity), 1).performClick();
        StartApp.await(() -> kitchen.getPlaylist().size() == 0);
        StartApp.runPlayer();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, AudioPlayerService.getPlaybackState().getState());
        assertEquals("untagged song", AudioPlayerService.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        StartApp.stopPlayer();
    }

    /**
     * Group mode lists the speakers from row 1 under its header, with no This Device row; rows 1
     * and 2 check Living Room and Kitchen.
     */
    @Test
    public void speakersAreGroupedAndTheGroupEdited() throws Exception {
        speaker("Living Room");
        speaker("Kitchen");
        speaker("Bedroom");
        AllPlayDeviceDialog dialog = openDialog();
        dialog.findViewById(R.id.allplay_dialog_group_button).performClick();
        assertEquals(Arrays.asList("Choose the speakers to play together", "Living Room", "Kitchen", "Bedroom"), StartApp.speakerRows(dialog));
        row(dialog, 1).findViewById(R.id.allplay_device_checkbox).performClick();
        row(dialog, 2).findViewById(R.id.allplay_device_checkbox).performClick();
        // a speaker that comes while the list is open joins it, and the list is told once it has
        ListView list = dialog.findViewById(R.id.allplay_dialog_devices_list);
        // Holds the adapter count seen at the first change notification, so a value of 5 (header
        // plus four speakers) shows the adapter was told only once Den was already in it.
        int[] told = new int[1];
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() { if (told[0] == 0) told[0] = list.getAdapter().getCount(); }
        });
        speaker("Den");
        StartApp.await(() -> list.getCount() == 5);
        assertEquals(5, told[0]);
        dialog.findViewById(R.id.allplay_dialog_ok_button).performClick();
        // The new group is named from its members in the order they were listed, and sorts after
        // the single speakers.
        StartApp.await(() -> zones().equals(Arrays.asList("Bedroom", "Den", "Living Room + Kitchen")));

        StartApp.await(() -> StartApp.speakerRows(dialog).equals(Arrays.asList("Choose where to play", "This Device", "Bedroom", "Den", "Living Room + Kitchen")));
        // a group row left grey with the disabled icon (a zone held by another input) is drawn anew
        View group = row(dialog, 4);
        TextView name = group.findViewById(R.id.allplay_device_name);
        ImageView icon = group.findViewById(R.id.allplay_device_icon);
        name.setTextColor(Color.GRAY);
        icon.setImageResource(R.drawable.icon_allplay_speaker_disabled);
        list.getAdapter().getView(4, group, list);
        assertEquals(Color.BLACK, name.getCurrentTextColor());
        assertEquals(R.drawable.icon_allplay_speaker_group, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Editing opens with the group's members checked and the others not; checking Bedroom as
        // well and pressing OK makes a group of three.
        row(dialog, 4).findViewById(R.id.allplay_edit_group_button).performClick();
        assertEquals(Arrays.asList("Choose the speakers of this group; none ends the group", "Living Room", "Kitchen", "Bedroom", "Den"), StartApp.speakerRows(dialog));
        View bedroom = row(dialog, 3);
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(((CheckBox) row(dialog, 1).findViewById(R.id.allplay_device_checkbox)).isChecked(),
                ((CheckBox) row(dialog, 2).findViewById(R.id.allplay_device_checkbox)).isChecked(),
                ((CheckBox) bedroom.findViewById(R.id.allplay_device_checkbox)).isChecked()));
        bedroom.findViewById(R.id.allplay_device_checkbox).performClick();
        dialog.findViewById(R.id.allplay_dialog_ok_button).performClick();
        // After the edit Den is the only single speaker left.
        StartApp.await(() -> zones().equals(Arrays.asList("Den", "Living Room + Kitchen + Bedroom")));
        StartApp.await(() -> StartApp.speakerRows(dialog).equals(Arrays.asList("Choose where to play", "This Device", "Den", "Living Room + Kitchen + Bedroom")));
        dialog.dismiss();
    }

    /**
     * Living Room must start at 30, since halving leaves it at 15; with Kitchen at 60 the master
     * bar shows 60, the louder of the two.
     */
    @Test
    public void theMasterVolumeMovesEverySpeakerAndEachSpeakerHasItsOwn() throws Exception {
        Player livingRoom = speaker("Living Room");
        Player kitchen = speaker("Kitchen");
        kitchen.setVolume(60);
        manager.init(app, handover);
        manager.createZone(new ArrayList<>(Arrays.asList(livingRoom, kitchen)));
        manager.setZoneActive(zone("Living Room + Kitchen"), true);
        AllPlayDeviceDialog dialog = openDialog();
        SeekBar master = dialog.findViewById(R.id.allplay_volume_bar);
        assertEquals(60, master.getProgress());

        // the bar moved by hand: 60 to 30 halves each speaker
        dialog.onStartTrackingTouch(master);
        // A drag between start and stop tracking scales every speaker by 30/60: Living Room 30 to
        // 15, Kitchen 60 to 30.
        dialog.onProgressChanged(master, 30, true);
        dialog.onStopTrackingTouch(master);
        StartApp.await(() -> livingRoom.getVolume() == 15 && kitchen.getVolume() == 30);

        // touching the master bar of a group shows a bar per speaker
        assertEquals(Arrays.asList("Living Room", "Kitchen"), StartApp.speakerRows(dialog));
        // Once the master bar is touched, the list shows one row per speaker with no header, and
        // each row's tag is its volume listener.
        View row = row(dialog, 0);
        ((SeekBar.OnSeekBarChangeListener) row.getTag()).onProgressChanged(row.findViewById(R.id.allplay_device_volume_bar), 80, true);
        assertEquals(80, livingRoom.getVolume());
        // Setting Living Room alone to 80 moves the master bar to 80, the new loudest speaker
        // against Kitchen's 30.
        assertEquals(80, master.getProgress());
        dialog.dismiss();
    }

    /**
     * The AllPlayEnabled preference is set before the provider is registered, and the speaker is
     * then found as a route described as AllPlay.
     */
    @Test
    public void aSpeakerIsARouteThatPlaysASong() throws Exception {
        Player kitchen = speaker("Kitchen");
        Prefs.putBoolean(app, "AllPlayEnabled", true);
        AllPlayProvider.registerProvider(app);
        RemoteOutputTest outputs = new RemoteOutputTest();
        MediaRouter.RouteInfo route = outputs.discover("Kitchen");
        assertEquals("AllPlay", route.getDescription());
        route.select();
        RouteControllerTest.Reply reply = new RouteControllerTest.Reply();
        // The reply to the play request carries the session and item ids that every later command
        // for this song needs.
        route.sendControlRequest(outputs.play("song"), reply);
        String session = reply.data.getString(MediaControlIntent.EXTRA_SESSION_ID);
        String item = reply.data.getString(MediaControlIntent.EXTRA_ITEM_ID);
        Zone zone = playing("Kitchen");
        // The item name "song" becomes the URL the speaker plays.
        assertEquals("http://host/song.mp3", zone.getPlaylist().getCurrentItem().getUrl());
        StartApp.await(() -> outputs.lastState("song") == MediaItemStatus.PLAYBACK_STATE_PLAYING);

        route.sendControlRequest(command(MediaControlIntent.ACTION_PAUSE, session, item), reply);
        StartApp.await(() -> outputs.lastState("song") == MediaItemStatus.PLAYBACK_STATE_PAUSED);
        route.sendControlRequest(command(MediaControlIntent.ACTION_RESUME, session, item), reply);
        StartApp.await(() -> outputs.lastState("song") == MediaItemStatus.PLAYBACK_STATE_PLAYING);
        // Seek takes its position in milliseconds, so 50000 ms is ten seconds before the end of
        // the one-minute song.
        route.sendControlRequest(command(MediaControlIntent.ACTION_SEEK, session, item)
                .putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 50000L), reply);
        StartApp.await(() -> zone.getPlayerPosition() >= 50000);
        // the one-minute song played to its end is finished
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds of looper time from 50000 ms reaches the 60000 ms end, and the route reports
        // the item FINISHED.
        StartApp.await(() -> outputs.lastState("song") == MediaItemStatus.PLAYBACK_STATE_FINISHED);

        // A route volume request reaches the speaker itself, and the route reports the new value
        // back.
        route.requestSetVolume(50);
        StartApp.await(() -> route.getVolume() == 50 && kitchen.getVolume() == 50);
    }

    /**
     * Builds a remote-playback command addressed to the given session and item, as PAUSE, RESUME
     * and SEEK all need.
     */
    private static Intent command(String action, String session, String item) {
        return new Intent(action).addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .putExtra(MediaControlIntent.EXTRA_SESSION_ID, session).putExtra(MediaControlIntent.EXTRA_ITEM_ID, item);
    }

    /**
     * Drives the manager directly, without the dialog; activating a zone pulls the queue from
     * Handover and sends it to that zone.
     */
    @Test
    public void playbackMovesFromZoneToZoneAndBackAsItWas() throws Exception {
        Player livingRoom = speaker("Living Room");
        speaker("Kitchen");
        manager.init(app, handover);
        manager.setZoneActive(zone("Living Room"), true);
        playing("Living Room");
        // Once the hand-off settles the session's playlist copy holds both songs; two seconds of
        // looper time then pass on Living Room.
        StartApp.await(() -> manager.getCurrentSession().copyPlaylist().size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // a playing zone hands its item and position on, and the next one plays on
        manager.setZoneActive(zone("Kitchen"), true);
        Zone kitchen = playing("Kitchen");
        StartApp.await(() -> zone("Living Room").getPlaylist().size() == 0);
        // Moving between zones asks Handover once for the session and returns it through
        // replaceSession, with no second getSession.
        assertEquals(Arrays.asList("getSession", "replaceSession"), handover.calls);
        assertEquals(1, kitchen.getPlaylist().getIndexPlaying());
        // Kitchen plays on from Song B at the 5000 ms offset plus the two seconds played on Living
        // Room, so at least 7000 ms.
        assertTrue(kitchen.getPlayerPosition() >= 7000);

        // a paused zone comes back paused
        kitchen.pause();
        // Deactivating with null hands the session back through onSessionChanged; a zone paused
        // beforehand returns isPlayImmediately true, still at index 1.
        manager.setZoneActive(null, true);
        StartApp.await(() -> handover.calls.contains("onSessionChanged"));
        assertTrue("paused", handover.received.isPlayImmediately());
        assertEquals(1, handover.received.getCurrentIndex());

        // a speaker that goes offline gives playback back, paused
        manager.setZoneActive(zone("Living Room"), true);
        playing("Living Room");
        handover.calls.clear();
        // Clearing calls first lets the next check match the whole sequence: losing the playing
        // speaker reports PLAYER_OFFLINE, then hands the session back, leaving no active zone.
        PlayerManager.removePlayer(livingRoom);
        StartApp.await(() -> handover.calls.equals(Arrays.asList("onError PLAYER_OFFLINE", "onSessionChanged")));
        assertTrue(handover.received.isPlayImmediately());
        assertFalse(manager.hasActiveZone());
    }

    /**
     * A refused createZone or setZonePlayers keeps the current zone, an accepted edit keeps the
     * same Zone object playing, and an empty edit dissolves the group and returns playback.
     */
    @Test
    public void aGroupTakingInThePlayingZoneGoesOnPlayingUntilItIsDissolved() throws Exception {
        Player livingRoom = speaker("Living Room");
        Player kitchen = speaker("Kitchen");
        Player bedroom = speaker("Bedroom");
        manager.init(app, handover);
        manager.setZoneActive(zone("Living Room"), true);
        Zone zone = playing("Living Room");
        // a grouping or an edit that the manager refuses (a chosen speaker has gone) leaves the zone current
        Player den = speaker("Den");
        PlayerManager.removePlayer(den);
        manager.createZone(new ArrayList<>(Arrays.asList(livingRoom, den)));
        assertSame(zone, manager.getCurrentSession().getCurrentZone());

        manager.createZone(new ArrayList<>(Arrays.asList(livingRoom, kitchen)));
        manager.setZonePlayers(zone, new ArrayList<>(Arrays.asList(livingRoom, kitchen, den)));
        assertSame(zone, manager.getCurrentSession().getCurrentZone());
        // With every speaker present the edit goes through: the three form one zone, and the same
        // Zone object stays current, playing at index 1.
        manager.setZonePlayers(zone, new ArrayList<>(Arrays.asList(livingRoom, kitchen, bedroom)));
        StartApp.await(() -> zones().equals(Arrays.asList("Living Room + Kitchen + Bedroom")));
        assertSame(zone, manager.getCurrentSession().getCurrentZone());
        assertEquals(PlayerState.PLAYING, zone.getPlayerState());
        assertEquals(1, zone.getPlaylist().getIndexPlaying());
        // The chosen speakers are saved as their IDs, each followed by a comma, e.g. three
        // speakers give "id1,id2,id3,".
        assertEquals(livingRoom.getID() + "," + kitchen.getID() + "," + bedroom.getID() + ",",
                app.getSharedPreferences("prefAllPlay", Context.MODE_PRIVATE).getString("selectedDevice", null));

        // An empty speaker list ends the group: the speakers return as single zones, the session
        // goes back to the app and the zone's playlist is emptied.
        manager.setZonePlayers(zone, new ArrayList<Player>());
        StartApp.await(() -> zones().equals(Arrays.asList("Living Room", "Kitchen", "Bedroom")) && handover.calls.contains("onSessionChanged"));
        assertFalse(manager.hasActiveZone());
        StartApp.await(() -> zone.getPlaylist().size() == 0);
    }
}
