/*
 * Builds a folder of sample songs plus two minimal MP4 files and launches HomeActivity on it. The
 * test then walks the videos page: the grid, the list with durations, a tap that starts a viewer
 * and a long press that opens a selection bar. StartApp's helpers do the launching, the navigation
 * and the looper work between the steps.
 */
package unnamed;

import android.content.Intent;
import android.support.v7.widget.ActionBarContextView;
import android.widget.ImageView;

import com.doubleTwist.cloudPlayer.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The videos page of HomeActivity on a folder with two videos and songs.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {
	/**
	 * A fresh folder for each test, which the rule deletes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * An MP4 file type box and a movie header box: all of a video the scan reads here.
	 */
	private static void writeMp4(File file, int durationMs) throws IOException {
		// 140 bytes in all: a 24-byte ftyp box, an 8-byte moov header and the 108-byte mvhd inside
		// it.
		ByteBuffer b = ByteBuffer.allocate(24 + 8 + 108);
		// ftyp holds its size, type, major brand isom, minor version 512, and compatible brands
		// isom and iso2.
		b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(512).put("isomiso2".getBytes(StandardCharsets.US_ASCII));
		b.putInt(8 + 108).put("moov".getBytes(StandardCharsets.US_ASCII));
		// mvhd holds version and flags, zero creation and modification times, and timescale 1000,
		// so the duration is in milliseconds. The rest of its 108 bytes stays zero.
		b.putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(durationMs);
		FileOutputStream out = new FileOutputStream(file);
		out.write(b.array());
		out.close();
	}

	@Test
	public void theVideosShowAsGridAndListAndATapPlaysOne() throws Exception {
		File folder = StartApp.writeSampleFolder(tmp.newFolder());
		writeMp4(new File(folder, "Beach.mp4"), 65000);
		// 125999 ms lists as 02:05, so the seconds are cut rather than rounded; 65000 ms lists as
		// 01:05.
		writeMp4(new File(folder, "city walk.mp4"), 125999);
		HomeActivity activity = StartApp.launch(folder);
		StartApp.openPage(activity, "Videos");
		assertTrue(activity.getCurrentFragment() instanceof VideoGridFragment);
		assertEquals(Arrays.asList("Beach", "city walk"), StartApp.visibleRows(activity));
		// no artwork: the placeholder shows
		assertNotNull(((ImageView) StartApp.currentList(activity).getChildAt(0).findViewById(R.id.albumArt)).getDrawable());

		StartApp.switchLayout(activity);
		assertTrue(activity.getCurrentFragment() instanceof VideoListFragment);
		assertEquals(Arrays.asList("Beach - 01:05", "city walk - 02:05"), StartApp.visibleRows(activity));

		StartApp.pick(activity, "city walk");
		Intent player = StartApp.showStarted(activity);
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("video/mp4", player.getType());
		InputStream in = activity.getContentResolver().openInputStream(player.getData());
		// One read returns the whole 140-byte file the tapped video was written as.
		assertEquals(140, in.read(new byte[1000]));
		in.close();

		// a long press opens the selection bar, titled by the count of videos
		StartApp.currentList(activity).getChildAt(0).performLongClick();
		StartApp.settle();
		assertEquals("1 video", ((ActionBarContextView) activity.findViewById(R.id.action_mode_bar)).getTitle().toString());
	}
}
