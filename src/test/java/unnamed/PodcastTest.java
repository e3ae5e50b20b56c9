/*
 * Each test writes sample feeds, starts a local feed server over them, launches HomeActivity on an
 * empty media folder and opens the Podcasts page. Checks read rows as text through
 * StartApp.visibleRows and read menus from the latest dialog. stop shuts down the player and
 * server and clears purchases and AppUtils.publicKey, so a subscription bought in one test does
 * not unlock the next.
 */
package unnamed;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.doubleTwist.cloudPlayer.AudioPlayerService;
import com.doubleTwist.cloudPlayer.HomeActivity;
import com.doubleTwist.cloudPlayer.PodcastEpisodesActivity;
import com.doubleTwist.providers.NGPodcastStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The podcast jobs against the stand-in directory and feeds: subscribing by a feed's address and
 * from a search, reading the feeds again, the credentials a feed asks for, and on the episodes
 * screen sorting, playing, hiding the listened ones, downloading and deleting.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File feeds;
	private HomeActivity activity;

	@Before
	public void start() throws Exception {
		// Feeds are written before the server starts, so it serves them from the first request.
		// The app gets its own empty folder.
		feeds = StartApp.writeSampleFeeds(tmp.newFolder());
		StartApp.startPodcastServer(feeds);
		activity = StartApp.launch(tmp.newFolder());
		StartApp.openPage(activity, "Podcasts");
	}

	@After
	public void stop() {
		StartApp.stopPlayer();
		StartApp.stopPodcastServer();
		BillingClient.clearPurchases();
		AppUtils.publicKey = null;
	}

	/**
	 * Searching for a feed's address from this page subscribes to it. runPlayer lets that work
	 * finish before rows are read.
	 */
	private void subscribe(String feed) throws InterruptedException {
		StartApp.search(activity, StartApp.podcastServer.getFeedUrl(feed));
		StartApp.runPlayer();
	}

	/**
	 * Opens the first row's menu and returns its entries as strings; the dialog is left open.
	 */
	private List<String> menuEntries() throws InterruptedException {
		StartApp.currentList(activity).getChildAt(0).findViewById(R.id.actionIcon).performClick();
		StartApp.settle();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++)
			titles.add(String.valueOf(entries.getItemAtPosition(i)));
		return titles;
	}

	/**
	 * Location holds the downloaded file's path, and is null once the download is deleted.
	 */
	private String location(long episodeId) {
		Cursor c = activity.getContentResolver().query(NGPodcastStore.Episodes.getEpisodeUri(episodeId), new String[] { "Location" }, null, null, null);
		c.moveToFirst();
		String location = c.getString(0);
		c.close();
		return location;
	}

	@Test
	public void subscribeByAddressThenReadAgainAndMarkPlayed() throws Exception {
		subscribe("news.xml");
		assertEquals(Arrays.asList("Morning News - 2 episodes (2 unlistened)"), StartApp.visibleRows(activity));
		View badge = StartApp.currentList(activity).getChildAt(0).findViewById(R.id.count);
		// The count badge is hidden right after subscribing. After the refresh it shows 1, the one
		// episode added since then.
		assertEquals(View.GONE, badge.getVisibility());

		// the feed gets a third episode, which Refresh brings as a new one
		StartApp.writeFeed(feeds, "news.xml", "Morning News", "Radio One", "News", "First story", "Second story", "Third story");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		StartApp.runPlayer();
		assertEquals(Arrays.asList("Morning News - 3 episodes (3 unlistened)"), StartApp.visibleRows(activity));
		badge = StartApp.currentList(activity).getChildAt(0).findViewById(R.id.count);
		assertEquals("1", ((TextView) badge).getText().toString());

		// with episodes unlistened, the podcast's menu offers Mark played
		assertEquals(Arrays.asList("Remove", "Mark played"), menuEntries());
		// Marking played removes both the unlistened count from the row and the Mark played entry
		// from the menu.
		StartApp.podcastMenu(activity, "Morning News", "Mark played");
		assertEquals(Arrays.asList("Morning News - 3 episodes"), StartApp.visibleRows(activity));
		assertEquals(Arrays.asList("Remove"), menuEntries());
	}

	@Test
	public void searchTheDirectoryAndSubscribe() throws Exception {
		StartApp.searchPodcasts(activity, "jazz");
		assertEquals(Arrays.asList("Jazz Nights - Blue Label"), StartApp.visibleRows(activity));
		// Ticking checkBox2 on a search result subscribes to that podcast.
		StartApp.currentList(activity).getChildAt(0).findViewById(R.id.checkBox2).performClick();
		StartApp.runPlayer();
		StartApp.backToPages(activity);
		assertEquals(Arrays.asList("Jazz Nights - 1 episode (1 unlistened)"), StartApp.visibleRows(activity));

		// Remove asks for confirmation, and the positive button carries it out.
		StartApp.podcastMenu(activity, "Jazz Nights", "Remove");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartApp.runPlayer();
		assertEquals(0, StartApp.visibleRows(activity).size());
	}

	@Test
	public void theDirectoryShowsItsFirstFifteenAndTheLockUntilBought() throws Exception {
		// Sixteen matching feeds, Swing 01 to Swing 16, one more than the fifteen shown without a
		// subscription.
		for (int i = 1; i <= 16; i++)
			StartApp.writeFeed(feeds, String.format("swing%02d.xml", i), String.format("Swing %02d", i), "Big Band", "Music", "Tune");
		StartApp.searchPodcasts(activity, "swing");
		// The adapter holds 16 items, yet the last rows end with Swing 15 and the lock row, so the
		// lock takes the sixteenth place.
		assertEquals(16, StartApp.currentList(activity).getAdapter().getItemCount());
		assertTrue(StartApp.scrollToEnd(activity));
		List<String> rows = StartApp.visibleRows(activity);
		assertEquals(Arrays.asList("Swing 15 - Big Band", "More podcasts with a subscription"), rows.subList(rows.size() - 2, rows.size()));

		// A signed subscription plus the purchases broadcast unlocks the directory, and the next
		// search ends with Swing 16.
		AccountTest.signedSubscription();
		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		StartApp.backToPages(activity);
		StartApp.searchPodcasts(activity, "swing");
		assertEquals(16, StartApp.currentList(activity).getAdapter().getItemCount());
		assertTrue(StartApp.scrollToEnd(activity));
		// Index getChildCount() - 1 picks the last row on screen after scrolling to the end.
		assertEquals("Swing 16 - Big Band", StartApp.visibleRows(activity).get(StartApp.currentList(activity).getChildCount() - 1));
	}

	@Test
	public void feedAnswering401AsksForCredentials() throws Exception {
		// The feed answers 401 until these credentials are sent. Until then the subscription shows
		// only its address and 0 episodes.
		StartApp.podcastServer.protect("news.xml", "ann", "secret");
		subscribe("news.xml");
		assertEquals(Arrays.asList(StartApp.podcastServer.getFeedUrl("news.xml") + " - 0 episodes"), StartApp.visibleRows(activity));
		// Logging in fetches the feed again, which fills in its title and episodes.
		StartApp.logIn("ann", "secret");
		assertEquals(Arrays.asList("Morning News - 2 episodes (2 unlistened)"), StartApp.visibleRows(activity));
	}

	@Test
	public void sortPlayHideListenedDownloadAndDelete() throws Exception {
		subscribe("news.xml");
		PodcastEpisodesActivity episodes = StartApp.openEpisodes(activity, "Morning News");
		// Default order is newest first under a Recent episodes header, and each row shows
		// duration and size. Sorting by Title moves First story to just after the header.
		assertEquals(Arrays.asList("Recent episodes", "Second story - 1 min \u00b7 7 KB", "First story - 1 min \u00b7 7 KB"), StartApp.visibleRows(episodes));
		StartApp.sortBy(episodes, "Title");
		assertEquals("First story - 1 min \u00b7 7 KB", StartApp.visibleRows(episodes).get(1));

		StartApp.registerEpisodes();
		StartApp.episodeRow(episodes, "1").performClick();
		StartApp.runPlayer();
		MediaMetadataCompat playing = AudioPlayerService.getMetadata();
		assertEquals("First story", playing.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
		// A playing episode carries the podcast's title as its artist.
		assertEquals("Morning News", playing.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
		assertEquals(PlaybackStateCompat.STATE_PLAYING, AudioPlayerService.getPlaybackState().getState());
		// Ending the track marks First story as listened, so hiding listened episodes leaves only
		// Second story.
		StartApp.endTrack();
		shadowOf(episodes).clickMenuItem(R.id.sort_by_hide_listened);
		StartApp.settle();
		assertEquals(Arrays.asList("Recent episodes", "Second story - 1 min \u00b7 7 KB"), StartApp.visibleRows(episodes));

		View row = StartApp.episodeRow(episodes, "1");
		long id = StartApp.currentList(episodes).getChildItemId(row);
		// The downloaded file's length must match news-2.wav in the feed folder.
		StartApp.download(episodes, row);
		File file = new File(location(id));
		assertEquals(new File(feeds, "news-2.wav").length(), file.length());
		// The row is looked up again after the download. A finished download shows delete, not
		// cancel.
		row = StartApp.episodeRow(episodes, "1");
		assertEquals(View.VISIBLE, row.findViewById(R.id.delete_btn).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.cancel_btn).getVisibility());
		row.findViewById(R.id.delete_btn).performClick();
		StartApp.runPlayer();
		// Deleting sets Location to null and removes the file, and the row shows cancel_btn again.
		assertEquals(null, location(id));
		assertFalse(file.exists());
		assertEquals(View.VISIBLE, StartApp.episodeRow(episodes, "1").findViewById(R.id.cancel_btn).getVisibility());
	}
}
