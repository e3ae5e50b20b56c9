/*
 * Processes podcast requests one intent at a time. onHandleIntent first stores any credentials
 * carried by the intent, then dispatches on the action's suffix. Subscribing and updating go
 * through updateFeed: it connects with the stored credentials, parses the RSS into a Feed, writes
 * the podcast columns and inserts the episodes not yet stored. Broadcasts go out after the store
 * has changed, so listeners that re-query see the new rows. The static helpers connect,
 * requestCredentials and saveArtwork do their own queries and need no service instance.
 */
package com.doubleTwist.podcast;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.doubleTwist.cloudPlayer.DownloadService;
import com.doubleTwist.providers.NGPodcastStore;
import com.google.common.io.ByteStreams;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps the podcast store in step with the feeds. Actions (com.doubleTwist.podcast.*): subscribe
 * (podcast_id of a podcast in the store, or podcast_url of a feed), unsubscribe (podcast_id: its
 * episodes and their files go), update_feed (podcast_id, with username and password when asked
 * for them), update_subscribed_podcasts, download_episode (podcast_id, episode_id, username,
 * password: the download with those credentials) and delete_episode (episode_id: its file goes).
 * Feeds are RSS read over HTTP. The screens hear of the work through local broadcasts:
 * feed_updated (podcast_id), subscribed_podcasts_updated, and auth_required (podcast_id,
 * episode_id or -1, podcast_title, username) when a feed or an episode's file answers 401.
 * Intents are handled one after the other on the service's own thread.
 */
public class PodcastUpdateService extends IntentService {
	private static final String TAG = "PodcastUpdateService";
	static final String PREFIX = "com.doubleTwist.podcast.";

	public PodcastUpdateService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent and actions without the prefix are ignored.
		String action = intent != null ? intent.getAction() : null;
		if (action == null || !action.startsWith(PREFIX))
			return;
		ContentResolver resolver = getContentResolver();
		// -1 when absent; a subscription by URL replaces it with the new row's id.
		long podcastId = intent.getLongExtra("podcast_id", -1);
		// Credentials are saved to the podcast's row before any action runs, so the feed reading
		// and downloads that follow pick them up from there.
		if (intent.hasExtra("username")) {
			ContentValues credentials = new ContentValues();
			credentials.put("Username", intent.getStringExtra("username"));
			credentials.put("Password", intent.getStringExtra("password"));
			resolver.update(NGPodcastStore.Podcasts.getContentUri(podcastId), credentials, null, null);
		}
		switch (action.substring(PREFIX.length())) {
			case "subscribe":
				String url = intent.getStringExtra("podcast_url");
				ContentValues podcast = new ContentValues();
				podcast.put("SubscriptionCount", 1);
				if (url != null) {
					podcast.put("FeedUrl", url);
					Uri uri = resolver.insert(NGPodcastStore.Podcasts.getContentUri(), podcast);
					// The new podcast's id is the last segment of the URI returned by the insert.
					podcastId = Long.parseLong(uri.getLastPathSegment());
					// the feed's address stands for its title until the feed is read
					ContentValues title = new ContentValues();
					title.put("FullTitle", url);
					// The selection leaves any title the row already has.
					resolver.update(uri, title, "FullTitle IS NULL", null);
				} else {
					resolver.update(NGPodcastStore.Podcasts.getContentUri(podcastId), podcast, null, null);
				}
				// first=true inserts every current episode as not new, so a fresh subscription
				// does not flag its whole back catalogue; both broadcasts go out even when the
				// feed could not be read.
				updateFeed(podcastId, true);
				broadcast(new Intent(PREFIX + "feed_updated").putExtra("podcast_id", podcastId));
				broadcast(new Intent(PREFIX + "subscribed_podcasts_updated"));
				break;
			case "unsubscribe":
				Uri episodes = NGPodcastStore.Episodes.getContentUriForPodcast(podcastId);
				// Downloads are cancelled before the files go, and the files are deleted before
				// the rows, since deleteFiles reads the paths from the rows.
				for (long episodeId : queryIds(episodes, null)) {
					DownloadService.cancel(1, episodeId);
					deleteFiles(episodeId);
				}
				resolver.delete(episodes, null, null);
				ContentValues unsubscribed = new ContentValues();
				unsubscribed.put("SubscriptionCount", 0);
				// The podcast row stays, only marked unsubscribed.
				resolver.update(NGPodcastStore.Podcasts.getContentUri(podcastId), unsubscribed, null, null);
				broadcast(new Intent(PREFIX + "subscribed_podcasts_updated"));
				break;
			case "update_feed":
				updateFeed(podcastId, false);
				broadcast(new Intent(PREFIX + "feed_updated").putExtra("podcast_id", podcastId));
				break;
			case "update_subscribed_podcasts":
				// Only podcasts with a positive SubscriptionCount; a failed feed is skipped, and
				// one broadcast covers them all.
				for (long id : queryIds(NGPodcastStore.Podcasts.getContentUri(), "SubscriptionCount>0"))
					updateFeed(id, false);
				broadcast(new Intent(PREFIX + "subscribed_podcasts_updated"));
				break;
			case "download_episode":
				DownloadService.download(this, intent.getLongExtra("episode_id", -1), true);
				break;
			case "delete_episode":
				long episodeId = intent.getLongExtra("episode_id", -1);
				deleteFiles(episodeId);
				ContentValues deleted = new ContentValues();
				// The row stays; only its file columns are cleared once the files are gone.
				deleted.putNull("Location");
				deleted.putNull("PartialLocation");
				resolver.update(NGPodcastStore.Episodes.getEpisodeUri(episodeId), deleted, null, null);
				break;
		}
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private List<Long> queryIds(Uri uri, String selection) {
		List<Long> ids = new ArrayList<>();
		Cursor c = getContentResolver().query(uri, new String[] { "_id" }, selection, null, null);
		// Ids are kept in query order, and repeated ids are skipped.
		while (c.moveToNext()) {
			if (!ids.contains(c.getLong(0)))
				ids.add(c.getLong(0));
		}
		c.close();
		return ids;
	}

	private void deleteFiles(long episodeId) {
		Cursor c = getContentResolver().query(NGPodcastStore.Episodes.getEpisodeUri(episodeId), new String[] { "Location", "PartialLocation" }, null, null, null);
		while (c.moveToNext()) {
			// Both the finished file and the partial one are tried; null columns are skipped, and
			// a failed delete is only logged.
			for (int i = 0; i < 2; i++) {
				if (!c.isNull(i) && !new File(c.getString(i)).delete())
					Log.w(TAG, "cannot delete " + c.getString(i));
			}
		}
		c.close();
	}

	/**
	 * Reads the podcast's feed into the store: the podcast's title, author, description and
	 * artwork, and the episodes it does not hold yet (by guid). Past the first reading, the episodes
	 * a reading brings are the new ones until the next reading. False when the feed was not read.
	 */
	boolean updateFeed(long podcastId, boolean first) {
		ContentResolver resolver = getContentResolver();
		Uri podcastUri = NGPodcastStore.Podcasts.getContentUri(podcastId);
		Cursor c = resolver.query(podcastUri, new String[] { "FeedUrl", "Username", "Password", "ArtworkPath" }, null, null, null);
		// An unknown podcast id returns false at once.
		if (!c.moveToFirst()) {
			c.close();
			return false;
		}
		String feedUrl = c.getString(0);
		String artworkPath = c.getString(3);
		Feed feed;
		HttpURLConnection connection = null;
		try {
			// The cursor stays open until the finally block because the user name and password are
			// read from it here.
			connection = connect(feedUrl, c.getString(1), c.getString(2));
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, feedUrl + ": HTTP " + status);
				// A 401 asks the screens for the feed's credentials (episode -1); any other status
				// just returns false.
				if (status == HttpURLConnection.HTTP_UNAUTHORIZED)
					requestCredentials(this, podcastId, -1);
				return false;
			}
			feed = parse(connection.getInputStream(), feedUrl);
		} catch (IOException | XmlPullParserException e) {
			Log.w(TAG, "cannot read " + feedUrl, e);
			return false;
		} finally {
			c.close();
			if (connection != null)
				connection.disconnect();
		}
		// Artwork is fetched only while none is stored; a failed fetch puts null, leaving the
		// column empty.
		if (artworkPath == null && feed.artworkUrl != null)
			feed.podcast.put("ArtworkPath", saveArtwork(this, podcastId, feed.artworkUrl));
		// The feed's own title, if any, replaces the address a URL subscription used as its title.
		resolver.update(podcastUri, feed.podcast, null, null);

		Uri episodesUri = NGPodcastStore.Episodes.getContentUriForPodcast(podcastId);
		Set<String> known = new HashSet<>();
		c = resolver.query(episodesUri, new String[] { "Guid" }, null, null, null);
		while (c.moveToNext())
			known.add(c.getString(0));
		c.close();
		// Earlier new flags are cleared before inserting, so only this reading's episodes end up
		// new: if a reading brings two unseen guids, those two get IsNew 1 and all others 0.
		if (!first) {
			ContentValues seen = new ContentValues();
			seen.put("IsNew", 0);
			resolver.update(episodesUri, seen, "IsNew=1", null);
		}
		for (ContentValues episode : feed.episodes) {
			// Episodes are matched by guid only; stored episodes are never updated from the feed.
			if (known.contains(episode.getAsString("Guid")))
				continue;
			episode.put("IsNew", first ? 0 : 1);
			resolver.insert(episodesUri, episode);
		}
		return true;
	}

	/**
	 * A feed as read: the podcast's columns, those of its episodes (items with an enclosure; the
	 * enclosure's URL is the guid of an item without one) and the URL of its artwork. Relative URLs
	 * are taken from the feed's.
	 */
	static final class Feed {
		final ContentValues podcast = new ContentValues();
		final List<ContentValues> episodes = new ArrayList<>();
		String artworkUrl = null;
	}

	/**
	 * Makes one pass over the pull events. item is non-null between an item's start and end tags,
	 * so each tag's text goes into the current episode or into the podcast. Inside an item,
	 * description-like tags become Synopsis rather than Description.
	 */
	static Feed parse(InputStream in, String feedUrl) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		// element names as written, with their prefixes (itunes:duration)
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, null);
		Feed feed = new Feed();
		ContentValues item = null;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String name = parser.getName();
			// The end of an item is handled before the start-tag filter; an item without an
			// enclosure URL is dropped. getName is null for text events, so name is compared only
			// for tags.
			if (event == XmlPullParser.END_TAG && name.equals("item")) {
				if (item.containsKey("SourceUri")) {
					if (!item.containsKey("Guid"))
						item.put("Guid", item.getAsString("SourceUri"));
					feed.episodes.add(item);
				}
				item = null;
			}
			if (event != XmlPullParser.START_TAG)
				continue;
			ContentValues values = (item != null) ? item : feed.podcast;
			switch (name) {
				case "item":
					item = new ContentValues();
					break;
				case "title":
					// putFirst keeps the first non-empty title, so the channel's title wins over a
					// later image title.
					putFirst(values, "FullTitle", parser.nextText().trim());
					break;
				case "description":
				case "itunes:summary":
				case "content:encoded":
					putFirst(values, (item != null) ? "Synopsis" : "Description", parser.nextText().trim());
					break;
				case "itunes:author":
					if (item == null)
						putFirst(values, "Author", parser.nextText().trim());
					break;
				case "guid":
					if (item != null)
						putFirst(values, "Guid", parser.nextText().trim());
					break;
				case "pubDate":
					if (item != null)
						values.put("PublicationDate", parseDate(parser.nextText().trim()));
					break;
				case "itunes:duration":
					if (item != null)
						values.put("Duration", parseDuration(parser.nextText().trim()));
					break;
				case "enclosure":
					String url = parser.getAttributeValue(null, "url");
					if (item != null && url != null) {
						// A relative enclosure URL is resolved against the feed's URL, so ep1.mp3
						// in a feed at .../feeds/a.xml becomes .../feeds/ep1.mp3.
						values.put("SourceUri", new URL(new URL(feedUrl), url.trim()).toString());
						values.put("Type", parser.getAttributeValue(null, "type"));
						// A missing or unreadable length is stored as 0.
						values.put("Size", parseLong(parser.getAttributeValue(null, "length")));
					}
					break;
				case "itunes:image":
				case "url":
					// The RSS image's url element carries the address as text, itunes:image
					// carries it in href; the first non-empty one at channel level wins.
					String image = name.equals("url") ? parser.nextText().trim() : parser.getAttributeValue(null, "href");
					if (item == null && feed.artworkUrl == null && !TextUtils.isEmpty(image))
						feed.artworkUrl = new URL(new URL(feedUrl), image).toString();
					break;
			}
		}
		return feed;
	}

	private static void putFirst(ContentValues values, String key, String value) {
		// An empty value is not stored, so an empty tag does not block a later one.
		if (!values.containsKey(key) && !value.isEmpty())
			values.put(key, value);
	}

	private static long parseLong(String value) {
		try {
			// A null or non-numeric value gives 0.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return 0;
		}
	}

	/**
	 * An RFC 822 date (with or without the day's name and the seconds) in ms; 0 when unreadable.
	 */
	static long parseDate(String date) {
		for (String format : new String[] { "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z" }) {
			try {
				// Locale.US lets English day and month names parse whatever the device's language;
				// the formats are tried in order, and the first that parses wins.
				return new SimpleDateFormat(format, Locale.US).parse(date).getTime();
			} catch (ParseException e) {
				// the next form
			}
		}
		return 0;
	}

	/**
	 * itunes:duration, as seconds, M:SS or H:MM:SS, in ms; 0 when unreadable.
	 */
	static long parseDuration(String duration) {
		long seconds = 0;
		for (String part : duration.split(":")) {
			try {
				// Each part shifts the total by a factor of 60: 1:02:03 gives ((1 × 60) + 2) × 60
				// + 3 = 3723 s, returned as 3723000 ms; an empty or non-numeric part gives 0.
				seconds = seconds * 60 + Long.parseLong(part.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return seconds * 1000;
	}

	/**
	 * A GET of the URL, with HTTP Basic credentials when a user name is given.
	 */
	public static HttpURLConnection connect(String url, String username, String password) throws IOException {
		// openConnection does not send anything; the request goes out when the caller first asks
		// for the response.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// 15 s to connect and 30 s between reads; exceeding either throws an IOException.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		if (!TextUtils.isEmpty(username)) {
			// A null password is sent as empty; NO_WRAP keeps the encoded value on one header
			// line.
			String credentials = username + ":" + (password != null ? password : "");
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
		}
		return connection;
	}

	/**
	 * Asks the screens for the credentials of the podcast's feed (episodeId -1) or of an
	 * episode's file.
	 */
	public static void requestCredentials(Context context, long podcastId, long episodeId) {
		Intent intent = new Intent(PREFIX + "auth_required").putExtra("podcast_id", podcastId).putExtra("episode_id", episodeId);
		Cursor c = context.getContentResolver().query(NGPodcastStore.Podcasts.getContentUri(podcastId), new String[] { "FullTitle", "Username" }, null, null, null);
		// Title and user name are added only when the podcast row exists.
		if (c.moveToFirst())
			intent.putExtra("podcast_title", c.getString(0)).putExtra("username", c.getString(1));
		c.close();
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Fetches a podcast's artwork into a file of the app's; its path, or null.
	 */
	public static String saveArtwork(Context context, long podcastId, String url) {
		// One file per podcast, overwritten by each fetch.
		File file = new File(context.getFilesDir(), "podcast-artwork-" + podcastId);
		HttpURLConnection connection = null;
		try {
			connection = connect(url, null, null);
			// A status other than 200 returns null without creating the file.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				ByteStreams.copy(in, out);
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.w(TAG, "no artwork from " + url, e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
