/*
 * Launches HomeActivity on a scanned sample folder through StartApp and checks the song list, the
 * folder table and search. It then checks that a rescan started on MediaLibraryService removes
 * songs and folders deleted from disk. Rows read as 'title - artist', with 'Unknown artist' for
 * the untagged file.
 */
package unnamed;

import android.database.Cursor;

import com.doubleTwist.cloudPlayer.HomeActivity;
import com.doubleTwist.cloudPlayer.MediaLibraryService;
import com.doubleTwist.providers.NGMediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void showsTheScannedSongsAndFindsThem() throws Exception {
		HomeActivity activity = StartApp.launch(StartApp.writeSampleFolder(tmp.newFolder()));
		assertEquals(Arrays.asList("Evening - Beta Trio", "Morning - Alpha Band", "untagged song - Unknown artist"), StartApp.visibleRows(activity));
		Cursor folders = activity.getContentResolver().query(NGMediaStore.Folder.CONTENT_URI, new String[] { "Name", "ParentId" }, null, null, null);
		assertTrue(folders.moveToFirst());
		assertEquals("Live", folders.getString(0));
		// A null ParentId puts 'Live' at the top of the music folder.
		assertTrue(folders.isNull(1));

		StartApp.search(activity, "alpha");
		assertEquals(Collections.singletonList("Morning - Alpha Band"), StartApp.visibleRows(activity));
	}

	@Test
	public void aRescanDropsWhatLeftTheMusicFolder() throws Exception {
		HomeActivity activity = StartApp.launch(StartApp.writeSampleFolder(tmp.newFolder()));
		File music = MediaLibraryService.getMusicFolder(activity);
		new File(music, "Live/evening.wav").delete();
		// The file goes first, since File.delete removes a directory only when it is empty.
		new File(music, "Live").delete();
		// startCommand with flags 0 and start id 2 runs the rescan, and settle lets it finish
		// before the list is read.
		Robolectric.buildService(MediaLibraryService.class).create().startCommand(0, 2);
		StartApp.settle();
		assertEquals(Arrays.asList("Morning - Alpha Band", "untagged song - Unknown artist"), StartApp.visibleRows(activity));
		assertEquals(0, activity.getContentResolver().query(NGMediaStore.Folder.CONTENT_URI, null, null, null, null).getCount());
	}
}
