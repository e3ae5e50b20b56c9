package com.doubleTwist.providers;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * Contract of the media library provider (NGMediaProvider): its URIs, the sort orders the lists
 * use and the coded values of its integer columns.
 */
public final class NGMediaStore {
	public static final String AUTHORITY = "com.doubleTwist.providers.media";
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Marks a play queue whose ids are rows of this store.
	 */
	public static final class Domain {
	}

	public enum MediaType {
		MUSIC(1), VIDEO(2);

		private final int value;

		MediaType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Where a row's file lives; every value above LOCAL is a cloud store.
	 */
	public enum SourceType {
		LOCAL(0), CLOUD_PRIMARY(1), CLOUD_SECONDARY(2), CLOUD_TERTIARY(3);

		private final int value;

		SourceType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Where a playable item's stream comes from: a file on the device, a plain stream URL, or a
	 * media id that a cloud account or a resolver turns into a URL.
	 */
	public enum StoreType {
		LOCAL, STREAM, CLOUD_ACCOUNT, URI_RESOLVER, REMOTE_RESOLVER
	}

	public enum AudioCodec {
		UNKNOWN(0), MP3(1), AAC(2), ALAC(3), FLAC(4), VORBIS(5), OPUS(6), WAV(7);

		private final int value;

		AudioCodec(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Case-insensitive; a name that is no codec gives UNKNOWN.
		 */
		public static AudioCodec fromName(String name) {
			for (AudioCodec codec : values()) {
				if (codec.name().equalsIgnoreCase(name))
					return codec;
			}
			return UNKNOWN;
		}
	}

	/**
	 * Columns Title, ArtistName, AlbumName, GenreName, ComposerName (names given on insert are
	 * stored once in their own tables), Type, TrackNumber (disc * 1000 + track), Year, Duration
	 * (ms), AudioCodec, SourceType, LocalPath (null when not on the device), FolderId, DateAdded,
	 * DateModified, Pinned, UserRating, PlayCount, ArtworkLocalPath, AlbumArtworkLocalPath.
	 * Append "?localOnly=1" to a list URI for the rows on the device only.
	 */
	public static final class Media {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "media");
		public static final String DEFAULT_SORT_ORDER = "Title COLLATE NOCASE";
		public static final String ALTERNATE_SORT_ORDER = "ArtistName COLLATE NOCASE";

		public static Uri getContentUri(long id) {
			return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
		}
	}

	/**
	 * Columns Name, Path, ParentId (null at the top of the music folder).
	 */
	public static final class Folder {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "folders");
	}

	/**
	 * Playlists: columns Name, ArtworkLocalPath, Pinned, DateModified.
	 */
	public static final class Collections {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "collections");

		public static Uri getContentUri(long id) {
			return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
		}

		/**
		 * A collection's entries: _id is the entry's, with MediaId, PlayOrder and the Media
		 * columns of its item.
		 */
		public static final class Entries {
			public static Uri getContentUri(long collectionId) {
				return Uri.withAppendedPath(Collections.getContentUri(collectionId), "entries");
			}
		}
	}

	public static final class Items {
		public static final class Utils {
			/**
			 * True for the URIs whose rows the provider deletes: media, playlists and their entries.
			 */
			public static boolean canDelete(Uri uri) {
				int match = NGMediaProvider.MATCHER.match(uri);
				return match != UriMatcher.NO_MATCH && match != NGMediaProvider.FOLDERS;
			}
		}
	}
}
