/*
 * Contract that clients use to reach the media provider: the authority, the URI of each list, sort
 * orders, coded values for integer columns and the ids of the built-in collections. Its URIs are
 * built to match the patterns in NGMediaProvider.MATCHER. Items.Utils uses that matcher and its
 * codes to turn the rows a user picked in any list into media ids. It does this by running further
 * queries through a ContentResolver.
 */
package com.doubleTwist.providers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Contract of the media library provider (NGMediaProvider): its URIs, the sort orders the lists
 * use and the coded values of its integer columns.
 */
public final class NGMediaStore {
	public static final String AUTHORITY = "com.doubleTwist.providers.media";
	/**
	 * The root URI that every provider change notifies and every provider cursor watches.
	 */
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Marks a play queue whose ids are rows of this store.
	 */
	public static final class Domain {
	}

	/**
	 * getValue() is what the Type column stores, and it is bound as text, for example "1" for
	 * music.
	 */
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
		/**
		 * Stored in the SourceType column, default 0; a MaxSourceType above 0 in a list row means
		 * at least one track is in a cloud store.
		 */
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

	/**
	 * Stored in the AudioCodec column, whose default 0 is UNKNOWN.
	 */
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
			// equalsIgnoreCase() is false for null, so a null name also gives UNKNOWN; "flac"
			// gives FLAC.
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
		/**
		 * Groups the rows by album.
		 */
		public static final String GROUP_SORT_ORDER = "AlbumName COLLATE NOCASE";

		/**
		 * Matches MEDIA_ID only for id ≥ 0, since "#" accepts digits only.
		 */
		public static Uri getContentUri(long id) {
			return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
		}
	}

	/**
	 * The videos are the media rows of Type VIDEO.
	 */
	public static final class Videos {
		/**
		 * The same URI as Media; callers select Type=? with VIDEO's value.
		 */
		public static final Uri CONTENT_URI = Media.CONTENT_URI;
	}

	/**
	 * Columns Name, Path, ParentId (null at the top of the music folder); queries also give
	 * FolderCount (subfolders), MediaCount (files right inside) and Pinned.
	 */
	public static final class Folder {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "folders");
		public static final String DEFAULT_SORT_ORDER = "Name COLLATE NOCASE";
	}

	/**
	 * The artists of the music: ArtistName, ArtworkLocalPath, ArtworkVibrantColor, AlbumCount,
	 * MediaCount, MaxSourceType, Pinned, DateAdded. ALBUM_ARTISTS_URI lists the artists of
	 * albums (tracks with a known album only). Both take "?localOnly=1".
	 */
	public static final class Artists {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "artists");
		/**
		 * Rows whose AlbumName is "<unknown>" or null are excluded from this list.
		 */
		public static final Uri ALBUM_ARTISTS_URI = Uri.withAppendedPath(AUTHORITY_URI, "albumartists");
		public static final String DEFAULT_SORT_ORDER = "ArtistName COLLATE NOCASE";
	}

	/**
	 * The albums of the music: AlbumName, ArtistName, ArtworkLocalPath, MediaCount, MaxSourceType,
	 * Pinned, DateAdded.
	 */
	public static final class Albums {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "albums");
		public static final String DEFAULT_SORT_ORDER = "AlbumName COLLATE NOCASE";
	}

	/**
	 * GenreName, AlbumCount, MediaCount, MaxSourceType, Pinned, DateAdded.
	 */
	public static final class Genre {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "genres");
		public static final String DEFAULT_SORT_ORDER = "GenreName COLLATE NOCASE";
	}

	/**
	 * ComposerName, AlbumCount, MediaCount, MaxSourceType, Pinned, DateAdded. Composer names
	 * compare without case, so the name column is also the sort order.
	 */
	public static final class ComposerColumns {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "composers");
		public static final String NAME = "ComposerName";
		/**
		 * A bare column name, relying on the NOCASE collation given to the name column in the
		 * provider's subquery.
		 */
		public static final String DEFAULT_SORT_ORDER = NAME;
	}

	/**
	 * Playlists: columns Name, ArtworkLocalPath, Pinned, DateModified. Queries also list the
	 * built-in collections, under negative ids; their entries are media rows (_id and MediaId are
	 * the media id).
	 */
	public static final class Collections {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "collections");
		/**
		 * Negative ids cannot collide with rowids that SQLite assigns, which start at 1.
		 * collections/-2 matches no row pattern, but collections/-2/entries reaches the built-in
		 * query.
		 */
		public static final long RECENTLY_ADDED_ID = -2;
		public static final long MOST_PLAYED_ID = -3;
		public static final long TOP_RATED_ID = -4;

		public static Uri getContentUri(long id) {
			return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
		}

		/**
		 * A collection's entries: _id is the entry's, with MediaId, PlayOrder and the Media
		 * columns of its item.
		 */
		public static final class Entries {
			/**
			 * Ascending PlayOrder; for built-in collections the provider negates the metric, so
			 * this sort still puts the top items first.
			 */
			public static final String SORT_ORDER = "PlayOrder";

			public static Uri getContentUri(long collectionId) {
				return Uri.withAppendedPath(Collections.getContentUri(collectionId), "entries");
			}
		}
	}

	/**
	 * The playlists are the collections, and their members the collections' entries.
	 */
	public static final class Playlists {
		/**
		 * A query here also returns the three built-in collections.
		 */
		public static final Uri CONTENT_URI = Collections.CONTENT_URI;
		public static final String DEFAULT_SORT_ORDER = "Name COLLATE NOCASE";

		public static final class Members {
			public static Uri getContentUri(long playlistId) {
				return Collections.Entries.getContentUri(playlistId);
			}
		}
	}

	public static final class Items {
		public static final class Utils {
			/**
			 * The media ids of the rows of a list: media as they are, the tracks of albums,
			 * artists, genres, composers and folders (by album and track), the entries of
			 * collections in their order.
			 */
			public static Long[] getMediaIds(ContentResolver resolver, Uri uri, Long[] ids) {
				String column;
				switch (NGMediaProvider.MATCHER.match(uri)) {
					case NGMediaProvider.MEDIA:
						return ids;
					case NGMediaProvider.ALBUMS:
						column = "AlbumId";
						break;
					case NGMediaProvider.ARTISTS:
					case NGMediaProvider.ALBUM_ARTISTS:
						column = "ArtistId";
						break;
					case NGMediaProvider.GENRES:
						column = "GenreId";
						break;
					case NGMediaProvider.COMPOSERS:
						column = "ComposerId";
						break;
					case NGMediaProvider.FOLDERS:
						column = "FolderId";
						break;
					case NGMediaProvider.COLLECTIONS:
						ArrayList<Long> entries = new ArrayList<>();
						for (Long id : ids)
							entries.addAll(Arrays.asList(query(resolver, Collections.Entries.getContentUri(id), null, new ArrayList<String>(), null, null, "PlayOrder")));
						return entries.toArray(new Long[entries.size()]);
					case NGMediaProvider.ENTRIES:
						// For entries the ids are entry ids; in a built-in collection they are
						// also media ids.
						return query(resolver, uri, null, new ArrayList<String>(), "_id", ids, "PlayOrder");
					default:
						return new Long[0];
				}
				ArrayList<String> args = new ArrayList<>();
				args.add(String.valueOf(MediaType.MUSIC.getValue()));
				// The Type=? condition keeps videos out even for folders.
				return query(resolver, Media.CONTENT_URI, "Type=?", args, column, ids, Media.GROUP_SORT_ORDER + ", TrackNumber, " + Media.DEFAULT_SORT_ORDER);
			}

			/**
			 * The MediaId (else _id) of the rows that match the selection and whose column holds
			 * one of the values.
			 */
			private static Long[] query(ContentResolver resolver, Uri uri, String selection, ArrayList<String> args, String column, Long[] values, String sortOrder) {
				// Builds "<selection> AND <column> IN (?,?,...)" and appends one bind value per
				// element after the values the caller put in args, matching the placeholder order.
				// Example: selection "Type=?" with args ["1"] and values {4, 9} gives "Type=? AND
				// AlbumId IN (?,?)" with ["1", "4", "9"].
				StringBuilder where = new StringBuilder(selection == null ? "" : selection);
				for (int i = 0; values != null && i < values.length; i++) {
					where.append(i > 0 ? ",?" : (where.length() > 0 ? " AND " : "") + column + " IN (?");
					args.add(String.valueOf(values[i]));
				}
				if (values != null && values.length > 0)
					where.append(")");
				// A null selection when there is neither a selection nor values, so every row of
				// the URI is read.
				Cursor c = resolver.query(uri, null, where.length() == 0 ? null : where.toString(), args.toArray(new String[args.size()]), sortOrder);
				ArrayList<Long> mediaIds = new ArrayList<>();
				try {
					// Entry rows carry MediaId, while media rows have only _id, which is the media
					// id.
					int idColumn = c.getColumnIndex("MediaId") >= 0 ? c.getColumnIndex("MediaId") : c.getColumnIndex("_id");
					while (c.moveToNext())
						mediaIds.add(c.getLong(idColumn));
				} finally {
					c.close();
				}
				return mediaIds.toArray(new Long[mediaIds.size()]);
			}

			/**
			 * True for the URIs whose rows the provider deletes: media, playlists and their entries.
			 */
			public static boolean canDelete(Uri uri) {
				// Matches with the provider's own MATCHER, so a URI of any other authority gives
				// NO_MATCH and false.
				switch (NGMediaProvider.MATCHER.match(uri)) {
					case NGMediaProvider.MEDIA:
					case NGMediaProvider.MEDIA_ID:
					case NGMediaProvider.COLLECTIONS:
					case NGMediaProvider.COLLECTION_ID:
					case NGMediaProvider.ENTRIES:
						return true;
					default:
						return false;
				}
			}
		}
	}
}
