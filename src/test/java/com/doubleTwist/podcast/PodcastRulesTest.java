/*
 * Feeds a small RSS document through PodcastUpdateService.parse and checks the channel fields, the
 * artwork URL and the episode ContentValues it yields, along with the zero fallbacks of
 * parseDuration and parseDate. A second test inserts a podcast and four episodes through the
 * ContentResolver. It then reads the Subscriptions episode, unlistened and new counts, both before
 * and after marking every episode played.
 */
package com.doubleTwist.podcast;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.doubleTwist.providers.NGPodcastStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/**
 * How a feed is read, and how the store counts a subscription's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastRulesTest {
	@Test
	public void readsTheChannelAndTheEpisodesWithFiles() throws Exception {
		String rss = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
				+ "<itunes:author>Ann</itunes:author><description>About</description><image><title>Logo</title><url>art/logo.png</url></image>"
				+ "<item><title>One</title><guid>g1</guid><pubDate>Tue, 02 Jan 2024 10:00:00 +0100</pubDate><itunes:duration>1:02:03</itunes:duration>"
				+ "<description>First</description><enclosure url=\"one.mp3\" type=\"audio/mpeg\" length=\"1234\"/></item>"
				+ "<item><title>Two</title><pubDate>3 Jan 2024 10:00:00 GMT</pubDate><itunes:duration>45</itunes:duration>"
				+ "<enclosure url=\"http://cdn.example/two.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>No file</title><itunes:duration>soon</itunes:duration></item></channel></rss>";
		// The feed URL is the base for relative links: the image url and the first enclosure url
		// resolve against its folder, and the second enclosure is already absolute. The third item
		// has no enclosure and is left out, giving two episodes.
		PodcastUpdateService.Feed feed = PodcastUpdateService.parse(new ByteArrayInputStream(rss.getBytes(StandardCharsets.UTF_8)), "http://host/feeds/show.xml");
		assertEquals("Show", feed.podcast.getAsString("FullTitle"));
		assertEquals("Ann", feed.podcast.getAsString("Author"));
		assertEquals("About", feed.podcast.getAsString("Description"));
		assertEquals("http://host/feeds/art/logo.png", feed.artworkUrl);
		assertEquals(2, feed.episodes.size());
		ContentValues one = feed.episodes.get(0);
		assertEquals("g1", one.getAsString("Guid"));
		assertEquals("http://host/feeds/one.mp3", one.getAsString("SourceUri"));
		assertEquals("audio/mpeg", one.getAsString("Type"));
		// The enclosure's length attribute becomes Size as a long.
		assertEquals(1234L, (long) one.getAsLong("Size"));
		// 1:02:03 is read as hours, minutes and seconds: 3600 + 120 + 3 = 3723 seconds, stored as
		// 3723000 milliseconds; a bare 45 is seconds, giving 45000.
		assertEquals(3723000L, (long) one.getAsLong("Duration"));
		// The +0100 offset is applied, so ten o'clock local is nine o'clock UTC in the expected
		// epoch milliseconds; the second item's GMT time is taken as is.
		assertEquals(1704186000000L, (long) one.getAsLong("PublicationDate"));
		assertEquals("First", one.getAsString("Synopsis"));
		ContentValues two = feed.episodes.get(1);
		// without a guid, the file's address tells the episode apart
		assertEquals("http://cdn.example/two.mp3", two.getAsString("Guid"));
		assertEquals(45000L, (long) two.getAsLong("Duration"));
		assertEquals(1704276000000L, (long) two.getAsLong("PublicationDate"));
		// Text that is neither a clock time nor a date gives 0 rather than an exception.
		assertEquals(0, PodcastUpdateService.parseDuration("soon"));
		assertEquals(0, PodcastUpdateService.parseDate("yesterday"));
	}

	@Test
	public void countsEpisodesUnlistenedAndNew() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues podcast = new ContentValues();
		podcast.put("FeedUrl", "http://host/show.xml");
		podcast.put("SubscriptionCount", 1);
		// The new podcast's id is the last path segment of the URI insert returns, and the
		// episodes are inserted under that podcast's own URI.
		long id = Long.parseLong(resolver.insert(NGPodcastStore.Podcasts.getContentUri(), podcast).getLastPathSegment());
		// duration, last and furthest position, new
		long[][] episodes = { { 60000, 0, 0, 0 }, { 0, 5000, 0, 1 }, { 60000, 60000, 60000, 1 }, { 60000, 0, 0, 1 } };
		for (int i = 0; i < episodes.length; i++) {
			ContentValues episode = new ContentValues();
			episode.put("Guid", "g" + i);
			episode.put("Duration", episodes[i][0]);
			episode.put("LastPlayPosition", episodes[i][1]);
			episode.put("FurthestPlayPosition", episodes[i][2]);
			episode.put("IsNew", episodes[i][3]);
			resolver.insert(NGPodcastStore.Episodes.getContentUriForPodcast(id), episode);
		}
		// one played to its end is listened; a paused one, of unknown length too, is not; new ones count while unlistened
		assertEquals("4 3 2", counts(resolver));
		ContentValues played = new ContentValues();
		played.put("LastPlayPosition", Long.MAX_VALUE);
		played.put("FurthestPlayPosition", Long.MAX_VALUE);
		// A null selection updates every episode of the podcast, and with both positions at
		// Long.MAX_VALUE every row counts as played: unlistened and new drop to 0 while the total
		// stays 4.
		resolver.update(NGPodcastStore.Episodes.getContentUriForPodcast(id), played, null, null);
		assertEquals("4 0 0", counts(resolver));
	}

	private static String counts(ContentResolver resolver) {
		Uri uri = NGPodcastStore.Subscriptions.getContentUri();
		// Only the first row is read, which is the one podcast inserted in this test.
		Cursor c = resolver.query(uri, new String[] { "EpisodeCount", "UnlistenedCount", "NewCount" }, null, null, null);
		c.moveToFirst();
		String counts = c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2);
		c.close();
		return counts;
	}
}
