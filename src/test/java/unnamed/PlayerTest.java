/*
 * Drives HomeActivity through StartApp against a temporary folder of sample songs, with a
 * home-screen widget placed. Results are read from AudioPlayerService's static metadata and
 * playback state, from the list rows and from the widget views. Each test launches the app anew,
 * and stopPlayer shuts the player afterwards so its state does not carry over. Commands from code
 * go through onMediaCommand followed by runPlayer, so the player's state is current before any
 * assertion.
 */
package unnamed;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.doubleTwist.cloudPlayer.AudioPlayerService;
import com.doubleTwist.cloudPlayer.HomeActivity;
import com.doubleTwist.providers.NGMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HomeActivity activity;
	private int widgetId;

	@Before
	public void start() throws Exception {
		// The sample folder is written before launch so the launched app finds its songs. The
		// widget id is kept for button presses and view checks.
		activity = StartApp.launch(StartApp.writeSampleFolder(tmp.newFolder()));
		widgetId = StartApp.placeWidget();
	}

	@After
	public void stop() {
		StartApp.stopPlayer();
	}

	/**
	 * Combines state and title into one string such as "paused Morning". Any state other than
	 * playing reads as paused, stopped included.
	 */
	private static String playing() {
		MediaMetadataCompat metadata = AudioPlayerService.getMetadata();
		String state = AudioPlayerService.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING ? "playing " : "paused ";
		return state + metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
	}

	/**
	 * getChildAt counts attached views, so a position works only while that row is on screen.
	 */
	private View row(int position) {
		return ((RecyclerView) activity.findViewById(R.id.list_base_view)).getChildAt(position);
	}

	/**
	 * The title must exist, because the first row is read without checking.
	 */
	private long mediaId(String title) {
		Cursor c = activity.getContentResolver().query(NGMediaStore.Media.CONTENT_URI, new String[] { "_id" }, "Title=?", new String[] { title }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/**
	 * Passes the ids to onMediaCommand, then lets the player run so later checks see its new
	 * state.
	 */
	private void command(Uri uri, int menuId, Long... ids) throws InterruptedException {
		activity.onMediaCommand(uri, ids, menuId);
		StartApp.runPlayer();
	}

	@Test
	public void playsFromARowOnThroughTheQueueAndFromTheWidgetButtons() throws Exception {
		StartApp.playRow(activity, 0);
		assertEquals("playing Evening", playing());
		assertEquals("Evening - Beta Trio", ((TextView) StartApp.widgetView(widgetId).findViewById(R.id.title)).getText().toString());
		// The artwork view marks the current row; after the track ends it moves from row 0 to row
		// 1.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.artwork).getVisibility());
		assertTrue(activity.isPlayerVisible());

		// The list order is Evening, Morning, untagged song, and ending a track moves to the next
		// row.
		StartApp.endTrack();
		assertEquals("playing Morning", playing());
		assertEquals(View.GONE, row(0).findViewById(R.id.artwork).getVisibility());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.artwork).getVisibility());

		StartApp.pressWidgetButton(widgetId, "next");
		assertEquals("playing untagged song", playing());
		StartApp.pressWidgetButton(widgetId, "playpause");
		assertEquals("paused untagged song", playing());
		// previous while paused goes back to Morning but stays paused.
		StartApp.pressWidgetButton(widgetId, "previous");
		assertEquals("paused Morning", playing());
		StartApp.pressWidgetButton(widgetId, "playpause");
		// Resumes Morning. Two track ends then play untagged song and run past the last, leaving
		// the service stopped and the button reading Play.
		StartApp.endTrack();
		StartApp.endTrack();
		assertEquals(PlaybackStateCompat.STATE_STOPPED, AudioPlayerService.getPlaybackState().getState());
		assertEquals("Play", ((TextView) activity.findViewById(R.id.now_playing_play)).getText().toString());
	}

	@Test
	public void queueCommandsFromTheItemMenuAndTheSelection() throws Exception {
		StartApp.playRow(activity, 0);
		// The row's action icon opens the item menu, and entry 3 queues the current song, Evening,
		// at the end.
		row(0).findViewById(R.id.actionIcon).performClick();
		StartApp.settle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Add to end of queue", menu.getListView().getItemAtPosition(3));
		menu.getListView().performItemClick(null, 3, 3);
		StartApp.runPlayer();
		command(NGMediaStore.Media.CONTENT_URI, R.id.queue, mediaId("Morning"));
		// play_next puts untagged song right after the current item, which is why it is the first
		// title expected below.
		command(NGMediaStore.Media.CONTENT_URI, R.id.play_next, mediaId("untagged song"));

		List<String> ahead = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			StartApp.pressWidgetButton(widgetId, "next");
			ahead.add(playing());
		}
		// Five presses starting from Evening; the titles pin down where each of the three commands
		// placed its song.
		assertEquals(Arrays.asList("playing untagged song", "playing Morning", "playing Morning", "playing untagged song", "playing Evening"), ahead);
	}

	@Test
	public void addsToPlaylistsPlaysGroupsAndDeletesSongs() throws Exception {
		// With no playlist yet, a dialog with a name field opens; confirming creates Mix holding
		// Morning and Evening.
		command(NGMediaStore.Media.CONTENT_URI, R.id.addToPlaylist, mediaId("Morning"), mediaId("Evening"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.text_field)).setText("Mix");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartApp.settle();
		command(NGMediaStore.Media.CONTENT_URI, R.id.addToPlaylist, mediaId("untagged song"));
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// On the second add, Mix sits at list position 1, and picking it appends untagged song.
		assertEquals("Mix", dialog.getListView().getItemAtPosition(1));
		dialog.getListView().performItemClick(null, 1, 1);

		// Takes the first collection row as the id of the playlist just made.
		Cursor playlist = activity.getContentResolver().query(NGMediaStore.Collections.CONTENT_URI, new String[] { "_id" }, null, null, null);
		assertTrue(playlist.moveToFirst());
		long playlistId = playlist.getLong(0);
		playlist.close();
		// replace plays the playlist from Morning. Two next presses pass Evening and reach
		// untagged song.
		command(NGMediaStore.Collections.CONTENT_URI, R.id.replace, playlistId);
		assertEquals("playing Morning", playing());
		StartApp.pressWidgetButton(widgetId, "next");
		StartApp.pressWidgetButton(widgetId, "next");
		assertEquals("playing untagged song", playing());

		Cursor song = activity.getContentResolver().query(NGMediaStore.Media.CONTENT_URI, new String[] { "ArtistId", "LocalPath" }, "Title='Evening'", null, null);
		assertTrue(song.moveToFirst());
		// The file path is kept now, so that after the delete the file itself can be checked.
		String file = song.getString(1);
		// Plays by the song's ArtistId under the artists uri; Evening is the song expected to
		// play.
		activity.playItemsFrom(new long[] { song.getLong(0) }, Uri.withAppendedPath(NGMediaStore.AUTHORITY_URI, "artists"));
		song.close();
		StartApp.runPlayer();
		assertEquals("playing Evening", playing());

		// With true the file goes as well as the row. The playlist drops that entry, leaving 2 of
		// its 3.
		activity.onDeleteSelection(NGMediaStore.Media.CONTENT_URI, new Long[] { mediaId("Evening") }, true);
		StartApp.settle();
		assertFalse(new File(file).exists());
		assertEquals(Arrays.asList("Morning - Alpha Band", "untagged song - Unknown artist"), StartApp.visibleRows(activity));
		Cursor entries = activity.getContentResolver().query(NGMediaStore.Collections.Entries.getContentUri(playlistId), null, null, null, null);
		assertEquals(2, entries.getCount());
		entries.close();
	}

	/**
	 * Native graphics mode does real bitmap encoding and decoding, so the PNG written below can be
	 * loaded.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rowsAndWidgetShowArtworkFromFilesOrThePlaceholder() throws Exception {
		File png = tmp.newFile("art.png");
		Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(png);
		red.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ContentValues values = new ContentValues();
		values.put("ArtworkLocalPath", png.getPath());
		// Points Evening's ArtworkLocalPath at the PNG, and settle lets the list bind again.
		activity.getContentResolver().update(NGMediaStore.Media.CONTENT_URI, values, "Title='Evening'", null);
		StartApp.settle();

		ImageView art = row(0).findViewById(R.id.albumArt);
		// Loaded art is a RefCountedBitmapDrawable keyed by the file uri; row 1 has no art and
		// gets a different drawable.
		assertEquals("file://" + png.getPath(), ((RefCountedBitmapDrawable) art.getDrawable()).getKey());
		assertFalse(((ImageView) row(1).findViewById(R.id.albumArt)).getDrawable() instanceof RefCountedBitmapDrawable);

		StartApp.playRow(activity, 0);
		// The widget follows the playing song: Evening shows its art, and the next song shows the
		// placeholder.
		assertFalse(StartApp.widgetShowsPlaceholder(widgetId));
		StartApp.pressWidgetButton(widgetId, "next");
		assertTrue(StartApp.widgetShowsPlaceholder(widgetId));
	}
}
