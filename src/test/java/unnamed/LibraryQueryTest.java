/*
 * Fills the media provider through the ContentResolver with three songs and checks the queries
 * behind the library screens. These are each fragment's sort order for every sort menu entry, the
 * built-in collections and their songs, and the counts of artists, album artists, albums and a
 * genre. insert records each new row's id by title, taken from the returned URI, so expected songs
 * can be compared by id. rows reads each column by name and closes the cursor when done.
 */
package unnamed;

import android.app.Fragment;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The queries of the library screens through their fragments and the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryQueryTest {
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private ContentResolver resolver;
	private final Map<String, Long> ids = new HashMap<>();

	/**
	 * path decides where the song lives: a local path marks it LOCAL, and null marks it
	 * CLOUD_PRIMARY. age is subtracted from now to give DateAdded.
	 */
	private void insert(String title, String artist, String album, String path, int playCount, int rating, long age) {
		ContentValues values = new ContentValues();
		values.put("Type", NGMediaStore.MediaType.MUSIC.getValue());
		values.put("Title", title);
		values.put("ArtistName", artist);
		values.put("AlbumName", album);
		values.put("GenreName", "Rock");
		values.put("ComposerName", "Ann");
		values.put("LocalPath", path);
		values.put("SourceType", (path != null ? NGMediaStore.SourceType.LOCAL : NGMediaStore.SourceType.CLOUD_PRIMARY).getValue());
		values.put("PlayCount", playCount);
		values.put("UserRating", rating);
		values.put("DateAdded", System.currentTimeMillis() - age);
		ids.put(title, Long.parseLong(resolver.insert(NGMediaStore.Media.CONTENT_URI, values).getLastPathSegment()));
	}

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Apple has 5 plays, no rating and is added now. Berry has no plays, rating 4, is 60 days
		// old and has album '<unknown>'. Cherry is cloud only, with 2 plays, rating 5, and is a
		// day old. These spreads decide what each collection and group lists.
		insert("Apple", "Zed", "Fruit", "/music/a.wav", 5, 0, 0);
		insert("Berry", "Zed", "<unknown>", "/music/b.wav", 0, 4, 60 * DAY);
		insert("Cherry", "Yan", "Fruit", null, 2, 5, DAY);
	}

	/**
	 * The rows' values of the columns, joined by "/".
	 */
	private static List<String> rows(Cursor c, String... names) {
		List<String> rows = new ArrayList<>();
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (String name : names)
				row.append(row.length() > 0 ? "/" : "").append(c.getString(c.getColumnIndex(name)));
			rows.add(row.toString());
		}
		c.close();
		return rows;
	}

	private List<Long> idsOf(String... titles) {
		List<Long> list = new ArrayList<>();
		for (String title : titles)
			list.add(ids.get(title));
		return list;
	}

	@Test
	public void eachSortMenuEntryGivesTheOrderOfItsTitle() throws Exception {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Each row holds the page's menu title, then pairs of a sort menu entry and the start of
		// the sort order it must set.
		String[][] pages = {
				{ "Albums", "Name", "AlbumName", "Artist", "ArtistName", "Date added", "DateAdded DESC", "Song count", "MediaCount DESC" },
				{ "Artists", "Name", "ArtistName", "Date added", "DateAdded DESC", "Album count", "AlbumCount DESC", "Song count", "MediaCount DESC" },
				{ "Genres", "Name", "GenreName", "Date added", "DateAdded DESC", "Album count", "AlbumCount DESC", "Song count", "MediaCount DESC" },
				{ "Composers", "Name", "ComposerName", "Date added", "DateAdded DESC", "Album count", "AlbumCount DESC", "Song count", "MediaCount DESC" },
				{ "Folders", "Title", "Title", "Artist", "ArtistName", "Year", "Year DESC", "Duration", "Duration DESC", "Rating", "UserRating DESC",
						"Play count", "PlayCount DESC", "Date added", "DateAdded DESC" } };
		for (String[] page : pages) {
			StartApp.openPage(activity, page[0]);
			for (int i = 1; i < page.length; i += 2) {
				StartApp.sortBy(activity, page[i]);
				Fragment fragment = activity.getCurrentFragment();
				// the folder's tracks have the second loader of FolderListFragment
				CursorLoader loader = (CursorLoader) ((fragment instanceof FolderListFragment) ? fragment.getLoaderManager().getLoader(-544035789)
						: ((BaseItemFragment) fragment).onCreateLoader(0, null));
				// Only the start is compared, so orders with further terms after it still pass.
				assertTrue(page[0] + " " + page[i] + ": " + loader.getSortOrder(), loader.getSortOrder().startsWith(page[i + 1]));
				// Running the loader shows that the sort order works in its query and finds rows.
				assertTrue(loader.loadInBackground().getCount() > 0);
			}
		}
	}

	@Test
	public void builtInCollectionsListTheirMusic() {
		// Built-in collections have negative ids; sorted by id they come in the order listed.
		Cursor builtIn = resolver.query(NGMediaStore.Playlists.CONTENT_URI, null, "_id<?", new String[] { "0" }, "_id");
		assertEquals(Arrays.asList("Top rated", "Most played", "Recently added"), rows(builtIn, "Name"));
		SongsFragment songs = new SongsFragment();
		songs.setCollectionId(NGMediaStore.Collections.RECENTLY_ADDED_ID);
		Robolectric.buildActivity(HomeActivity.class).setup().get().getFragmentManager().beginTransaction().add(songs, "songs").commitNow();
		// Traced from setUp: -4 gives Cherry (rating 5) then Berry (4), with Apple's 0 left out.
		// -3 gives Apple (5 plays) then Cherry (2), with Berry's 0 left out. -2 gives Apple (now)
		// then Cherry (a day), with Berry at 60 days left out.
		String[][] lists = { { "-2", "Apple", "Cherry" }, { "-3", "Apple", "Cherry" }, { "-4", "Cherry", "Berry" } };
		for (String[] list : lists) {
			songs.setCollectionId(Long.parseLong(list[0]));
			songs.setSorting(songs.getDefaultSort(), false);
			Cursor c = ((CursorLoader) songs.onCreateLoader(0, null)).loadInBackground();
			// the rows are media: _id is the media id
			assertEquals(Arrays.asList(list[1] + "/" + ids.get(list[1]), list[2] + "/" + ids.get(list[2])), rows(c, "Title", "_id"));
			// getMediaIds on the collection gives the same songs in the same order as its list.
			assertEquals(idsOf(list[1], list[2]),
					Arrays.asList(NGMediaStore.Items.Utils.getMediaIds(resolver, NGMediaStore.Collections.CONTENT_URI, new Long[] { Long.parseLong(list[0]) })));
		}
	}

	@Test
	public void groupsCountTheirMusic() {
		// Yan's only track is in the cloud
		Cursor artists = resolver.query(NGMediaStore.Artists.CONTENT_URI, null, null, null, NGMediaStore.Artists.DEFAULT_SORT_ORDER);
		// Zed has two albums, Fruit and '<unknown>', and two songs; Yan has one of each.
		assertEquals(Arrays.asList("Yan/1/1/1", "Zed/2/2/0"), rows(artists, "ArtistName", "AlbumCount", "MediaCount", "MaxSourceType"));
		// album artists leave out tracks without an album, and the device-only list those not on it
		Uri albumArtists = Uri.parse(NGMediaStore.Artists.ALBUM_ARTISTS_URI + "?localOnly=1");
		// Only Apple remains, because Berry's album is '<unknown>' and Cherry is not on the
		// device, so Zed has one album and one song.
		assertEquals(Arrays.asList("Zed/1/1"), rows(resolver.query(albumArtists, null, null, null, null), "ArtistName", "AlbumCount", "MediaCount"));
		Cursor albums = resolver.query(NGMediaStore.Albums.CONTENT_URI, null, "AlbumName=?", new String[] { "Fruit" }, null);
		// Both Fruit songs count toward one album row, shown with the artist Yan.
		assertEquals(Arrays.asList("Fruit/Yan/2"), rows(albums, "AlbumName", "ArtistName", "MediaCount"));
		// the songs of a group, by album and track
		Cursor genre = resolver.query(NGMediaStore.Genre.CONTENT_URI, new String[] { "_id" }, null, null, null);
		genre.moveToFirst();
		// All three songs share the genre Rock, and Berry, of album '<unknown>', comes before the
		// two Fruit songs.
		assertEquals(idsOf("Berry", "Apple", "Cherry"), Arrays.asList(NGMediaStore.Items.Utils.getMediaIds(resolver, NGMediaStore.Genre.CONTENT_URI, new Long[] { genre.getLong(0) })));
	}
}
