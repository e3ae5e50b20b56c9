/*
 * Checks the song list's query. Three rows go into the media provider, and the SongsFragment of a
 * started HomeActivity builds the loader whose cursor the tests read. Filters and sorting are set
 * on the fragment and take effect when the next loader is created, so every reading builds a fresh
 * loader.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

import com.doubleTwist.cloudPlayer.HomeActivity;
import com.doubleTwist.providers.NGMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The song list's query through SongsFragment and the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class SongsQueryTest {
	/**
	 * The fragment that HomeActivity shows first, which setUp casts to SongsFragment.
	 */
	private SongsFragment songs;

	/**
	 * Writes one music row with only the columns these tests filter or sort on. A null path leaves
	 * LocalPath empty, as for Gamma.
	 */
	private static void insert(ContentResolver resolver, String title, String artist, NGMediaStore.AudioCodec codec, NGMediaStore.SourceType source, String path, int duration) {
		ContentValues values = new ContentValues();
		values.put("Type", NGMediaStore.MediaType.MUSIC.getValue());
		values.put("Title", title);
		values.put("ArtistName", artist);
		values.put("AudioCodec", codec.getValue());
		values.put("SourceType", source.getValue());
		values.put("LocalPath", path);
		values.put("Duration", duration);
		resolver.insert(NGMediaStore.Media.CONTENT_URI, values);
	}

	@Before
	public void setUp() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Durations of 1000, 2000 and 3000 and three different artists give each sort its own
		// order. Gamma is the only cloud row and the only one without a path.
		insert(resolver, "Alpha Song", "Zed", NGMediaStore.AudioCodec.FLAC, NGMediaStore.SourceType.LOCAL, "/music/a.flac", 1000);
		insert(resolver, "Beta", "Yan", NGMediaStore.AudioCodec.MP3, NGMediaStore.SourceType.LOCAL, "/music/b.mp3", 3000);
		insert(resolver, "Gamma", "Xu", NGMediaStore.AudioCodec.MP3, NGMediaStore.SourceType.CLOUD_PRIMARY, null, 2000);
		songs = (SongsFragment) Robolectric.buildActivity(HomeActivity.class).setup().get().getCurrentFragment();
	}

	private List<String> titles() {
		// loadInBackground runs the query on the test thread, so no loader manager or looper is
		// needed; titles come back in the cursor's order.
		Cursor c = ((CursorLoader) songs.onCreateLoader(0, null)).loadInBackground();
		List<String> titles = new ArrayList<>();
		while (c.moveToNext())
			titles.add(c.getString(c.getColumnIndex("Title")));
		return titles;
	}

	/**
	 * The filter is set before the loader is built, so the new loader picks it up.
	 */
	private List<String> titles(String filter) {
		songs.setFilter(filter);
		return titles();
	}

	@Test
	public void everyWordMustBeInArtistOrTitle() {
		// "song zed" matches Alpha Song by its title and its artist, Zed. "zed beta" needs both
		// words in one row, but Zed and Beta are in different rows, so nothing matches.
		assertEquals(Collections.singletonList("Alpha Song"), titles("song zed"));
		assertEquals(Collections.emptyList(), titles("zed beta"));
	}

	@Test
	public void codecAndSourceFilters() {
		// codec: matches the codec value, and an unknown codec matches nothing. src:cloud gives
		// the CLOUD_PRIMARY row, and src:local gives the two LOCAL rows.
		assertEquals(Arrays.asList("Beta", "Gamma"), titles("codec:MP3"));
		assertEquals(Collections.emptyList(), titles("codec:xyz"));
		assertEquals(Collections.singletonList("Gamma"), titles("src:cloud"));
		assertEquals(Arrays.asList("Alpha Song", "Beta"), titles("src:local"));
	}

	@Test
	public void localOnlyLeavesOutRowsNotOnTheDevice() {
		// The localOnly parameter leaves out Gamma, the row with no LocalPath, so 2 of the 3 rows
		// remain.
		Uri uri = Uri.parse(NGMediaStore.Media.CONTENT_URI + "?localOnly=1");
		assertEquals(2, RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null).getCount());
	}

	@Test
	public void sortTerms() {
		// Column 3 with false gives the longest first (3000, 2000, 1000), and with true the
		// shortest first. Column 1 with false gives the titles in reverse order, which is also the
		// artists' order Xu, Yan, Zed.
		songs.setSorting(3, false);
		Cursor c = ((CursorLoader) songs.onCreateLoader(0, null)).loadInBackground();
		// The sort column has to be in the cursor's projection.
		assertTrue(c.getColumnIndex("Duration") >= 0);
		assertEquals(Arrays.asList("Beta", "Gamma", "Alpha Song"), titles());
		songs.setSorting(3, true);
		assertEquals(Arrays.asList("Alpha Song", "Gamma", "Beta"), titles());
		songs.setSorting(1, false);
		assertEquals(Arrays.asList("Gamma", "Beta", "Alpha Song"), titles());
	}
}
