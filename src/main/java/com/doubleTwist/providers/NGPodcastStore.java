/*
 * Builds the content URIs that NGPodcastProvider matches, all under the authority root, with one
 * nested class per kind of data. Podcasts and Episodes also build a row's URI from its id, and
 * Episodes builds a podcast's episode list, which is where episodes are inserted.
 */
package com.doubleTwist.providers;

import android.net.Uri;

/**
 * Contract of the podcast provider (NGPodcastProvider): the podcasts found in the directory or
 * subscribed to by their feed, the subscriptions with their episode counts, and the episodes the
 * feeds list.
 */
public final class NGPodcastStore {
	public static final String AUTHORITY = "com.doubleTwist.providers.podcast";
	/**
	 * The provider notifies this root on every change and sets it on every cursor it returns.
	 */
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Marks a play queue whose ids are episodes of this store.
	 */
	public static final class Domain {
	}

	/**
	 * Columns FeedUrl (an insert of a known feed updates its row), FullTitle, Author, Description
	 * (HTML), ArtworkPath (a file), SubscriptionCount (above 0 while subscribed), Username and
	 * Password (for a feed behind HTTP authentication). The list also gives SearchTerms and
	 * CategoryId of the directory pages a podcast came in, in the order they came.
	 */
	public static final class Podcasts {
		public static Uri getContentUri() {
			return Uri.withAppendedPath(AUTHORITY_URI, "podcasts");
		}

		public static Uri getContentUri(long id) {
			// podcasts/<id>; the provider reads the id from the last segment.
			return Uri.withAppendedPath(getContentUri(), String.valueOf(id));
		}
	}

	/**
	 * The directory's pages as fetched: SearchTerms (the words searched) or CategoryId, and the
	 * PodcastId found.
	 */
	public static final class PodcastDirectory {
		public static Uri getContentUri() {
			return Uri.withAppendedPath(AUTHORITY_URI, "directory");
		}
	}

	/**
	 * The subscribed podcasts, with the columns of Podcasts and EpisodeCount, UnlistenedCount and
	 * NewCount (the unlistened episodes that the last reading of the feed brought).
	 */
	public static final class Subscriptions {
		public static Uri getContentUri() {
			// Only queries work here: the provider has no table for this URI, so insert, update
			// and delete on it throw.
			return Uri.withAppendedPath(AUTHORITY_URI, "subscriptions");
		}
	}

	/**
	 * Columns PodcastId, Guid, FullTitle, Synopsis (HTML), Type (MIME), SourceUri (the feed's
	 * enclosure), Size (bytes), Duration and PublicationDate (ms), Location (the downloaded file),
	 * PartialLocation (the file while it downloads), LastPlayPosition and FurthestPlayPosition
	 * (ms), IsNew. Queries also give Unlistened (1 until played to the end), PodcastTitle and the
	 * podcast's ArtworkPath.
	 */
	public static final class Episodes {
		public static Uri getContentUri() {
			return Uri.withAppendedPath(AUTHORITY_URI, "episodes");
		}

		public static Uri getEpisodeUri(long id) {
			// The form an episode insert returns, and the only form openFile serves.
			return Uri.withAppendedPath(getContentUri(), String.valueOf(id));
		}

		/**
		 * The episodes of one podcast; inserted episodes belong to it.
		 */
		public static Uri getContentUriForPodcast(long podcastId) {
			// Podcast 7 gives podcasts/7/episodes under the root; the provider reads the 7 from
			// segment 1.
			return Uri.withAppendedPath(Podcasts.getContentUri(podcastId), "episodes");
		}
	}
}
