/*
 * Serves the media library from one SQLite database through content URIs, with MATCHER turning
 * each URI into a code that picks what is read or written. A query gets its FROM clause from
 * queryTable(), builtInEntries() or a view, and its WHERE clause from where(). All of these add
 * bind values to one shared list, in the order their placeholders appear in the final SQL. Media
 * inserts and updates first pass through resolveNames(), which swaps name columns for ids in the
 * name tables. Every write ends in notifyChange(), which applyBatch() holds back until its
 * transaction ends.
 */
package com.doubleTwist.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.doubleTwist.cloudPlayer.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The media library behind NGMediaStore, on SQLite. Every change notifies the authority's root
 * URI, which every returned cursor watches, so open lists reload.
 */
public class NGMediaProvider extends ContentProvider {
	/**
	 * Package-visible because NGMediaStore.Items.Utils switches on these same codes after matching
	 * with MATCHER.
	 */
	static final int MEDIA = 1;
	static final int MEDIA_ID = 2;
	static final int FOLDERS = 3;
	static final int COLLECTIONS = 4;
	static final int COLLECTION_ID = 5;
	static final int ENTRIES = 6;
	static final int ARTISTS = 7;
	static final int ALBUM_ARTISTS = 8;
	static final int ALBUMS = 9;
	static final int GENRES = 10;
	static final int COMPOSERS = 11;

	static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(NGMediaStore.AUTHORITY, "media", MEDIA);
		MATCHER.addURI(NGMediaStore.AUTHORITY, "media/#", MEDIA_ID);
		MATCHER.addURI(NGMediaStore.AUTHORITY, "folders", FOLDERS);
		MATCHER.addURI(NGMediaStore.AUTHORITY, "collections", COLLECTIONS);
		MATCHER.addURI(NGMediaStore.AUTHORITY, "collections/#", COLLECTION_ID);
		// "#" matches digits only, so a non-negative id takes this pattern and a negative one
		// takes the "*" pattern below. query() then parses that segment with Long.parseLong, so a
		// segment that is not a number throws NumberFormatException there.
		MATCHER.addURI(NGMediaStore.AUTHORITY, "collections/#/entries", ENTRIES);
		// the built-in collections have negative ids, which "#" does not match
		MATCHER.addURI(NGMediaStore.AUTHORITY, "collections/*/entries", ENTRIES);
		MATCHER.addURI(NGMediaStore.AUTHORITY, "artists", ARTISTS);
		MATCHER.addURI(NGMediaStore.AUTHORITY, "albumartists", ALBUM_ARTISTS);
		MATCHER.addURI(NGMediaStore.AUTHORITY, "albums", ALBUMS);
		MATCHER.addURI(NGMediaStore.AUTHORITY, "genres", GENRES);
		MATCHER.addURI(NGMediaStore.AUTHORITY, "composers", COMPOSERS);
	}

	/**
	 * How long a file counts as recently added.
	 */
	private static final long RECENT_MS = 30L * 24 * 60 * 60 * 1000;

	/**
	 * Name column, its table and the media column holding its id. A name given on a media insert
	 * or update is stored once in its table and replaced by its id.
	 */
	private static final String[][] NAME_TABLES = {
		{ "ArtistName", "artists", "ArtistId" },
		{ "AlbumName", "albums", "AlbumId" },
		{ "GenreName", "genres", "GenreId" },
		{ "ComposerName", "composers", "ComposerId" },
	};

	/**
	 * The columns of media_view except its _id, so the _id of entries_view stays the entry's own
	 * id rather than the media row's.
	 */
	private static final String MEDIA_COLUMNS = "Type, Title, ArtistId, AlbumId, GenreId, ComposerId, FolderId, TrackNumber, Year, Duration, AudioCodec, SourceType, LocalPath, DateAdded, DateModified, Pinned, UserRating, PlayCount, ArtworkLocalPath, ArtistName, AlbumName, GenreName, ComposerName, AlbumArtworkLocalPath";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Version 1 on file "media.db"; onCreate runs only when the file does not exist yet.
			super(context, "media.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The UNIQUE name column means the lookup in resolveNames() finds at most one row per
			// exact name.
			for (String[] t : NAME_TABLES)
				db.execSQL("CREATE TABLE " + t[1] + " (_id INTEGER PRIMARY KEY, " + t[0] + " TEXT UNIQUE, ArtworkLocalPath TEXT)");
			// SQLite lets several rows hold NULL in a UNIQUE column, so any number of rows without
			// a file can have a null LocalPath, while two rows with the same path fail on insert.
			db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, Type INTEGER, Title TEXT, ArtistId INTEGER, AlbumId INTEGER, GenreId INTEGER, ComposerId INTEGER, FolderId INTEGER, TrackNumber INTEGER, Year INTEGER, Duration INTEGER, AudioCodec INTEGER DEFAULT 0, SourceType INTEGER DEFAULT 0, LocalPath TEXT UNIQUE, DateAdded INTEGER, DateModified INTEGER, Pinned INTEGER DEFAULT 0, UserRating INTEGER DEFAULT 0, PlayCount INTEGER DEFAULT 0, ArtworkLocalPath TEXT)");
			db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY, Name TEXT, Path TEXT UNIQUE, ParentId INTEGER)");
			db.execSQL("CREATE TABLE collections (_id INTEGER PRIMARY KEY, Name TEXT, ArtworkLocalPath TEXT, Pinned INTEGER DEFAULT 0, DateModified INTEGER)");
			db.execSQL("CREATE TABLE entries (_id INTEGER PRIMARY KEY, CollectionId INTEGER, MediaId INTEGER, PlayOrder INTEGER)");
			// These triggers run inside the same DELETE statement, so removing a media row or a
			// collection also removes its entries without a separate step.
			db.execSQL("CREATE TRIGGER media_deleted AFTER DELETE ON media BEGIN DELETE FROM entries WHERE MediaId=old._id; END");
			db.execSQL("CREATE TRIGGER collection_deleted AFTER DELETE ON collections BEGIN DELETE FROM entries WHERE CollectionId=old._id; END");
			// LEFT JOINs keep a media row whose name ids are null or point to no row, giving null
			// names instead of dropping it.
			db.execSQL("CREATE VIEW media_view AS SELECT media.*, ArtistName, AlbumName, GenreName, ComposerName, albums.ArtworkLocalPath AS AlbumArtworkLocalPath FROM media"
					+ " LEFT JOIN artists ON artists._id=ArtistId LEFT JOIN albums ON albums._id=AlbumId LEFT JOIN genres ON genres._id=GenreId LEFT JOIN composers ON composers._id=ComposerId");
			// An inner join, so an entry whose MediaId has no media row does not appear.
			db.execSQL("CREATE VIEW entries_view AS SELECT entries._id AS _id, CollectionId, MediaId, PlayOrder, " + MEDIA_COLUMNS + " FROM entries JOIN media_view ON media_view._id=MediaId");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper helper;
	/**
	 * The flag is provider-wide, not per thread, so while a batch runs every write skips its own
	 * notification and relies on the single one applyBatch() sends at the end.
	 */
	private volatile boolean inBatch = false;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Only codes backed by a base table are accepted; the list codes (artists, albums and so on)
	 * and NO_MATCH throw, so insert, update and delete fail on those URIs.
	 */
	private static String table(int match) {
		switch (match) {
			case MEDIA:
			case MEDIA_ID:
				return "media";
			case FOLDERS:
				return "folders";
			case COLLECTIONS:
			case COLLECTION_ID:
				return "collections";
			case ENTRIES:
				return "entries";
			default:
				throw new IllegalArgumentException("unknown uri");
		}
	}

	/**
	 * The URI's own condition (row id or collection id) ANDed with the caller's selection; args
	 * receives the values in that order.
	 */
	private static String where(Uri uri, int match, String selection, String[] selectionArgs, List<String> args) {
		// Example: collections/7/entries with selection "PlayOrder>?" and args ["3"] gives
		// "CollectionId=? AND (PlayOrder>?)" with args ["7", "3"]. The result is null, meaning
		// every row, when the URI has no id and there is no selection. selectionArgs are dropped
		// when selection is null.
		String where = null;
		if (match == MEDIA_ID || match == COLLECTION_ID) {
			where = "_id=?";
			args.add(uri.getLastPathSegment());
		} else if (match == ENTRIES) {
			where = "CollectionId=?";
			// Segment 1 of "collections/<id>/entries" is the collection id.
			args.add(uri.getPathSegments().get(1));
		}
		if (selection != null) {
			where = (where == null) ? selection : where + " AND (" + selection + ")";
			if (selectionArgs != null)
				args.addAll(Arrays.asList(selectionArgs));
		}
		return where;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		// Only the exact value "1" turns the filter on.
		boolean localOnly = "1".equals(uri.getQueryParameter("localOnly"));
		// values of a table built by a subquery come before those of the selection
		ArrayList<String> args = new ArrayList<>();
		String table;
		String where;
		// Zero for every other code, so only a negative entries URI reaches builtInEntries().
		long collectionId = (match == ENTRIES) ? Long.parseLong(uri.getPathSegments().get(1)) : 0;
		if (collectionId < 0) {
			// Passing MEDIA keeps where() from adding CollectionId=?, since the subquery has no
			// such column and its rows are already picked by its own condition.
			table = builtInEntries(collectionId, args);
			where = where(uri, MEDIA, selection, selectionArgs, args);
		} else {
			table = queryTable(match, localOnly, args);
			where = where(uri, match, selection, selectionArgs, args);
		}
		// List codes apply localOnly inside their subquery as "local" and in their counts; media
		// and entries get it here as an outer condition instead, and collections are not filtered.
		if (localOnly && (match == MEDIA || match == MEDIA_ID || match == ENTRIES))
			where = (where == null) ? "LocalPath IS NOT NULL" : "(" + where + ") AND LocalPath IS NOT NULL";
		// The subquery string is placed in the FROM clause, so its placeholders come before those
		// of the WHERE clause, which is the order args was filled in.
		Cursor c = helper.getReadableDatabase().query(table, projection, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), NGMediaStore.AUTHORITY_URI);
		return c;
	}

	/**
	 * The table or subquery a list URI reads.
	 */
	private String queryTable(int match, boolean localOnly, List<String> args) {
		// Uses the alias m that groups() and the folders subquery give to the media table.
		String local = localOnly ? " AND m.LocalPath IS NOT NULL" : "";
		switch (match) {
			case ARTISTS:
				return groups("artists", "ArtistName", "ArtistId", "", local, args);
			case ALBUM_ARTISTS:
				// groups() adds the Type value first, and "<unknown>" is added after it, matching
				// the order of m.Type=? and m.AlbumName<>? in the SQL. A NULL AlbumName also fails
				// <>, so tracks with no album are left out as well.
				String table = groups("artists", "ArtistName", "ArtistId", "", local + " AND m.AlbumName<>?", args);
				args.add("<unknown>");
				return table;
			case ALBUMS:
				// MIN picks a single artist per album, the lowest by SQLite's default comparison.
				return groups("albums", "AlbumName", "AlbumId", "MIN(m.ArtistName) AS ArtistName, ", local, args);
			case GENRES:
				return groups("genres", "GenreName", "GenreId", "", local, args);
			case COMPOSERS:
				return groups("composers", "ComposerName", "ComposerId", "", local, args);
			case FOLDERS:
				// FolderCount counts only direct subfolders, and MediaCount counts only files
				// directly in the folder, of any Type. Pinned is always 0, and no bind values are
				// added.
				return "(SELECT f._id AS _id, f.Name AS Name, f.Path AS Path, f.ParentId AS ParentId, 0 AS Pinned,"
						+ " (SELECT COUNT(*) FROM folders c WHERE c.ParentId=f._id) AS FolderCount,"
						+ " (SELECT COUNT(*) FROM media m WHERE m.FolderId=f._id" + local + ") AS MediaCount FROM folders f)";
			case COLLECTIONS:
			case COLLECTION_ID:
				Context context = getContext();
				// Each copy binds two values, the id and the localized name, consumed in the order
				// they are added below. CAST makes the id an integer, because bound values arrive
				// as text.
				String builtIn = " UNION ALL SELECT CAST(? AS INTEGER), ?, NULL, 0, NULL";
				args.addAll(Arrays.asList(String.valueOf(NGMediaStore.Collections.RECENTLY_ADDED_ID), context.getString(R.string.recently_added),
						String.valueOf(NGMediaStore.Collections.MOST_PLAYED_ID), context.getString(R.string.most_played),
						String.valueOf(NGMediaStore.Collections.TOP_RATED_ID), context.getString(R.string.top_rated)));
				return "(SELECT _id, Name, ArtworkLocalPath, Pinned, DateModified FROM collections" + builtIn + builtIn + builtIn + ")";
			default:
				// MEDIA, MEDIA_ID and ENTRIES read media_view or entries_view, so name columns are
				// available to selections and sort orders.
				return table(match) + "_view";
		}
	}

	/**
	 * One row per name of a name table that some music carries, with counts over that music.
	 */
	private static String groups(String table, String name, String idColumn, String columns, String condition, List<String> args) {
		// Added first because m.Type=? is the first placeholder in the subquery. The inner JOIN
		// drops names that no music row uses. MIN(Pinned) is 1 only when every track is pinned;
		// MAX(SourceType) is above 0 when any track is in a cloud store. ArtworkVibrantColor is
		// always NULL here.
		args.add(String.valueOf(NGMediaStore.MediaType.MUSIC.getValue()));
		return "(SELECT t._id AS _id, t." + name + " COLLATE NOCASE AS " + name + ", t.ArtworkLocalPath AS ArtworkLocalPath, NULL AS ArtworkVibrantColor, " + columns
				+ "COUNT(DISTINCT m.AlbumId) AS AlbumCount, COUNT(*) AS MediaCount, MAX(m.SourceType) AS MaxSourceType, MIN(m.Pinned) AS Pinned,"
				+ " MAX(m.DateAdded) AS DateAdded FROM " + table + " t JOIN media_view m ON m." + idColumn + "=t._id WHERE m.Type=?" + condition + " GROUP BY t._id)";
	}

	/**
	 * The music of a built-in collection, as entries whose id is the media id, played in the order
	 * the collection is made by.
	 */
	private static String builtInEntries(long collectionId, List<String> args) {
		String condition;
		String order;
		args.add(String.valueOf(NGMediaStore.MediaType.MUSIC.getValue()));
		// Example for recently added: at a clock of 1,000,000,000,000 ms the cutoff bound is
		// 1,000,000,000,000 − 2,592,000,000 = 997,408,000,000, which keeps rows added within the
		// last 30 days.
		if (collectionId == NGMediaStore.Collections.RECENTLY_ADDED_ID) {
			condition = "DateAdded>?";
			order = "DateAdded";
			args.add(String.valueOf(System.currentTimeMillis() - RECENT_MS));
		} else if (collectionId == NGMediaStore.Collections.MOST_PLAYED_ID) {
			condition = "PlayCount>0";
			order = "PlayCount";
		} else if (collectionId == NGMediaStore.Collections.TOP_RATED_ID) {
			condition = "UserRating>0";
			order = "UserRating";
		} else {
			throw new IllegalArgumentException("unknown collection " + collectionId);
		}
		// PlayOrder is the negated value, so the ascending "PlayOrder" sort of Entries gives the
		// newest, most played or highest rated first. _id keeps the media id and is copied into
		// MediaId.
		return "(SELECT *, _id AS MediaId, -" + order + " AS PlayOrder FROM media_view WHERE Type=? AND " + condition + ")";
	}

	/**
	 * For each name key present, the key is removed and replaced by the id column. A null name
	 * stores a null id, and a new name inserts a row in its table. Example: {"ArtistName": "X"}
	 * with no X yet becomes {"ArtistId": <new artists _id>}. Without this step the insert would
	 * fail, since the media table has no name columns. Lookups use = on TEXT, so they are
	 * case-sensitive.
	 */
	private static void resolveNames(SQLiteDatabase db, ContentValues values) {
		for (String[] t : NAME_TABLES) {
			if (!values.containsKey(t[0]))
				continue;
			String name = values.getAsString(t[0]);
			values.remove(t[0]);
			Long id = null;
			if (name != null) {
				Cursor c = db.query(t[1], new String[] { "_id" }, t[0] + "=?", new String[] { name }, null, null, null);
				try {
					if (c.moveToFirst())
						id = c.getLong(0);
				} finally {
					c.close();
				}
				if (id == null) {
					ContentValues row = new ContentValues();
					row.put(t[0], name);
					id = db.insertOrThrow(t[1], null, row);
				}
			}
			values.put(t[2], id);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		// Row URIs are refused; inserting into a list code fails later in table().
		if (match == MEDIA_ID || match == COLLECTION_ID)
			throw new IllegalArgumentException("insert into a row uri");
		SQLiteDatabase db = helper.getWritableDatabase();
		// resolveNames() edits this copy, not the caller's values.
		values = new ContentValues(values);
		if (match == MEDIA)
			resolveNames(db, values);
		else if (match == ENTRIES)
			values.put("CollectionId", Long.parseLong(uri.getPathSegments().get(1)));
		// Throws SQLException on failure, for example a duplicate LocalPath.
		long id = db.insertOrThrow(table(match), null, values);
		notifyChange();
		// Example: media with new id 12 returns media/12.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		values = new ContentValues(values);
		// resolveNames() also runs for updates, so a changed name relinks the row to another name
		// id.
		if (match == MEDIA || match == MEDIA_ID)
			resolveNames(db, values);
		ArrayList<String> args = new ArrayList<>();
		String where = where(uri, match, selection, selectionArgs, args);
		int count = db.update(table(match), values, where, args.toArray(new String[args.size()]));
		// An update that changes no row sends no notification.
		if (count > 0)
			notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		ArrayList<String> args = new ArrayList<>();
		String where = where(uri, match, selection, selectionArgs, args);
		// The triggers also clear entries, so deleting collections/7 removes its entries too.
		int count = helper.getWritableDatabase().delete(table(match), where, args.toArray(new String[args.size()]));
		if (count > 0)
			notifyChange();
		return count;
	}

	/**
	 * One transaction, and one notification at the end instead of one per operation.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		inBatch = true;
		try {
			// super.applyBatch() calls insert, update and delete on this provider for each
			// operation, all in this transaction. If one throws, setTransactionSuccessful() is
			// skipped and endTransaction() rolls everything back.
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			// Must be cleared before notifyChange(), or that notification would be skipped too;
			// the notification is sent even after a rollback.
			inBatch = false;
			db.endTransaction();
			notifyChange();
		}
	}

	private void notifyChange() {
		if (!inBatch)
			getContext().getContentResolver().notifyChange(NGMediaStore.AUTHORITY_URI, null);
	}

	/**
	 * A media row's type is its file's, by the file's extension.
	 */
	@Override
	public String getType(Uri uri) {
		// Only a media row URI has a type; the result is null for any other URI, a missing row or
		// a null LocalPath.
		String path = MATCHER.match(uri) == MEDIA_ID ? localPath(uri) : null;
		if (path == null)
			return null;
		// Example: "/x/Song.MP3" gives "mp3". A path with no dot uses the whole path as the
		// extension, which usually gives null.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US));
	}

	/**
	 * A media row's file, to read (a video player is given the row's URI).
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode is not consulted; the file is always opened read-only.
		String path = MATCHER.match(uri) == MEDIA_ID ? localPath(uri) : null;
		if (path == null)
			throw new FileNotFoundException("no file for " + uri);
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	private String localPath(Uri uri) {
		// Reads the base table by the last path segment; null when there is no such row or the row
		// has no file on the device.
		Cursor c = helper.getReadableDatabase().query("media", new String[] { "LocalPath" }, "_id=?", new String[] { uri.getLastPathSegment() }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
