/*
 * Each check launches on its own temporary folder, and StartApp.settle runs pending work before
 * rows are read. They cover opening a choice and going back, and the counts menu swapping list and
 * grid fragments. They also cover making and reordering a playlist, artwork binding when a load
 * fails late, the folder chooser while paused, and scanning a newly chosen music folder.
 */
package unnamed;

import android.app.Instrumentation;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.doubleTwist.cloudPlayer.HomeActivity;
import com.doubleTwist.providers.NGMediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library pages of HomeActivity on the scanned sample folder, driven as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HomeActivity launch() throws Exception {
		return StartApp.launch(StartApp.writeSampleFolder(tmp.newFolder()));
	}

	@Test
	public void aChoiceOpensItsSongsAndBackReturns() throws Exception {
		HomeActivity activity = launch();
		// Each pick holds the page, the row to open (whose name becomes the title), and the one
		// song it should list.
		String[][] picks = { { "Artists", "Alpha Band", "Morning - Alpha Band" }, { "Albums", "Night Songs", "Evening - Beta Trio" },
				{ "Genres", "Jazz", "Morning - Alpha Band" }, { "Folders", "Live", "Evening - Beta Trio" } };
		for (String[] pick : picks) {
			StartApp.openPage(activity, pick[0]);
			StartApp.pick(activity, pick[1]);
			assertEquals(pick[1], activity.getTitle().toString());
			assertEquals(Collections.singletonList(pick[2]), StartApp.visibleRows(activity));
		}
		// backToPages returns to the last page opened, Folders, at its top level.
		StartApp.backToPages(activity);
		assertEquals("Folders", activity.getTitle().toString());
		// the top of the music folder: its subfolder, then the files right in it
		assertEquals(Arrays.asList("Live - 1 song", "Morning - Alpha Band", "untagged song - Unknown artist"), StartApp.visibleRows(activity));
	}

	@Test
	public void showCountsSwapsTheGridAndTheList() throws Exception {
		HomeActivity activity = launch();
		StartApp.openPage(activity, "Artists");
		assertTrue(activity.getCurrentFragment() instanceof ArtistListFragment);
		// the album artists: those of tracks with a known album, counted in albums
		shadowOf(activity).clickMenuItem(R.id.album_artists);
		StartApp.settle();
		// show_counts swaps the list fragment for a grid whose rows give album counts.
		shadowOf(activity).clickMenuItem(R.id.show_counts);
		StartApp.settle();
		assertTrue(activity.getCurrentFragment() instanceof ArtistGridFragment);
		assertEquals(Arrays.asList("Alpha Band - 1 album", "Beta Trio - 1 album"), StartApp.visibleRows(activity));

		StartApp.openPage(activity, "Playlists");
		// On Playlists the same menu item switches to CountPlaylistFragment.
		shadowOf(activity).clickMenuItem(R.id.show_counts);
		StartApp.settle();
		assertTrue(activity.getCurrentFragment() instanceof CountPlaylistFragment);
	}

	@Test
	public void aNewPlaylistIsFilledAndReordered() throws Exception {
		HomeActivity activity = launch();
		StartApp.makePlaylist(activity, "Mix");
		assertEquals("Mix", activity.getTitle().toString());
		assertEquals(Arrays.asList("Evening - Beta Trio", "Morning - Alpha Band", "untagged song - Unknown artist"), StartApp.visibleRows(activity));
		// Moving position 2 to 0 puts the last row first; moving 0 to 1 then swaps the first two
		// rows.
		StartApp.move(activity, 2, 0);
		assertEquals(Arrays.asList("untagged song - Unknown artist", "Evening - Beta Trio", "Morning - Alpha Band"), StartApp.visibleRows(activity));
		StartApp.move(activity, 0, 1);
		assertEquals(Arrays.asList("Evening - Beta Trio", "untagged song - Unknown artist", "Morning - Alpha Band"), StartApp.visibleRows(activity));
		// the new order is stored as play orders 0, 1, 2
		Cursor c = activity.getContentResolver().query(NGMediaStore.Collections.CONTENT_URI, new String[] { "_id" }, "Name=?", new String[] { "Mix" }, null);
		c.moveToFirst();
		Cursor entries = activity.getContentResolver().query(NGMediaStore.Collections.Entries.getContentUri(c.getLong(0)), new String[] { "Title", "PlayOrder" }, null, null, "PlayOrder");
		// Read by PlayOrder, each row's value must equal its position, so no gaps or duplicates
		// remain after the moves.
		for (int i = 0; entries.moveToNext(); i++)
			assertEquals(i, entries.getInt(1));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLateFailedArtworkLoadLeavesTheRowTheHolderNowShows() throws Exception {
		HomeActivity activity = launch();
		File png = tmp.newFile("art.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The PNG is acquired from ArtworkCache before binding, while the first row's missing file
		// makes that row's artwork load fail.
		ArtworkCache.getInstance().acquire("file://" + png.getPath(), 0);
		MatrixCursor playlists = new MatrixCursor(new String[] { "_id", "Name", "ArtworkLocalPath", "Pinned" });
		playlists.addRow(new Object[] { 1, "Gone", new File(tmp.getRoot(), "missing.png").getPath(), 0 });
		playlists.addRow(new Object[] { 2, "Art", png.getPath(), 0 });
		ArtworkPlaylistAdapter adapter = new ArtworkPlaylistAdapter(activity, null);
		adapter.swapCursorWithSort(playlists, null);
		SelectableAdapter.SelectableViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
		// the holder shows the second playlist before the first one's load fails
		adapter.bindViewHolder(holder, 0);
		adapter.bindViewHolder(holder, 1);
		StartApp.settle();
		// After settle the failed load for row 0 has completed, yet the thumbnail still holds row
		// 1's bitmap drawable.
		assertTrue(holder.thumbnail.getDrawable() instanceof RefCountedBitmapDrawable);
	}

	@Test
	public void thePausedFolderChooserStaysStillAfterChangingFolders() throws Exception {
		HomeActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.music_folder);
		StartApp.settle();
		View chooser = activity.getFragmentManager().findFragmentByTag("DirectoryChooser").getView();
		ListView folders = chooser.findViewById(R.id.listView);
		// Clicking the first entry enters it and parent_directory goes back up, so the list shows
		// the single folder Live.
		folders.performItemClick(null, 0, 0);
		chooser.findViewById(R.id.parent_directory).performClick();
		assertEquals(1, folders.getCount());
		assertEquals("Live", folders.getItemAtPosition(0));
		// The activity is paused before the new folder appears, and the sleep gives a file change
		// time to be reported.
		new Instrumentation().callActivityOnPause(activity);
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		assertTrue(new File(music, "New").mkdir());
		Thread.sleep(1000);
		StartApp.settle();
		// no refresh while paused: the observers of the folders left behind were stopped
		assertEquals(1, folders.getCount());
	}

	@Test
	public void aChosenMusicFolderIsScanned() throws Exception {
		HomeActivity activity = launch();
		File other = tmp.newFolder("Other");
		new File(other, "Sub").mkdirs();
		// The new folder holds its only song one level down, in Sub.
		StartApp.writeWav(new File(other, "Sub/aria.wav"), "Aria", "Cello Duo", "Strings", "Classical");
		// After choosing it, the songs list shows only Aria, and Folders lists only Sub.
		StartApp.chooseMusicFolder(activity, other);
		assertEquals(Collections.singletonList("Aria - Cello Duo"), StartApp.visibleRows(activity));
		StartApp.openPage(activity, "Folders");
		assertEquals(Collections.singletonList("Sub - 1 song"), StartApp.visibleRows(activity));
	}
}
